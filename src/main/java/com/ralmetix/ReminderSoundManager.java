package com.ralmetix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Stores the sound chosen for custom reminders. From Android O on a channel keeps the sound it was
 * created with, so each chosen sound gets a channel of its own, and the default sound keeps
 * CustomReminderScheduler.CHANNEL_ID.
 */
final class ReminderSoundManager {
    private static final String PREFS = "reef_reminder_sound";
    private static final String KEY_URI = "uri";
    private static final String KEY_NAME = "name";

    private ReminderSoundManager() {}

    static void setSelectedSound(Context context, Uri uri, String name) {
        prefs(context).edit().putString(KEY_URI, uri.toString()).putString(KEY_NAME, name).apply();
    }

    static void resetSelectedSound(Context context) {
        prefs(context).edit().remove(KEY_URI).remove(KEY_NAME).apply();
    }

    static Uri getSelectedSoundUri(Context context) {
        String stored = prefs(context).getString(KEY_URI, null);
        return stored == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(stored);
    }

    static String getSelectedSoundName(Context context) {
        String name = prefs(context).getString(KEY_NAME, null);
        return name != null ? name : UiLanguage.t(context, "Standard-Benachrichtigungston", "Default notification sound");
    }

    static String getChannelId(Context context) {
        String stored = prefs(context).getString(KEY_URI, null);
        return stored == null ? CustomReminderScheduler.CHANNEL_ID
                : CustomReminderScheduler.CHANNEL_ID + "_" + Integer.toHexString(stored.hashCode());
    }

    static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(getChannelId(context),
                context.getString(R.string.custom_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.custom_notification_channel_description));
        channel.setSound(getSelectedSoundUri(context), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /** Below Android O there are no channels, so the sound goes on the notification itself. */
    static void applyPreO(NotificationCompat.Builder builder, Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) builder.setSound(getSelectedSoundUri(context));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
