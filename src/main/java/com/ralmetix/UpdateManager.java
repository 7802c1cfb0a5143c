/*
 * Checks a fixed HTTPS update feed on one background thread and posts each outcome to the main
 * thread through onMain, which drops it after shutdown or once the activity is finishing or
 * destroyed. maybeCheckDaily throttles to one check per day; checkManually always checks and also
 * reports "up to date" or failure. A newer versionCode than the installed one opens a dialog whose
 * Download button saves the APK to cache/updates/update.apk, keeps it in pendingApk and starts the
 * installer, detouring through the install-unknown-apps settings when needed. handleActivityResult
 * and handleResume retry that install.
 */
package com.ralmetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Checks the backend's update feed {"versionCode", "versionName", "apkUrl", "notes"}, offers a
 * newer version, downloads its APK into the cache folder of update_file_paths and hands it to the
 * system installer through the FileProvider. Network work runs on a background thread and every
 * result comes back on the main thread, unless shutdown was called.
 */
@SuppressWarnings("deprecation")
final class UpdateManager {
    private static final String UPDATE_URL = "https://activation-server.example/api/v1/update";
    private static final String PREFS = "rc_update";
    private static final String KEY_LAST_CHECK_AT = "last_check_at";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    private static final int REQ_INSTALL_PERMISSION = 4101;

    private final Activity activity;
    /**
     * One thread, so checks and downloads run one after another, never at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked by onMain when each posted result runs; once true, nothing more reaches the UI.
     */
    private volatile boolean shutDown = false;
    /** A downloaded APK that waits for the permission to install packages. */
    private File pendingApk;

    UpdateManager(Activity activity) {
        this.activity = activity;
    }

    /** Checks at most once a day and speaks only when a newer version exists. */
    void maybeCheckDaily() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // A missing timestamp reads as 0, so the first call checks; with the last check at 1,000,
        // a call at 86,400,999 returns and one at 86,401,000 checks.
        if (now - prefs.getLong(KEY_LAST_CHECK_AT, 0L) < CHECK_INTERVAL_MS) return;
        // Stored before the check runs, so a failed or silent check still uses up the day.
        prefs.edit().putLong(KEY_LAST_CHECK_AT, now).apply();
        check(false);
    }

    /** Checks now and always answers: a newer version, up to date, or the feed unreachable. */
    void checkManually() {
        check(true);
    }

    /** Takes the result of the install-permission settings screen. */
    boolean handleActivityResult(int requestCode) {
        if (requestCode != REQ_INSTALL_PERMISSION) return false;
        installPending(false);
        return true;
    }

    void handleResume() {
        installPending(false);
    }

    void shutdown() {
        shutDown = true;
        executor.shutdownNow();
    }

    private void check(boolean manual) {
        executor.execute(() -> {
            try {
                // Any network, HTTP or JSON failure lands in the catch below.
                JSONObject feed = new JSONObject(new String(get(UPDATE_URL), StandardCharsets.UTF_8));
                long versionCode = feed.optLong("versionCode", 0L);
                onMain(() -> {
                    // A missing versionCode reads as 0 and never offers; installedVersionCode
                    // returns 0 on failure, so then any positive feed code offers.
                    if (versionCode > installedVersionCode()) {
                        offer(feed);
                    } else if (manual) {
                        toast(UiLanguage.t(activity, "Reefistry ist auf dem neuesten Stand.", "Reefistry is up to date."));
                    }
                });
            } catch (Exception e) {
                // Automatic checks fail silently; only a manual check tells the user.
                if (manual) onMain(() -> toast(UiLanguage.t(activity,
                        "Update-Server nicht erreichbar. Bitte Internetverbindung prüfen.",
                        "Update server not reachable. Please check the internet connection.")));
            }
        });
    }

    private void offer(JSONObject feed) {
        String notes = feed.optString("notes", "");
        // versionName "2.1" with notes "Fixes" gives "Version 2.1 is available." followed by a
        // blank line and "Fixes".
        String message = "Version " + feed.optString("versionName", "")
                + UiLanguage.t(activity, " ist verfügbar.", " is available.")
                + (notes.isBlank() ? "" : "\n\n" + notes);
        new AlertDialog.Builder(activity)
                .setTitle(UiLanguage.t(activity, "Update verfügbar", "Update available"))
                .setMessage(message)
                .setPositiveButton(UiLanguage.t(activity, "Herunterladen", "Download"),
                        (dialog, which) -> download(feed.optString("apkUrl", "")))
                .setNegativeButton(UiLanguage.t(activity, "Später", "Later"), null)
                .show();
    }

    private void download(String apkUrl) {
        toast(UiLanguage.t(activity, "Update wird heruntergeladen …", "Downloading update …"));
        // Built on the calling thread; the background task creates the folder if it is missing.
        File dir = new File(activity.getCacheDir(), "updates");
        executor.execute(() -> {
            try {
                // A missing apkUrl is "", which makes the URL constructor throw and ends in the
                // failure toast.
                byte[] apk = get(apkUrl);
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("no update folder");
                File file = new File(dir, "update.apk");
                // Each download overwrites the previous update.apk.
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(apk);
                }
                onMain(() -> {
                    pendingApk = file;
                    installPending(true);
                });
            } catch (Exception e) {
                onMain(() -> toast(UiLanguage.t(activity, "Update konnte nicht heruntergeladen werden.",
                        "The update could not be downloaded.")));
            }
        });
    }

    /**
     * Hands the pending APK to the installer. Where installing is not allowed yet, only a fresh
     * download asks for the permission; a result or resume installs once it is granted.
     */
    private void installPending(boolean mayAsk) {
        if (pendingApk == null) return;
        // From Android O installing needs the install-unknown-apps permission; below O this check
        // is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            // Only a fresh download opens settings; a result or resume passes false, so declining
            // does not reopen the screen on every resume.
            if (mayAsk) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(settings, REQ_INSTALL_PERMISSION);
            }
            return;
        }
        // The authority must match the declared FileProvider, and the file must lie within the
        // paths it is configured for.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", pendingApk);
        // Cleared before launching the installer, so the next resume does not start it again.
        pendingApk = null;
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(install);
    }

    private long installedVersionCode() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // From Android P the long version code replaces the deprecated int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0L;
        }
    }

    private void onMain(Runnable action) {
        mainHandler.post(() -> {
            // The activity state is checked when the action runs, not when it is posted.
            if (!shutDown && !activity.isFinishing() && !activity.isDestroyed()) action.run();
        });
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /** HTTPS only, as LicenseManager's requests: anything else is refused before it is sent. */
    private static byte[] get(String urlValue) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlValue).openConnection();
        // Only an https URL yields an HttpsURLConnection; openConnection does not connect, so
        // anything else is refused before a request goes out.
        if (!(connection instanceof HttpsURLConnection)) throw new IllegalStateException("HTTPS required");
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // Any status outside 200–299 counts as failure.
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole body, an APK included, is buffered in memory before it is returned.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
