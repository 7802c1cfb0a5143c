package com.ralmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsOnTheLicenseScreenWithBothChannels() {
        MainActivity activity = start();
        String deviceId = new LicenseManager(activity).getDeviceId();
        assertTrue(Screen.texts(activity).contains(deviceId));
        assertTrue(deviceId.matches("RC-[0-9A-F]{64}"));
        boolean field = false;
        for (Object view : Screen.views(activity)) field |= view instanceof EditText;
        assertTrue(field);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(ReminderScheduler.CHANNEL_ID));
        assertNotNull(manager.getNotificationChannel(CustomReminderScheduler.CHANNEL_ID));
    }

    @Test
    public void languageButtonsRebuildTheScreenAndAreKept() {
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
        JSONObject info = new JSONObject(bridge.getLicenseInfo());
        assertEquals("NO_LICENSE", info.getString("state"));
        assertEquals(new LicenseManager(activity).getDeviceId(), info.getString("deviceId"));
        assertFalse(info.getBoolean("hasLicense"));

        activity.getSharedPreferences("rc_license", Context.MODE_PRIVATE).edit()
                .putString("token", "RC1.e30.AAAA").putString("license_id", "L-1").commit();
        UiLanguage.set(activity, "de");
        bridge.resetDeveloperLicense();
        assertFalse(new LicenseManager(activity).hasStoredLicense());
        assertTrue(Screen.texts(activity).contains("Lokale Lizenzdaten wurden zurückgesetzt. Bitte Reefistry erneut aktivieren."));
    }

    @Test
    public void appInstallStateNamesTheManifestVersion() throws Exception {
        JSONObject state = new JSONObject(new MainActivity.AndroidBridge(start()).getAppInstallState());
        assertEquals("1.0", state.getString("versionName"));
        assertEquals(1, state.getLong("versionCode"));
        assertFalse(state.getBoolean("isUpdate"));
    }

    @Test
    public void notificationPermissionIsAskedFor() {
        MainActivity activity = start();
        new MainActivity.AndroidBridge(activity).requestNotificationPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void backLeavesTheLicenseScreen() {
        MainActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
