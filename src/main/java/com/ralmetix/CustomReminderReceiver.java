/*
 * Handles each custom reminder alarm broadcast: it reads the reminder's extras, settles who and
 * what the occurrence belongs to, and either starts the water-test alarm service or posts a
 * notification, unless that occurrence was already acknowledged. In both paths it then asks
 * CustomReminderScheduler to arm the following occurrence, so every firing keeps a repeating
 * reminder's chain alive. Each notification carries its acknowledgement target as a JSON string in
 * three pending intents. Tapping opens MainActivity. Swiping away or pressing Done sends a dismiss
 * or done acknowledgement to ReminderAckReceiver.
 */
package com.ralmetix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomReminderReceiver extends BroadcastReceiver {
    /**
     * Reminder id whose firing starts the water-test alarm service instead of going through the
     * acknowledgement check.
     */
    private static final String WATER_TEST_TIMER_ID = "water_test_timer";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Makes sure the channel exists before any notification is posted from this broadcast.
        CustomReminderScheduler.createNotificationChannel(context);
        int id = intent.getIntExtra("id", 0);
        String customId = intent.getStringExtra("customId");
        String text = intent.getStringExtra("text");
        // A missing triggerAt falls back to the current time, which then acts as the occurrence
        // key for the acknowledgement check and the next-occurrence search.
        long triggerAt = intent.getLongExtra("triggerAt", System.currentTimeMillis());
        String ackProfileId = intent.getStringExtra("ackProfileId");
        String ackType = intent.getStringExtra("ackType");
        String ackSourceId = intent.getStringExtra("ackSourceId");
        // Blank acknowledgement fields fall back as the scheduler defaults them: type custom and
        // source equal to the reminder id. For example, customId r1 with no ackSourceId gives
        // source r1.
        String effectiveType = ackType == null || ackType.isBlank() ? "custom" : ackType;
        String effectiveSource = ackSourceId == null || ackSourceId.isBlank() ? customId : ackSourceId;

        // Wassertest-Timer: Alarmdienst starten, sonst als normale Mitteilung anzeigen.
        if (WATER_TEST_TIMER_ID.equals(customId)) {
            // This branch never consults the acknowledgement store, and the next occurrence is
            // still armed afterwards.
            boolean started = WaterTestAlarmService.startAlarm(context, text == null || text.isBlank() ? UiLanguage.t(context, "Wassertest: Zeit abgelaufen", "Water test: time elapsed") : text);
            if (!started) showNormalReminder(context, id, customId, text, triggerAt, ackProfileId, effectiveType, effectiveSource);
            CustomReminderScheduler.scheduleNextAfterFire(context, customId, triggerAt);
            return;
        }

        // An acknowledged occurrence is skipped silently, but scheduling still continues so the
        // next occurrence gets its alarm.
        if (!ReminderAcknowledgementStore.isAcknowledged(context, ackProfileId, effectiveType, effectiveSource, triggerAt)) {
            showNormalReminder(context, id, customId, text, triggerAt, ackProfileId, effectiveType, effectiveSource);
        }
        CustomReminderScheduler.scheduleNextAfterFire(context, customId, triggerAt);
    }

    /**
     * Builds the acknowledgement JSON handed to MainActivity and ReminderAckReceiver. It returns
     * [] when profile or source is blank or the time isn't positive. For example, p1, a blank
     * type, r1 and 5000 give one target with type custom.
     */
    static String ackTargets(String profileId, String type, String sourceId, long occurrenceAt) {
        if (profileId == null || profileId.isBlank() || sourceId == null || sourceId.isBlank() || occurrenceAt <= 0) return "[]";
        try {
            JSONArray arr = new JSONArray();
            JSONObject target = new JSONObject();
            target.put("profileId", profileId);
            target.put("type", type == null || type.isBlank() ? "custom" : type);
            target.put("sourceId", sourceId);
            target.put("occurrenceAt", occurrenceAt);
            arr.put(target);
            return arr.toString();
        } catch (Exception ignored) { return "[]"; }
    }

    private static void showNormalReminder(Context context, int id, String customId, String text, long triggerAt, String ackProfileId, String ackType, String ackSourceId) {
        String targets = ackTargets(ackProfileId, ackType, ackSourceId, triggerAt);
        Intent contentIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TOP with
        // SINGLE_TOP hands the intent to an existing MainActivity instead of stacking a new one.
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.putExtra("reminderAckTargets", targets);
        contentIntent.putExtra("openReminderCenter", true);
        contentIntent.putExtra("reminderProfileId", ackProfileId == null ? "" : ackProfileId);
        // Request codes id+1, id+2 and id+3 keep the tap, dismiss and done intents distinct, so
        // FLAG_UPDATE_CURRENT on one does not overwrite another's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id + 1, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent dismissIntent = new Intent(context, ReminderAckReceiver.class);
        dismissIntent.setAction(ReminderAckReceiver.ACTION_ACK);
        dismissIntent.putExtra("reminderAckTargets", targets);
        dismissIntent.putExtra("reminderAckAction", "dismiss");
        dismissIntent.putExtra("notificationId", id);
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, id + 2, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent doneIntent = new Intent(context, ReminderAckReceiver.class);
        doneIntent.setAction(ReminderAckReceiver.ACTION_ACK);
        doneIntent.putExtra("reminderAckTargets", targets);
        doneIntent.putExtra("reminderAckAction", "done");
        doneIntent.putExtra("notificationId", id);
        PendingIntent donePendingIntent = PendingIntent.getBroadcast(context, id + 3, doneIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String body = text == null || text.isBlank() ? UiLanguage.t(context, "Erinnerung", "Reminder") : text;
        // Reminder ids containing khca_gap_ get the dosing-interval title, and all others get the
        // generic reminder title.
        String title = customId != null && customId.contains("khca_gap_")
                ? UiLanguage.t(context, "🧪 Reefistry – Dosierabstand", "🧪 Reefistry – Dosing interval")
                : UiLanguage.t(context, "⏰ Reefistry – Erinnerung", "⏰ Reefistry – Reminder");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ReminderSoundManager.getChannelId(context))
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            // Repeated notify() calls for the same id stay silent.
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(dismissPendingIntent)
            .addAction(android.R.drawable.ic_menu_save, UiLanguage.t(context, "Erledigt", "Done"), donePendingIntent);
        ReminderSoundManager.applyPreO(builder, context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Posting under id means a later firing of the same reminder replaces this notification
        // instead of adding another.
        if (manager != null) manager.notify(id, builder.build());
    }
}
