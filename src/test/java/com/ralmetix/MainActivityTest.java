/*
 * Covers MainActivity as a whole under Robolectric: the license screen it starts on, language
 * switching, the device id and activation field, and the bridge's license, install-state and
 * permission calls. It also checks the page load, how notification taps and lifecycle events are
 * passed to the page, back navigation and the file chooser. Tests build a fresh activity with
 * start or with a Robolectric controller, open the page with Page.open when page calls are
 * checked, and read those calls back with Page.calls. The system's side is played by calling the
 * activity's callbacks directly, such as onActivityResult, onRequestPermissionsResult and
 * onBackPressed, or through the controller's newIntent, pause and resume.
 */
package com.ralmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Scripts.class)
public class MainActivityTest {
    /**
     * Creates, starts and resumes a new MainActivity.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsOnTheLicenseScreenWithBothChannels() {
        MainActivity activity = start();
        // The device id is expected to be RC- followed by 64 uppercase hex digits, which is 256
        // bits, and to be shown on the screen.
        String deviceId = new LicenseManager(activity).getDeviceId();
        assertTrue(Screen.texts(activity).contains(deviceId));
        assertTrue(deviceId.matches("RC-[0-9A-F]{64}"));
        boolean field = false;
        // At least one EditText, the activation field, must be present.
        for (Object view : Screen.views(activity)) field |= view instanceof EditText;
        assertTrue(field);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Both notification channels exist right after startup, before any reminder is synced.
        assertNotNull(manager.getNotificationChannel(ReminderScheduler.CHANNEL_ID));
        assertNotNull(manager.getNotificationChannel(CustomReminderScheduler.CHANNEL_ID));
    }

    @Test
    public void languageButtonsRebuildTheScreenAndAreKept() {
        // German is stored first so the first screen is German. The English choice is kept, since
        // a second activity started afterwards also shows English.
        UiLanguage.set(org.robolectric.RuntimeEnvironment.getApplication(), "de");
        MainActivity activity = start();
        assertTrue(Screen.texts(activity).contains("Lizenz aktivieren"));
        Screen.button(activity, "English").performClick();
        assertTrue(Screen.texts(activity).contains("Activate license"));
        assertTrue(Screen.texts(start()).contains("Copy device ID"));
        Screen.button(activity, "Deutsch").performClick();
        assertTrue(Screen.texts(activity).contains("Geräte-ID kopieren"));
    }

    @Test
    public void bridgeLanguageStoresEnglishOrGerman() {
        MainActivity.AndroidBridge bridge = new MainActivity.AndroidBridge(start());
        // The code is lower-cased, so EN becomes en. Any other value, and null, falls back to de.
        bridge.setUiLanguage("EN");
        assertEquals("en", bridge.getUiLanguage());
        bridge.setUiLanguage("fr");
        assertEquals("de", bridge.getUiLanguage());
        bridge.setUiLanguage(null);
        assertEquals("de", bridge.getUiLanguage());
    }

    @Test
    public void copyButtonPutsTheDeviceIdOnTheClipboard() {
        MainActivity activity = start();
        UiLanguage.set(activity, "en");
        // Switching to German rebuilds the screen, so the copy button can then be found by its
        // German label.
        Screen.button(activity, "Deutsch").performClick();
        Screen.button(activity, "Geräte-ID kopieren").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(new LicenseManager(activity).getDeviceId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void activationFieldFormatsTypedCodes() {
        MainActivity activity = start();
        EditText key = null;
        for (Object view : Screen.views(activity)) if (view instanceof EditText) key = (EditText) view;
        // The field upper-cases the input and groups it in fours after an RC1 prefix: rc1abcd1234
        // becomes RC1-ABCD-1234, and abcdefgh becomes ABCD-EFGH. Input longer than RC1 plus five
        // groups is cut, so the sixth group ffff is dropped.
        key.setText("rc1abcd1234");
        assertEquals("RC1-ABCD-1234", key.getText().toString());
        key.setText("abcdefgh");
        assertEquals("ABCD-EFGH", key.getText().toString());
        key.setText("rc1-aaaa-bbbb-cccc-dddd-eeee-ffff");
        assertEquals("RC1-AAAA-BBBB-CCCC-DDDD-EEEE", key.getText().toString());
    }

    @Test
    public void storedLicenseThatDoesNotVerifyOffersNoOnlineCheck() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        UiLanguage.set(context, "de");
        // The token does not verify, so the screen is expected to report that the license could
        // not be checked while still showing its id, and to offer no online check button.
        context.getSharedPreferences("rc_license", Context.MODE_PRIVATE).edit()
                .putString("token", "RC1.e30.AAAA").putString("license_id", "L-1").commit();
        MainActivity activity = start();
        assertTrue(Screen.texts(activity).contains("Die gespeicherte Lizenz konnte nicht geprüft werden."));
        assertTrue(Screen.texts(activity).contains("Lizenz: L-1"));
        assertFalse(Screen.texts(activity).contains("Lizenz jetzt online prüfen"));
    }

    @Test
    public void bridgeLicenseInfoAndReset() throws Exception {
        MainActivity activity = start();
        MainActivity.AndroidBridge bridge = new MainActivity.AndroidBridge(activity);
        // With nothing stored, the state is NO_LICENSE and the info still carries the device id.
        JSONObject info = new JSONObject(bridge.getLicenseInfo());
        assertEquals("NO_LICENSE", info.getString("state"));
        assertEquals(new LicenseManager(activity).getDeviceId(), info.getString("deviceId"));
        assertFalse(info.getBoolean("hasLicense"));

        // A license is stored before the reset so the test can show that the reset removes it and
        // rebuilds the screen with the German notice.
        activity.getSharedPreferences("rc_license", Context.MODE_PRIVATE).edit()
                .putString("token", "RC1.e30.AAAA").putString("license_id", "L-1").commit();
        UiLanguage.set(activity, "de");
        bridge.resetDeveloperLicense();
        assertFalse(new LicenseManager(activity).hasStoredLicense());
        assertTrue(Screen.texts(activity).contains("Lokale Lizenzdaten wurden zurückgesetzt. Bitte Reefistry erneut aktivieren."));
    }

    @Test
    public void appInstallStateNamesTheManifestVersion() throws Exception {
        // Expects version name 1.0 and code 1, and the install is not reported as an update.
        JSONObject state = new JSONObject(new MainActivity.AndroidBridge(start()).getAppInstallState());
        assertEquals("1.0", state.getString("versionName"));
        assertEquals(1, state.getLong("versionCode"));
        assertFalse(state.getBoolean("isUpdate"));
    }

    @Test
    public void notificationPermissionIsAskedForAndAGrantRearmsStoredReminders() throws Exception {
        MainActivity activity = start();
        WebView page = Page.open(activity);
        MainActivity.AndroidBridge bridge = new MainActivity.AndroidBridge(activity);
        bridge.requestNotificationPermission();
        // The bridge is expected to ask for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Both entries lie ahead of now, so each one can arm an alarm.
        bridge.syncDosageReminders("{\"enabled\":true,\"reminders\":[{\"profileId\":\"p1\",\"param\":\"kh\",\"day\":1,\"at\":4102444800000,\"text\":\"KH\"}]}");
        bridge.syncCustomReminders("{\"enabled\":true,\"reminders\":[{\"id\":\"c1\",\"text\":\"Filter\",\"date\":\"2099-01-01\",\"time\":\"08:00\",\"repeat\":\"once\"}]}");
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // Clearing the alarms ensures that the two counted afterwards come from the re-arm after
        // the grant, not from the syncs.
        alarms.cancelAll();
        // 3001 is the request code the permission request is expected to use. A grant is reported
        // to the page as true and re-arms both stored reminder sets.
        activity.onRequestPermissionsResult(3001, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("true"), Page.calls(page, "handleNativeNotificationPermissionResult"));
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        // A denial is reported as false and is added after the earlier call.
        activity.onRequestPermissionsResult(3001, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("true", "false"), Page.calls(page, "handleNativeNotificationPermissionResult"));
    }

    @Test
    public void pageLoadsFromAssetsAndOpensThePendingDosingView() throws Exception {
        // A tap intent shaped like a dosage notification's, with one ack target and an apostrophe
        // in the parameter so that escaping can be checked.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("openBalling", true)
                .putExtra("reminderParam", "KH's").putExtra("reminderProfileId", "tank-2").putExtra("reminderDay", 4)
                .putExtra("reminderAckTargets", "[{\"profileId\":\"tank-2\",\"type\":\"dosing\",\"sourceId\":\"kh\",\"occurrenceAt\":5}]");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        String acknowledged = new MainActivity.AndroidBridge(activity).consumeReminderAcknowledgements();
        // The open event is recorded when the activity is created, before the page is opened.
        assertEquals("open", new JSONArray(acknowledged).getJSONObject(0).getString("action"));

        // The stub server runs only while the page part of the test does, and try-with-resources
        // closes it.
        try (StubServer server = new StubServer()) {
            WebView page = Page.open(activity);
            String url = shadowOf(page).getLastLoadedUrl();
            assertEquals("https://appassets.androidplatform.net/assets/index.html", url);
            // The request interceptor is expected to return exactly the bytes of the bundled
            // index.html.
            WebResourceResponse served = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, url);
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")), served.getData().readAllBytes());
            // The bridge is exposed to page scripts under the name Android.
            assertTrue(shadowOf(page).getJavascriptInterface("Android") instanceof MainActivity.AndroidBridge);
            // Arguments reach the page as single-quoted JavaScript strings with the quote escaped,
            // so KH's becomes 'KH\'s', and the day is passed as a bare number.
            assertEquals(List.of("'tank-2','KH\\'s',4"), Page.calls(page, "openDosageReminder"));
            // The page is also asked once each, with no arguments, to sync acknowledgements and to
            // refresh for today.
            assertEquals(List.of(""), Page.calls(page, "rcSyncNativeReminderAcknowledgements"));
            assertEquals(List.of(""), Page.calls(page, "refreshRalmeTixForToday"));

            ViewGroup root = (ViewGroup) page.getParent();
            // Two seconds after the page opens, its parent holds one more view besides the page.
            // That view is gone two seconds later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(2, root.getChildCount());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(1, root.getChildCount());
        }
    }

    @Test
    public void reminderCenterIntentPauseAndResumeReachTheLoadedPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView page = Page.open(controller.get());
        // newIntent delivers a reminder-center request to the running activity, which passes the
        // profile id on to the page.
        controller.newIntent(new Intent().putExtra("openReminderCenter", true).putExtra("reminderProfileId", "tank-3"));
        assertEquals(List.of("'tank-3'"), Page.calls(page, "openReminderCenterForProfile"));
        controller.pause();
        // Pausing tells the page to prepare for the background.
        assertEquals(List.of(""), Page.calls(page, "prepareRalmeTixForBackground"));
        controller.resume();
        // Resuming syncs acknowledgements and refreshes again, so each now has two calls, the
        // first one from the initial start.
        assertEquals(List.of("", ""), Page.calls(page, "rcSyncNativeReminderAcknowledgements"));
        assertEquals(List.of("", ""), Page.calls(page, "refreshRalmeTixForToday"));
    }

    @Test
    public void backGoesThroughThePageHistoryThenLeaves() throws Exception {
        MainActivity activity = start();
        WebView page = Page.open(activity);
        // While the page can go back, a back press goes to the page and the activity stays. Once
        // it cannot, the activity finishes.
        shadowOf(page).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(page).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = MainActivityTest.Provider.class)
    public void fileChooserAnswersEachRequestOnce() throws Exception {
        MainActivity activity = start();
        WebView page = Page.open(activity);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // FileChooserParams is abstract, so the test supplies one that asks for a single JSON
        // file.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"application/json"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("application/json"); }
        };
        // Of two overlapping requests, one is answered with null at once, so only one stays
        // pending.
        assertTrue(chrome.onShowFileChooser(page, uris -> answers.add(Arrays.toString(uris)), params));
        assertTrue(chrome.onShowFileChooser(page, uris -> answers.add(Arrays.toString(uris)), params));
        assertEquals(List.of("null"), answers);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The activity is expected to add the openable category to the chooser intent.
        assertTrue(chooser.intent.hasCategory(Intent.CATEGORY_OPENABLE));

        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/backup.json");
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        // A second result with the same request code finds no pending callback, so the picked
        // document is reported only once.
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(List.of("null", "[" + picked + "]"), answers);
        chrome.onShowFileChooser(page, uris -> answers.add(Arrays.toString(uris)), params);
        // The third request reuses the earlier request code, and cancelling answers it with null.
        activity.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("null", "[" + picked + "]", "null"), answers);
    }

    /**
     * Stand-in for the WebView provider, which this host lacks, in FileChooserParams.parseResult:
     * the picked document of a chooser that was answered, else null.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Provider {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }
}
