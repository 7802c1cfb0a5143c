/*
 * Handles a reminder notification's quick-action broadcast by recording its targets and action,
 * "dismiss" when none is given, through ReminderAcknowledgementStore. It then cancels the
 * notification whose id the intent carries.
 */
package com.ralmetix;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives quick actions from native reminder notifications.
 *
 * The acknowledgement is recorded and the originating notification is cancelled.
 */
public class ReminderAckReceiver extends BroadcastReceiver {
    static final String ACTION_ACK = "com.ralmetix.REMINDER_ACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        ReminderAcknowledgementStore.record(
            context,
            intent.getStringExtra("reminderAckTargets"),
            intent.getStringExtra("reminderAckAction") == null
                ? "dismiss"
                : intent.getStringExtra("reminderAckAction")
        );

        // The default of -1 marks a missing id, and any negative id is skipped, so only a supplied
        // non-negative id cancels anything.
        int notificationId = intent.getIntExtra("notificationId", -1);
        if (notificationId >= 0) {
            NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
            if (notificationManager != null) notificationManager.cancel(notificationId);
        }
    }
}
