/*
 * Turns the app's dosage reminder payload into wake-up alarms aimed at ReminderReceiver. Each sync
 * first cancels the alarm ids recorded in KEY_SCHEDULED, stores the payload, then arms one alarm
 * per future entry and records its id, so the stored list is what the next sync or cancelAll must
 * cancel. Entries whose time has passed are broadcast at once by sync and dropped by syncSilent.
 * Alarm, notification and PendingIntent request code all share notificationId(profileId, at),
 * which lets cancelNotificationForOccurrence find a posted reminder.
 */
package com.ralmetix;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps native alarms in line with the dosage reminder payload from the app:
 * {"enabled": true, "reminders": [{"profileId", "param", "day", "at", "text"}]}, one entry per
 * profile and dosing time. KEY_LAST_PAYLOAD holds the last payload, which
 * AndroidBridge.resyncStoredReminders replays. KEY_SCHEDULED lists the alarms currently armed.
 */
final class ReminderScheduler {
    static final String CHANNEL_ID = "dosage_reminders";
    static final String PREFS = "reef_reminders";
    static final String KEY_LAST_PAYLOAD = "last_payload";
    static final String KEY_SCHEDULED = "scheduled";
    /**
     * cancelStoredAlarms rebuilds intents with this action and ReminderReceiver as the component;
     * PendingIntent matching compares these and not extras, so they must stay equal to
     * reminderIntent's.
     */
    static final String ACTION_DOSAGE_REMINDER = "com.ralmetix.DOSAGE_REMINDER";

    private ReminderScheduler() {}

    static void createNotificationChannel(Context context) {
        // Channels exist only from Android O; creating an existing channel again updates its name
        // and description.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.notification_channel_description));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /** Shows entries that are already due at once. Returns false only for an unparseable payload. */
    static boolean sync(Context context, String payloadJson) {
        return sync(context, payloadJson, true);
    }

    /** Like sync, but entries that are already due are not shown. */
    static boolean syncSilent(Context context, String payloadJson) {
        return sync(context, payloadJson, false);
    }

    static void cancelAll(Context context) {
        // Cancels by the stored ids before clearing the list, since the ids are lost afterwards;
        // KEY_LAST_PAYLOAD is left as it is.
        cancelStoredAlarms(context);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SCHEDULED, "[]").apply();
    }

    static void cancelNotificationForOccurrence(Context context, String profileId, long occurrenceAt) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(notificationId(profileId, occurrenceAt));
    }

    /** The id of an occurrence's notification and of its alarm. */
    static int notificationId(String profileId, long occurrenceAt) {
        // Equal profile and time give equal ids, so two entries for one profile at the same time
        // share one alarm and the later replaces the earlier.
        return CustomReminderScheduler.stableId(profileId + "_" + occurrenceAt);
    }

    private static boolean sync(Context context, String payloadJson, boolean showDue) {
        createNotificationChannel(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Old alarms go before the payload is parsed, so even an invalid payload leaves none of
        // them armed.
        cancelStoredAlarms(context);
        JSONArray written = new JSONArray();
        if (payloadJson == null || payloadJson.isBlank()) {
            // A null or blank payload means no reminders: nothing is armed and the stored payload
            // is emptied.
            prefs.edit().putString(KEY_LAST_PAYLOAD, "").putString(KEY_SCHEDULED, "[]").apply();
            return true;
        }
        try {
            JSONObject payload = new JSONObject(payloadJson);
            // Stored before "enabled" is checked, so a disabled payload is kept and replayed as
            // disabled; if parsing fails, this line is skipped and the previous payload stays.
            prefs.edit().putString(KEY_LAST_PAYLOAD, payload.toString()).apply();
            // Only "enabled": true arms anything; a missing or false flag skips the loop and
            // leaves an empty list.
            JSONArray reminders = payload.optBoolean("enabled", false) ? payload.optJSONArray("reminders") : null;
            long now = System.currentTimeMillis();
            AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
            for (int i = 0; reminders != null && i < reminders.length(); i++) {
                JSONObject reminder = reminders.optJSONObject(i);
                if (reminder == null) continue;
                long at = reminder.optLong("at", 0L);
                if (at <= 0) continue;
                Intent intent = reminderIntent(context, reminder);
                // With now = 10000, an entry at 9000 is broadcast now (sync) or dropped
                // (syncSilent) and never recorded, while one at 12000 is armed.
                if (at <= now) {
                    // The receiver skips occurrences that are already acknowledged.
                    if (showDue) context.sendBroadcast(intent);
                    continue;
                }
                // Without an AlarmManager a future entry is skipped and, not being recorded, is
                // not cancelled later.
                if (alarmManager == null) continue;
                int id = notificationId(reminder.optString("profileId", ""), at);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // From Android S exact alarms depend on a permission; without it the inexact call
                // may fire later, and both still wake the device in Doze.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pendingIntent);
                }
                written.put(id);
            }
            prefs.edit().putString(KEY_SCHEDULED, written.toString()).apply();
            return true;
        } catch (Exception ignored) {
            // Reached mostly on unparseable JSON; the old alarms are already cancelled, so the
            // list is reset to match.
            prefs.edit().putString(KEY_SCHEDULED, "[]").apply();
            return false;
        }
    }

    /**
     * Missing fields become "" or 0, which is what ReminderReceiver then reads.
     */
    private static Intent reminderIntent(Context context, JSONObject reminder) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ACTION_DOSAGE_REMINDER);
        intent.putExtra("profileId", reminder.optString("profileId", ""));
        intent.putExtra("param", reminder.optString("param", ""));
        intent.putExtra("day", reminder.optInt("day", 0));
        intent.putExtra("at", reminder.optLong("at", 0L));
        intent.putExtra("text", reminder.optString("text", ""));
        return intent;
    }

    /** Matches each armed alarm by request code, component and action, as scheduled above. */
    private static void cancelStoredAlarms(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) return;
        try {
            JSONArray scheduled = new JSONArray(prefs.getString(KEY_SCHEDULED, "[]"));
            for (int i = 0; i < scheduled.length(); i++) {
                Intent intent = new Intent(context, ReminderReceiver.class).setAction(ACTION_DOSAGE_REMINDER);
                // FLAG_NO_CREATE returns null when no match exists, so nothing is created just to
                // be cancelled; a non-numeric entry reads as 0.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, scheduled.optInt(i), intent,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                    // The PendingIntent is cancelled as well as the alarm, so a later getBroadcast
                    // builds a fresh one.
                    pendingIntent.cancel();
                }
            }
        } catch (Exception ignored) {}
    }
}
