/*
 * Checks dosage reminders that the page syncs through the bridge. Future entries become alarms,
 * and firing one posts a notification whose tap opens the dosing view and is recorded as an open
 * acknowledgement. Entries that are already due are shown only by the non-silent sync. Firing is
 * simulated by giving an alarm's saved intent to ReminderReceiver, and the Robolectric shadows of
 * AlarmManager and NotificationManager show what was scheduled and posted.
 */
package com.ralmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Dosage reminders as the page syncs them, and their notifications. */
@RunWith(RobolectricTestRunner.class)
public class DosageReminderTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final MainActivity.AndroidBridge bridge = new MainActivity.AndroidBridge(activity);
    private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    private final AlarmManager alarms = activity.getSystemService(AlarmManager.class);

    /**
     * Builds the sync payload with one entry for each epoch-millisecond time, all for profile p1,
     * parameter kh and day 3. A comma goes before every entry except the first, so two times give
     * [{…},{…}].
     */
    private static String payload(long... times) {
        StringBuilder entries = new StringBuilder();
        for (long at : times) {
            if (entries.length() > 0) entries.append(',');
            entries.append("{\"profileId\":\"p1\",\"param\":\"kh\",\"day\":3,\"at\":").append(at).append(",\"text\":\"KH dosieren\"}");
        }
        return "{\"enabled\":true,\"reminders\":[" + entries + "]}";
    }

    @Test
    public void futureEntriesArmAlarmsAndTheirNotificationOpensTheDosingView() throws Exception {
        // One hour ahead, with the second entry two hours after that. Both lie in the future, so
        // each is expected to arm its own alarm.
        long at = System.currentTimeMillis() + 3600_000L;
        assertTrue(bridge.syncDosageReminders(payload(at, at + 7200_000L)));
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());

        // The order of the shadow's list is not relied on, so the alarm for the earlier time is
        // picked by its trigger time.
        ScheduledAlarm first = scheduled.get(0).triggerAtTime == at ? scheduled.get(0) : scheduled.get(1);
        new ReminderReceiver().onReceive(activity, shadowOf(first.operation).getSavedIntent());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(ReminderScheduler.CHANNEL_ID, shown.getChannelId());
        // The tap intent is expected to carry the flag and the profile, parameter and day that
        // MainActivity needs to open the dosing view for this entry.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("openBalling", false));
        assertEquals("kh", tap.getStringExtra("reminderParam"));
        assertEquals("p1", tap.getStringExtra("reminderProfileId"));
        assertEquals(3, tap.getIntExtra("reminderDay", 0));
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Launching with the tap intent records an open event whose occurrenceAt is the entry's
        // own time.
        assertEquals(at, new JSONArray(bridge.consumeReminderAcknowledgements()).getJSONObject(0).getLong("occurrenceAt"));

        // With the notifications cleared, firing the same alarm again is expected to post nothing,
        // because the open already acknowledged that occurrence.
        notifications.cancelAll();
        new ReminderReceiver().onReceive(activity, shadowOf(first.operation).getSavedIntent());
        assertEquals(0, shadowOf(notifications).size());

        bridge.cancelAllDosageReminders();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void acknowledgingCancelsTheNotification() {
        long at = System.currentTimeMillis() + 3600_000L;
        bridge.syncDosageReminders(payload(at));
        new ReminderReceiver().onReceive(activity, shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent());
        assertEquals(1, shadowOf(notifications).size());
        // Acknowledging with the exact occurrence time returns true and removes the notification.
        // Time 0 matches no occurrence, so it returns false.
        assertTrue(bridge.acknowledgeReminder("p1", "dosing", "kh", at));
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(bridge.acknowledgeReminder("p1", "dosing", "kh", 0));
    }

    @Test
    public void dueEntriesAreShownBySyncOnly() throws Exception {
        // One minute in the past, so the entry is already due at sync time and gets no alarm.
        String due = payload(System.currentTimeMillis() - 60_000L);
        // The silent sync accepts the payload but must not post anything. The normal sync of the
        // same payload is then expected to show it.
        assertTrue(bridge.syncDosageRemindersSilent(due));
        Screen.await(() -> true);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(bridge.syncDosageReminders(due));
        Screen.await(() -> shadowOf(notifications).size() == 1);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Text that is not JSON makes the sync return false.
        assertFalse(bridge.syncDosageReminders("[broken"));
    }
}
