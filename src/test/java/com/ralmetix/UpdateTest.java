/*
 * Checks the update flow from start to finish. A StubServer process is started with the path,
 * versionCode and versionName of a temporary file, and the check is started through the activity's
 * bridge or through UpdateManager. Each test then uses Screen.await to wait for a dialog, a toast
 * or a started activity. Because JUnit builds a new instance for each test, every test gets a
 * fresh activity and bridge.
 */
package com.ralmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check against the stand-in's update feed, the download and the hand-over to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final MainActivity.AndroidBridge bridge = new MainActivity.AndroidBridge(activity);
    private final byte[] apk = "not really an APK".getBytes(StandardCharsets.UTF_8);
    private File apkFile;

    @Before
    public void english() throws Exception {
        // The assertions compare English toast texts, so the UI language is fixed first.
        UiLanguage.set(activity, "en");
        // The server serves this file as the APK, so its bytes let the download be compared byte
        // for byte.
        apkFile = File.createTempFile("update", ".apk");
        Files.write(apkFile.toPath(), apk);
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalledOnceAllowed() throws Exception {
        // versionCode 2 is one above the 1 that sameVersionIsUpToDate treats as current, so an
        // update is offered.
        try (StubServer server = new StubServer(apkFile.getPath(), "2", "1.1")) {
            bridge.checkForUpdates();
            Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Peeking leaves the intent in the queue, so getNextStartedActivity below still
            // returns it.
            Screen.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        }
        // setCanRequestPackageInstalls(true) is only called further down, so at this point
        // installs may not be requested and the first start goes to the unknown-sources settings
        // screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "updates/update.apk").toPath()));

        // Resuming while installs are still not allowed must not start the installer.
        activity.onResume();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, the result for request code 4101 leads to the installer
        // intent.
        activity.onActivityResult(4101, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The installer gets the cached APK through the FileProvider content URI, not through a
        // file path.
        assertEquals("content://com.ralmetix.fileprovider/updates/update.apk", install.getData().toString());
        // Masking with the flag checks that the read grant is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        try (StubServer server = new StubServer(apkFile.getPath(), "1", "1.0")) {
            bridge.checkForUpdates();
            Screen.await(() -> ShadowToast.getLatestToast() != null);
        }
        assertEquals("Reefistry is up to date.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableFeedIsReported() throws Exception {
        // The server is started and closed at once, so its certificate files exist but nothing is
        // listening when the check runs.
        new StubServer().close();
        bridge.checkForUpdates();
        Screen.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Update server not reachable. Please check the internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailyCheckRunsOncePerDay() throws Exception {
        UpdateManager updates = new UpdateManager(activity);
        try (StubServer server = new StubServer(apkFile.getPath(), "2", "1.1")) {
            updates.maybeCheckDaily();
            Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // Clearing the latest dialog means any dialog found later can only come from the
            // second call.
            ShadowAlertDialog.reset();
            updates.maybeCheckDaily();
            Thread.sleep(500);
            // With a condition that is always true, this runs one idle pass, which executes
            // whatever the second call posted during the 500 ms sleep.
            Screen.await(() -> true);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingBeforeTheDailyCheckIsDueEndsQuietly() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Page.open(controller.get());
        // Looper time moves 1 s ahead, then the activity is torn down, then it moves 3 s further,
        // so work scheduled for later finds the activity destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
