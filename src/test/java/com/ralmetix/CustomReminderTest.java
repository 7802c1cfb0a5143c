/*
 * Drives custom reminders through the JavaScript bridge under Robolectric and checks the alarms,
 * notifications and acknowledgement events that result. Each test builds its own MainActivity,
 * wraps it in an AndroidBridge and reads back scheduled alarms and posted notifications through
 * the Robolectric shadows of AlarmManager and NotificationManager. An alarm firing is simulated by
 * handing the intent saved in its PendingIntent straight to CustomReminderReceiver, and
 * notification actions go the same way to ReminderAckReceiver, so no real time has to pass.
 * Acknowledgements come back through consumeReminderAcknowledgements, which the tests expect to
 * empty its queue on each call.
 */
package com.ralmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Custom reminders, their acknowledgements and the reminder sound, as the page drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Scripts.class)
public class CustomReminderTest {
    /**
     * JUnit creates a new instance for every test method, so these fields give each test its own
     * activity, bridge and service handles.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final MainActivity.AndroidBridge bridge = new MainActivity.AndroidBridge(activity);
    private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    private final AlarmManager alarms = activity.getSystemService(AlarmManager.class);

    /**
     * Builds a one-entry sync payload whose date and time both come from the same Calendar through
     * the %1$t conversions, so an instant at 08:05 yields time 08:05. Locale.ROOT keeps the digits
     * ASCII. Seconds are not written, which is why inDays clears them. The ack fields tie the
     * reminder to profile p1 and source water, and the ack events are expected to report these
     * values back.
     */
    private static String payload(String repeat, Calendar at) {
        return String.format(Locale.ROOT, "{\"enabled\":true,\"reminders\":[{\"id\":\"aq_p1_water\",\"text\":\"Wasserwechsel\","
                + "\"date\":\"%1$tY-%1$tm-%1$td\",\"time\":\"%1$tH:%1$tM\",\"repeat\":\"%2$s\","
                + "\"ackProfileId\":\"p1\",\"ackType\":\"custom\",\"ackSourceId\":\"water\"}]}", at, repeat);
    }

    /**
     * Returns the current time shifted by whole days, with seconds and milliseconds cleared. Its
     * millisecond value is then exactly what the minute-resolution payload can express, so trigger
     * times can be compared with equals. A negative count gives a time that has already passed.
     */
    private static Calendar inDays(int days) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.DAY_OF_YEAR, days);
        return at;
    }

    /**
     * Simulates the alarm going off by giving the intent saved in the alarm's PendingIntent to a
     * new receiver, with the activity as context.
     */
    private void fire(ScheduledAlarm alarm) {
        new CustomReminderReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
    }

    @Test
    public void dailyReminderArmsFiresAndArmsTheNextOne() {
        Calendar first = inDays(1);
        // One reminder in the payload is expected to arm exactly one alarm, at its stated minute.
        assertTrue(bridge.syncCustomReminders(payload("daily", first)));
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(first.getTimeInMillis(), scheduled.get(0).getTriggerAtMs());

        fire(scheduled.get(0));
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Wasserwechsel", shown.extras.getString(Notification.EXTRA_TEXT));
        // A daily reminder re-arms itself when it fires, so the next trigger is expected 24 × 3600
        // × 1000 = 86,400,000 ms after the first.
        assertEquals(first.getTimeInMillis() + 24L * 3600 * 1000, shadowOf(alarms).getScheduledAlarms().get(0).getTriggerAtMs());

        bridge.cancelAllCustomReminders();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Input that is not valid JSON makes the sync return false rather than throw.
        assertFalse(bridge.syncCustomReminders("{not json"));
    }

    @Test
    public void doneIsRecordedOnceAndTheOccurrenceStaysAcknowledged() throws Exception {
        // A once-reminder dated a day back is already due, so syncing is expected to post it
        // directly. Screen.await waits until that notification is there.
        String due = payload("once", inDays(-1));
        bridge.syncCustomReminders(due);
        Screen.await(() -> shadowOf(notifications).size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);

        // The notification's first action is taken to be the done action. Its saved intent goes
        // straight to the ack receiver, which is expected to remove the notification.
        Intent done = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        new ReminderAckReceiver().onReceive(activity, done);
        assertEquals(0, shadowOf(notifications).size());
        JSONObject event = new JSONArray(bridge.consumeReminderAcknowledgements()).getJSONObject(0);
        assertEquals("done", event.getString("action"));
        assertEquals("water", event.getString("sourceId"));
        // A second consume returns an empty array, so each event is handed out only once.
        assertEquals("[]", bridge.consumeReminderAcknowledgements());

        // Syncing the same due occurrence again must not bring the notification back, because it
        // was already acknowledged. The await with a condition that holds at once comes before the
        // count check, in the same position as the await after the first sync.
        bridge.syncCustomReminders(due);
        Screen.await(() -> true);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void tapRecordsOpenAndMissingTargetsRecordNothing() throws Exception {
        bridge.syncCustomReminders(payload("once", inDays(-1)));
        Screen.await(() -> shadowOf(notifications).size() == 1);
        // A tap is simulated by launching a new MainActivity with the notification's content
        // intent. That launch is expected to record an open event.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("open", new JSONArray(bridge.consumeReminderAcknowledgements()).getJSONObject(0).getString("action"));

        // An ack intent with no targets in its extras records nothing.
        new ReminderAckReceiver().onReceive(activity, new Intent(ReminderAckReceiver.ACTION_ACK));
        assertEquals("[]", bridge.consumeReminderAcknowledgements());
    }

    @Test
    public void chosenReminderSoundIsStoredUsedAndToldToThePageUntilReset() throws Exception {
        // The page is opened first so that calls made into it can be read back with Page.calls.
        WebView page = Page.open(activity);
        bridge.chooseReminderSound();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // 4006 is the request code the activity is expected to use for the sound picker. The
        // result carries the picked URI in the extra the ringtone picker uses.
        activity.onActivityResult(4006, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertNotEquals(bridge.getReminderSoundName(), defaultName());
        // The page is told the new name once, as a JSON-quoted string.
        assertEquals(List.of(JSONObject.quote(bridge.getReminderSoundName())), Page.calls(page, "handleNativeReminderSoundChanged"));

        bridge.syncCustomReminders(payload("daily", inDays(1)));
        fire(shadowOf(alarms).getScheduledAlarms().get(0));
        String channel = shadowOf(notifications).getAllNotifications().get(0).getChannelId();
        // On Android a channel's sound cannot be changed once the channel exists, so the chosen
        // sound is checked on the channel that the fired notification actually used. After reset,
        // getChannelId must be the default CHANNEL_ID again.
        assertEquals(sound, notifications.getNotificationChannel(channel).getSound());

        bridge.resetReminderSound();
        assertEquals(defaultName(), bridge.getReminderSoundName());
        assertEquals(CustomReminderScheduler.CHANNEL_ID, ReminderSoundManager.getChannelId(activity));
        // The second call to the page hook reports the default name after the reset.
        assertEquals(JSONObject.quote(defaultName()), Page.calls(page, "handleNativeReminderSoundChanged").get(1));
    }

    /**
     * The default sound name that UiLanguage.t gives for the current language.
     */
    private String defaultName() {
        return UiLanguage.t(activity, "Standard-Benachrichtigungston", "Default notification sound");
    }
}
