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
        storeSound(context, PREFS, uri, name);
    }

    static void resetSelectedSound(Context context) {
        storeSound(context, PREFS, null, null);
    }

    static Uri getSelectedSoundUri(Context context) {
        return storedSoundUri(context, PREFS, RingtoneManager.TYPE_NOTIFICATION);
    }

    static String getSelectedSoundName(Context context) {
        return storedSoundName(context, PREFS, UiLanguage.t(context, "Standard-Benachrichtigungston", "Default notification sound"));
    }

    static String getChannelId(Context context) {
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URI, null);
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

    /** Stores a chosen sound under the given preferences; a null uri forgets the choice. */
    static void storeSound(Context context, String prefs, Uri uri, String name) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit();
        if (uri == null) editor.remove(KEY_URI).remove(KEY_NAME);
        else editor.putString(KEY_URI, uri.toString()).putString(KEY_NAME, name);
        editor.apply();
    }

    /** The stored sound, or the system's default sound of the given RingtoneManager type. */
    static Uri storedSoundUri(Context context, String prefs, int defaultType) {
        String stored = context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(KEY_URI, null);
        return stored == null ? RingtoneManager.getDefaultUri(defaultType) : Uri.parse(stored);
    }

    static String storedSoundName(Context context, String prefs, String defaultName) {
        String name = context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(KEY_NAME, null);
        return name != null ? name : defaultName;
    }
}
