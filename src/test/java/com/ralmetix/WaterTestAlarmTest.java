/*
 * Tests the water-test alarm. The page starts and stops it through the bridge's
 * syncCustomReminders JSON, the timer starts it through CustomReminderReceiver, and the sound is
 * chosen through onActivityResult. Robolectric only records startService calls, so
 * runStartedService builds the service from the recorded intent. The Page.Scripts shadow records
 * every script sent to the page, so Page.calls can list what the native side reported.
 */
package com.ralmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The water-test alarm started and stopped by the page or by its timer, and its sound choice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Scripts.class)
public class WaterTestAlarmTest {
    /**
     * The application's shadow holds the started and stopped service intents that the tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final MainActivity.AndroidBridge bridge = new MainActivity.AndroidBridge(activity);

    /** Runs the service the way the system would for the intent that was sent. */
    private WaterTestAlarmService runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WaterTestAlarmService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1. The stop test later uses start id 2 for its second start.
        return Robolectric.buildService(WaterTestAlarmService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void pageStartsTheAlarmLoudAndStopsIt() {
        // Registers a 1000 ms duration and a zero preparation delay for the default alarm URI, so
        // ShadowMediaPlayer can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The label sent with the start command appears below as the notification text.
        assertTrue(bridge.syncCustomReminders("{\"waterTestAlarmCommand\":\"start\",\"waterTestAlarmLabel\":\"Nitrat ablesen\"}"));
        WaterTestAlarmService service = runStartedService();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Nitrat ablesen", ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(service.player.isPlaying());
        assertTrue(service.player.isLooping());

        bridge.syncCustomReminders("{\"waterTestAlarmCommand\":\"stop\"}");
        // The stop command reaches the service only as a recorded stopService call, so the service
        // object above stays alive until onDestroy is called by hand.
        assertEquals(WaterTestAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The stop action's PendingIntent carries an intent. Starting a service with it makes that
        // instance stop itself.
        Intent stopAction = shadowOf(ongoing.actions[0].actionIntent).getSavedIntent();
        WaterTestAlarmService stopped = Robolectric.buildService(WaterTestAlarmService.class, stopAction).create().startCommand(0, 2).get();
        assertTrue(shadowOf(stopped).isStoppedBySelf());
        service.onDestroy();
        // onDestroy releases the player and sets the field to null.
        assertNull(service.player);
    }

    @Test
    public void timerReminderStartsTheAlarmWithItsText() {
        // The customId water_test_timer routes this reminder to the alarm service. The text extra
        // becomes the notification text.
        Intent timer = new Intent(app, CustomReminderReceiver.class)
                .putExtra("customId", "water_test_timer").putExtra("text", "Calcium ablesen")
                .putExtra("triggerAt", System.currentTimeMillis());
        new CustomReminderReceiver().onReceive(app, timer);
        WaterTestAlarmService service = runStartedService();
        assertEquals("Calcium ablesen", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void chosenAlarmSoundIsStoredAndToldToThePageUntilReset() throws Exception {
        WebView page = Page.open(activity);
        Uri sound = Uri.parse("content://media/internal/audio/media/9");
        String defaultName = bridge.getWaterTestAlarmSoundName();
        // Delivers a picker result for request code 4003, with the chosen URI in the extra where
        // RingtoneManager's picker puts it.
        activity.onActivityResult(4003, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound, WaterTestAlarmService.getSelectedSoundUri(activity));
        String chosenName = bridge.getWaterTestAlarmSoundName();
        assertFalse(defaultName.equals(chosenName));
        bridge.resetWaterTestAlarmSound();
        assertEquals(defaultName, bridge.getWaterTestAlarmSoundName());
        // The sound names reach the page as JSON string literals. Exactly two calls are expected,
        // first the chosen name and then the default one, so opening the page sends none.
        assertEquals(List.of(JSONObject.quote(chosenName), JSONObject.quote(defaultName)),
                Page.calls(page, "handleNativeWaterTestAlarmSoundChanged"));
    }
}
