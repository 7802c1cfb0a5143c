/*
 * Shows a dosage reminder broadcast as a notification unless that occurrence is already
 * acknowledged under the type "dosing". The notification id is ReminderScheduler.notificationId,
 * the same id the alarm was armed with, and offsets from it keep the three PendingIntents apart:
 * +1 for the tap, +2 for delete and +3 for Done. The tap reopens MainActivity with the reminder's
 * extras and acknowledgement targets. Delete and Done send those same targets to
 * ReminderAckReceiver with the action "dismiss" or "done".
 */
package com.ralmetix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * Shows the dosage reminders that ReminderScheduler arms or sends, unless the occurrence was
 * acknowledged already. A tap opens the dosing view of the page; a swipe and "Done" reach
 * ReminderAckReceiver.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Created here as well, since an alarm can deliver this broadcast before anything else has
        // made the channel, and from Android O a notification posted to a missing channel is not
        // shown.
        ReminderScheduler.createNotificationChannel(context);
        String profileId = intent.getStringExtra("profileId");
        String param = intent.getStringExtra("param");
        int day = intent.getIntExtra("day", 0);
        long at = intent.getLongExtra("at", 0L);
        String text = intent.getStringExtra("text");
        // ReminderScheduler.sync rebroadcasts entries that are already due, and this check keeps
        // an acknowledged occurrence from showing again.
        if (ReminderAcknowledgementStore.isAcknowledged(context, profileId, "dosing", param, at)) return;

        int id = ReminderScheduler.notificationId(profileId, at);
        String targets = CustomReminderReceiver.ackTargets(profileId, "dosing", param, at);
        Intent contentIntent = new Intent(context, MainActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.putExtra("openBalling", true);
        contentIntent.putExtra("reminderParam", param);
        contentIntent.putExtra("reminderProfileId", profileId);
        contentIntent.putExtra("reminderDay", day);
        contentIntent.putExtra("reminderAckTargets", targets);
        // PendingIntents that match in intent and request code are shared, and FLAG_UPDATE_CURRENT
        // overwrites their extras. Distinct codes such as 101, 102 and 103 for id 100 keep tap,
        // delete and Done apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id + 1, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // A null or blank text from the payload falls back to the generic localized line.
        String body = text == null || text.isBlank() ? UiLanguage.t(context, "Dosierung fällig", "Dosing due") : text;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ReminderScheduler.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setContentTitle(UiLanguage.t(context, "💧 Reefistry – Dosierung", "💧 Reefistry – Dosing"))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(ackIntent(context, id, 2, targets, "dismiss"))
                .addAction(android.R.drawable.ic_menu_save, UiLanguage.t(context, "Erledigt", "Done"),
                        ackIntent(context, id, 3, targets, "done"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(id, builder.build());
    }

    /**
     * Each call gets its own request code through the offset, so "dismiss" and "done" do not
     * overwrite each other's extras; the notification id travels along with the targets.
     */
    private static PendingIntent ackIntent(Context context, int id, int offset, String targets, String action) {
        Intent intent = new Intent(context, ReminderAckReceiver.class);
        intent.setAction(ReminderAckReceiver.ACTION_ACK);
        intent.putExtra("reminderAckTargets", targets);
        intent.putExtra("reminderAckAction", action);
        intent.putExtra("notificationId", id);
        return PendingIntent.getBroadcast(context, id + offset, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
