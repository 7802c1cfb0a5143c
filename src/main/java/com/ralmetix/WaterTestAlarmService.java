/*
 * Runs the water-test alarm as a started foreground service. startAlarm sends a start intent with
 * a label; onStartCommand posts the ongoing notification through startForeground and then loops
 * the chosen alarm sound. The notification's stop action sends ACTION_STOP back to the service,
 * which stops itself, and stopAlarm stops it directly; either way onDestroy releases the player
 * and removes the notification. The chosen sound is kept in a preferences file of its own through
 * ReminderSoundManager's helpers and falls back to the system's default alarm tone.
 */
package com.ralmetix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service for the water-test timer: it loops the chosen alarm sound and shows an
 * ongoing notification with a stop action until the alarm is stopped.
 */
@SuppressWarnings("deprecation")
public class WaterTestAlarmService extends Service {
    private static final String CHANNEL_ID = "water_test_alarm";
    /**
     * Also the request code of the open intent; the stop intent uses NOTIFICATION_ID + 1.
     */
    private static final int NOTIFICATION_ID = 4711;
    private static final String ACTION_START = "com.ralmetix.WATER_TEST_ALARM_START";
    private static final String ACTION_STOP = "com.ralmetix.WATER_TEST_ALARM_STOP";
    private static final String EXTRA_LABEL = "label";
    /**
     * A file of its own, so the alarm's sound choice does not touch the custom reminders' sound.
     */
    private static final String PREFS = "reef_water_test_alarm_sound";

    /** The looping alarm sound, null while nothing plays. */
    MediaPlayer player;

    /** Returns false when the system refuses to start the service. */
    static boolean startAlarm(Context context, String label) {
        Intent intent = new Intent(context, WaterTestAlarmService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_LABEL, label);
        try {
            // From Android O the service must call startForeground soon after this, which
            // onStartCommand does first for a start intent; a refused start, such as from the
            // background, throws and yields false.
            ComponentName started = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? context.startForegroundService(intent)
                    : context.startService(intent);
            // A null component means the service could not be found.
            return started != null;
        } catch (Exception e) {
            return false;
        }
    }

    static void stopAlarm(Context context) {
        // onDestroy then releases the sound and removes the notification.
        context.stopService(new Intent(context, WaterTestAlarmService.class));
    }

    static void setSelectedSound(Context context, Uri uri, String name) {
        ReminderSoundManager.storeSound(context, PREFS, uri, name);
    }

    static void resetSelectedSound(Context context) {
        ReminderSoundManager.storeSound(context, PREFS, null, null);
    }

    static Uri getSelectedSoundUri(Context context) {
        return ReminderSoundManager.storedSoundUri(context, PREFS, RingtoneManager.TYPE_ALARM);
    }

    static String getSelectedSoundName(Context context) {
        return ReminderSoundManager.storedSoundName(context, PREFS, UiLanguage.t(context, "Standard-Weckton", "Default alarm tone"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action arrives here and ends the service without posting
        // anything.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String label = intent == null ? null : intent.getStringExtra(EXTRA_LABEL);
        // A null intent or a missing or blank label falls back to the localized default.
        if (label == null || label.isBlank()) label = UiLanguage.t(this, "Wassertest", "Water test");
        // Goes to the foreground before the sound starts, so the foreground requirement is met
        // even when the sound fails.
        startForeground(NOTIFICATION_ID, buildNotification(label));
        startSound();
        // If the process is killed, the system does not restart the alarm.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopSound();
        // true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    private android.app.Notification buildNotification(String label) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built on each start; this updates the name to the current language, and
            // IMPORTANCE_HIGH takes effect only when the channel is first created.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    UiLanguage.t(this, "Wassertest-Alarm", "Water-test alarm"), NotificationManager.IMPORTANCE_HIGH);
            // The service plays the sound itself, so the channel stays silent.
            channel.setSound(null, null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stop = new Intent(this, WaterTestAlarmService.class).setAction(ACTION_STOP);
        // A service intent, so the stop action reaches onStartCommand directly.
        PendingIntent stopIntent = PendingIntent.getService(this, NOTIFICATION_ID + 1, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(UiLanguage.t(this, "⏰ Wassertest-Timer", "⏰ Water-test timer"))
                .setContentText(label)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setContentIntent(openIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        UiLanguage.t(this, "Alarm beenden", "Stop alarm"), stopIntent)
                .build();
    }

    /** A sound that cannot be played leaves the alarm silent but its notification in place. */
    private void startSound() {
        // A repeated start replaces the running player instead of leaving two playing.
        stopSound();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(this, getSelectedSoundUri(this));
            player.setLooping(true);
            // prepare is synchronous, so start runs only after a successful prepare, and any
            // failure falls through to the catch.
            player.prepare();
            player.start();
        } catch (Exception e) {
            stopSound();
        }
    }

    private void stopSound() {
        if (player == null) return;
        // stop throws on a player that never got prepared, for example after a failing
        // setDataSource; ignoring that lets release still run.
        try { player.stop(); } catch (Exception ignored) {}
        player.release();
        player = null;
    }
}
