/*
 * Hosts a single-page web app in a WebView behind a license check, and connects that page to
 * native features such as save dialogs, printing, PDF export, ringtone pickers and reminders.
 * onCreate sets up the notification channels, the license and update managers, and any reminder
 * intent. It then shows either the WebView with a splash overlay or a license screen built in
 * code. The page calls native code through the AndroidBridge registered as "Android". Slow
 * requests keep their data in pending fields until onActivityResult or onRequestPermissionsResult
 * reports back through window.handleNative* callbacks, and reminder intents wait until
 * onPageFinished sets pageReady.
 */
package com.ralmetix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfDocument;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Main page WebView. It is null while the license screen is shown and after onDestroy, and
     * every notify and dispatch method checks it first, so results that arrive then are dropped.
     */
    private WebView webView;
    /**
     * Offscreen WebView for the current print job. It is held in a field so it stays alive while
     * printing, and each new print request destroys and replaces it.
     */
    private WebView printWebView;
    /**
     * Offscreen WebView used only to render label HTML into a PDF. cleanupPdfWebView destroys it
     * once the file is written or the write fails.
     */
    private WebView pdfWebView;
    private FrameLayout rootView;
    /**
     * Covers the page while it loads. It is set to null after the fade-out removes it, or when the
     * license screen replaces the content, and the delayed splash actions check for that.
     */
    private ImageView splashView;
    /**
     * Time the splash was added, in milliseconds. dismissSplashWhenReady measures the minimum
     * splash duration from this value.
     */
    private long splashStartedAt;
    /**
     * Allows only one fade to be scheduled for each content view, because onPageFinished can fire
     * more than once.
     */
    private boolean splashDismissScheduled = false;
    /**
     * Set by onPageFinished and cleared whenever the content or license screen is rebuilt. The
     * dispatch methods send nothing to the page until it is true.
     */
    private boolean pageReady = false;
    /**
     * Used with webView by showAppContent so repeated successful license callbacks do not rebuild
     * and reload the page.
     */
    private boolean appContentShown = false;
    /**
     * The one pending file-chooser request from the page. It must get exactly one value: the
     * picked URIs, or null when a newer request or onDestroy replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private LicenseManager licenseManager;

    /**
     * Request codes that onActivityResult uses to route each result. 3001 is a separate code for
     * the notification permission request.
     */
    private static final int REQ_FILE_CHOOSER = 4001;
    private static final int REQ_BACKUP_CREATE = 4002;
    private static final int REQ_WATER_TEST_SOUND = 4003;
    private static final int REQ_LABEL_PDF_CREATE = 4004;
    private static final int REQ_TEXT_EXPORT_CREATE = 4005;
    private static final int REQ_REMINDER_SOUND = 4006;
    private static final int REQ_POST_NOTIFICATIONS = 3001;
    /**
     * Data held between opening the backup save dialog and getting its result. The filename is
     * used only to suggest a name in the dialog.
     */
    private String pendingBackupContent;
    private String pendingBackupFilename;
    /**
     * Label HTML kept for the PDF save dialog. It is cleared when the result arrives, whatever the
     * outcome.
     */
    private String pendingLabelPdfHtml;
    private String pendingLabelPdfFilename;
    /**
     * Reminder target taken from a notification intent. A non-null param marks a reminder as
     * pending until dispatchPendingReminderToWebView sends it to a loaded page.
     */
    private String pendingReminderParam;
    private String pendingReminderProfileId;
    private int pendingReminderDay;
    /**
     * Profile whose reminder center should open once the page is ready. Null means nothing is
     * pending.
     */
    private String pendingReminderCenterProfileId;
    /**
     * Text export data held across the save dialog, in the same way as the backup fields.
     */
    private String pendingTextExportContent;
    private String pendingTextExportFilename;
    private String pendingTextExportMimeType;

    private UpdateManager updateManager;

    /**
     * Creates the channels before anything can post a reminder. handleReminderIntent runs before
     * the page exists, so its dispatch calls return early, but the pending fields keep their
     * values until onPageFinished sends them.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReminderScheduler.createNotificationChannel(this);
        CustomReminderScheduler.createNotificationChannel(this);
        licenseManager = new LicenseManager(this);
        updateManager = new UpdateManager(this);
        handleReminderIntent(getIntent());
        applyLicenseGate();
    }

    /**
     * VALID and REFRESH_DUE open the app at once. REFRESH_DUE also refreshes in the background,
     * and only a REJECTED answer replaces the running app with the license screen. Any other state
     * shows the license screen. The online-check button is offered only for ONLINE_REQUIRED when a
     * license is already stored.
     */
    private void applyLicenseGate() {
        LicenseManager.LocalCheck check = licenseManager.checkLocal();
        if (check.state == LicenseManager.LocalState.VALID || check.state == LicenseManager.LocalState.REFRESH_DUE) {
            showAppContent();
            if (check.state == LicenseManager.LocalState.REFRESH_DUE) {
                licenseManager.refreshStatus((status, message) -> {
                    if (status == LicenseManager.StatusResult.REJECTED) showLicenseScreen(message, false);
                });
            }
            return;
        }
        boolean canOnline = check.state == LicenseManager.LocalState.ONLINE_REQUIRED && licenseManager.hasStoredLicense();
        showLicenseScreen(check.message, canOnline);
    }

    /**
     * Returns early when the app is shown and its WebView is live, so a second success callback
     * does not reload the page. The flags are reset because the new page must report ready and
     * fade its own splash.
     */
    private void showAppContent() {
        if (appContentShown && webView != null) return;
        appContentShown = true;
        pageReady = false;
        splashDismissScheduled = false;
        setContentView(createContentView());
    }

    /**
     * Creates the manager if needed, clears the stored license and shows the license screen
     * without an online button, since nothing stored is left to check.
     */
    private void resetLicenseForDeveloper() {
        if (licenseManager == null) licenseManager = new LicenseManager(this);
        licenseManager.clearLicense();
        showLicenseScreen(UiLanguage.t(this,
                "Lokale Lizenzdaten wurden zurückgesetzt. Bitte Reefistry erneut aktivieren.",
                "Local license data was reset. Please activate Reefistry again."), false);
    }

    private void checkLicenseNowForDeveloper() {
        if (licenseManager == null) licenseManager = new LicenseManager(this);
        // REJECTED switches to the license screen. Any other answer asks the page to redraw its
        // license panels, if those functions exist, and shows the localized message as a toast.
        licenseManager.refreshStatus((status, message) -> {
            if (status == LicenseManager.StatusResult.REJECTED) {
                showLicenseScreen(message, false);
                return;
            }
            if (webView != null) {
                webView.evaluateJavascript(
                        "if (typeof refreshRcLicenseInfo === 'function') refreshRcLicenseInfo();" +
                        "if (typeof refreshRcDeveloperLicenseInfo === 'function') refreshRcDeveloperLicenseInfo();",
                        null);
            }
            Toast.makeText(this, localizeLicenseMessage(message, UiLanguage.isEnglish(this)), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Builds the license screen entirely in code. The WebView is destroyed first, and rootView and
     * splashView are set to null so a splash fade still queued finds nothing to act on.
     */
    private void showLicenseScreen(String message, boolean canOnline) {
        boolean en = UiLanguage.isEnglish(this);
        // Destroying the WebView also stops the notify methods, which check webView for null, from
        // reaching a page that is no longer there.
        destroyWebViewIfPresent();
        appContentShown = false;
        pageReady = false;
        rootView = null;
        splashView = null;
        // Fixed dark palette for the license screen, used for the card, the selected and
        // unselected buttons, and the text.
        final int bg = Color.rgb(11, 19, 31);
        final int panel = Color.rgb(20, 33, 50);
        final int stroke = Color.rgb(32, 51, 77);
        final int accent = Color.rgb(0, 180, 216);
        final int text = Color.rgb(241, 245, 249);
        final int muted = Color.rgb(148, 163, 184);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(bg);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        layout.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setGravity(Gravity.CENTER);
        outer.setPadding(dp(16), dp(24), dp(16), dp(24));
        // fillViewport together with the centered outer layout keeps a short card centered
        // vertically and lets a tall card scroll.
        scroll.addView(outer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(22), dp(22), dp(22));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(panel);
        cardBg.setCornerRadius(dp(20));
        cardBg.setStroke(dp(1), stroke);
        card.setBackground(cardBg);
        outer.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText("Reefistry");
        title.setTextColor(text);
        title.setTextSize(24);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        TextView sub = new TextView(this);
        sub.setText(en ? "Activate license" : "Lizenz aktivieren");
        sub.setTextColor(accent);
        sub.setTextSize(18);
        sub.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(5);
        card.addView(sub, subLp);

        LinearLayout languageBar = new LinearLayout(this);
        languageBar.setOrientation(LinearLayout.HORIZONTAL);
        languageBar.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams languageBarLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        languageBarLp.topMargin = dp(12);
        card.addView(languageBar, languageBarLp);

        // The button for the active language gets the accent fill with dark text, and the other
        // gets the plain stroke color.
        Button languageDe = makeLicenseButton("Deutsch", en ? stroke : accent, en ? text : bg);
        Button languageEn = makeLicenseButton("English", en ? accent : stroke, en ? bg : text);
        LinearLayout.LayoutParams langLp = new LinearLayout.LayoutParams(0, dp(42), 1f);
        langLp.setMargins(dp(3), 0, dp(3), 0);
        languageBar.addView(languageDe, langLp);
        languageBar.addView(languageEn, langLp);
        // Saves the choice, then rebuilds the whole screen with the same message and online
        // option, because every label is read from UiLanguage at the top of this method.
        languageDe.setOnClickListener(v -> { UiLanguage.set(this, "de"); showLicenseScreen(message, canOnline); });
        languageEn.setOnClickListener(v -> { UiLanguage.set(this, "en"); showLicenseScreen(message, canOnline); });

        TextView msg = new TextView(this);
        msg.setText(localizeLicenseMessage(message, en));
        msg.setTextColor(muted);
        msg.setTextSize(14);
        msg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLp.topMargin = dp(14);
        card.addView(msg, msgLp);

        // The license row appears only when a non-blank ID is stored.
        String storedLicenseId = licenseManager.getStoredLicenseId();
        if (storedLicenseId != null && !storedLicenseId.isBlank()) {
            TextView licenseId = new TextView(this);
            licenseId.setText((en ? "License: " : "Lizenz: ") + storedLicenseId);
            licenseId.setTextColor(text);
            licenseId.setTextSize(14);
            licenseId.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams licenseIdLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            licenseIdLp.topMargin = dp(12);
            card.addView(licenseId, licenseIdLp);
        }

        TextView deviceLabel = new TextView(this);
        deviceLabel.setText(en ? "Device ID" : "Geräte-ID");
        deviceLabel.setTextColor(muted);
        deviceLabel.setTextSize(12);
        LinearLayout.LayoutParams devLabelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        devLabelLp.topMargin = dp(18);
        card.addView(deviceLabel, devLabelLp);

        TextView device = new TextView(this);
        // Shown as selectable text and also offered through the copy button below.
        device.setText(licenseManager.getDeviceId());
        device.setTextColor(text);
        device.setTextSize(12);
        device.setTypeface(Typeface.MONOSPACE);
        device.setTextIsSelectable(true);
        device.setPadding(0, dp(4), 0, dp(8));
        card.addView(device);

        Button copy = makeLicenseButton(en ? "Copy device ID" : "Geräte-ID kopieren", stroke, text);
        copy.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The copy and its toast are skipped if the clipboard service is missing.
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText(en ? "Reefistry device ID" : "Reefistry Geräte-ID", licenseManager.getDeviceId()));
                Toast.makeText(this, en ? "Device ID copied" : "Geräte-ID kopiert", Toast.LENGTH_SHORT).show();
            }
        });
        card.addView(copy);

        // The button is disabled while the check runs so it cannot start twice. On VALID the app
        // replaces this screen. On any other answer the message is shown and the button is enabled
        // again.
        if (canOnline) {
            Button online = makeLicenseButton(en ? "Check license online now" : "Lizenz jetzt online prüfen", accent, bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
            lp.topMargin = dp(12);
            card.addView(online, lp);
            online.setOnClickListener(v -> {
                online.setEnabled(false);
                msg.setText(en ? "Checking license server …" : "Lizenzserver wird geprüft …");
                licenseManager.refreshStatus((status, refreshMessage) -> {
                    if (status == LicenseManager.StatusResult.VALID) {
                        showAppContent();
                    } else {
                        msg.setText(localizeLicenseMessage(refreshMessage, en));
                        online.setEnabled(true);
                    }
                });
            });
        }

        TextView keyLabel = new TextView(this);
        keyLabel.setText(canOnline
                ? (en ? "Or activate with a new activation code" : "Oder mit neuem Aktivierungscode aktivieren")
                : (en ? "Activation code" : "Aktivierungscode"));
        keyLabel.setTextColor(text);
        keyLabel.setTextSize(14);
        keyLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams keyLabelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        keyLabelLp.topMargin = dp(20);
        card.addView(keyLabel, keyLabelLp);

        EditText key = new EditText(this);
        key.setSingleLine(true);
        key.setHint(en ? "e.g. RC1-XXXX-XXXX-XXXX-XXXX-XXXX" : "z. B. RC1-XXXX-XXXX-XXXX-XXXX-XXXX");
        key.setHintTextColor(muted);
        key.setTextColor(text);
        key.setTextSize(16);
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // 28 characters fits the longest formatted code: "RC1" plus a dash and twenty characters
        // in five groups of four joined by four dashes, 3 + 1 + 20 + 4 = 28.
        key.setFilters(new InputFilter[]{new InputFilter.LengthFilter(28)});
        key.setBackgroundTintList(ColorStateList.valueOf(accent));

        // Normalizes the input to upper-case groups of four separated by dashes
        final boolean[] formatting = {false};
        // Writing the formatted text back calls afterTextChanged again, so the one-element flag
        // array, which the anonymous class can change, skips that nested call. Example: typing
        // "rc1abcd1234" gives raw "RC1ABCD1234", which becomes "RC1-ABCD-1234". Typing "abcdefgh"
        // becomes "ABCD-EFGH".
        key.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (formatting[0]) return;
                // Removes every character that is not a letter or digit, including dashes typed by
                // the user, so groups are rebuilt from scratch on each edit.
                String raw = s.toString().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
                // 23 is "RC1" plus twenty characters. After formatting this gives the 28
                // characters the length filter allows.
                if (raw.length() > 23) raw = raw.substring(0, 23);
                String formatted;
                // Only input that already starts with the full "RC1" gets the prefix handling.
                // Partial input such as "RC" goes through the plain grouping below and stays "RC".
                if (raw.startsWith("RC1")) {
                    String rest = raw.substring(3);
                    StringBuilder sb = new StringBuilder("RC1");
                    if (raw.length() > 3) sb.append('-');
                    for (int i = 0; i < rest.length(); i++) {
                        if (i > 0 && i % 4 == 0) sb.append('-');
                        sb.append(rest.charAt(i));
                    }
                    formatted = sb.toString();
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < raw.length(); i++) {
                        if (i > 0 && i % 4 == 0) sb.append('-');
                        sb.append(raw.charAt(i));
                    }
                    formatted = sb.toString();
                }
                // Replaces the text only when it changed. This stops the watcher from calling
                // itself endlessly and leaves the cursor alone on edits that are already
                // formatted.
                if (!formatted.equals(s.toString())) {
                    formatting[0] = true;
                    s.replace(0, s.length(), formatted);
                    formatting[0] = false;
                }
            }
        });
        LinearLayout.LayoutParams keyLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        keyLp.topMargin = dp(6);
        card.addView(key, keyLp);

        Button activateBtn = makeLicenseButton(en ? "Activate" : "Aktivieren", accent, bg);
        LinearLayout.LayoutParams actLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        actLp.topMargin = dp(12);
        card.addView(activateBtn, actLp);
        // The code is passed to activate exactly as displayed, with its dashes. The button stays
        // disabled until the callback: success opens the app, and failure shows the message and
        // enables the button again.
        activateBtn.setOnClickListener(v -> {
            String code = key.getText() == null ? "" : key.getText().toString();
            activateBtn.setEnabled(false);
            msg.setText(en ? "Activating license …" : "Lizenz wird aktiviert …");
            licenseManager.activate(code, (success, activationMessage) -> {
                if (success) {
                    msg.setText(localizeLicenseMessage(activationMessage, en));
                    showAppContent();
                } else {
                    msg.setText(localizeLicenseMessage(activationMessage, en));
                    activateBtn.setEnabled(true);
                }
            });
        });

        TextView hint = new TextView(this);
        hint.setText(en
                ? "After a successful check, Reefistry also works without a permanent internet connection. The online check is renewed after 7 days; the signed offline period is 30 days."
                : "Nach erfolgreicher Prüfung funktioniert Reefistry auch ohne dauerhafte Internetverbindung. Die Online-Prüfung wird nach 7 Tagen erneuert; die signierte Offline-Frist beträgt 30 Tage.");
        hint.setTextColor(muted);
        hint.setTextSize(12);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(18);
        card.addView(hint, hintLp);

        // Keeps the card between 220dp and 460dp wide
        layout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Card width is the layout width minus 32dp of padding, kept between 220dp and 460dp.
            // A 360dp-wide screen gives 328dp, and a 1000dp tablet gives 460dp.
            int width = Math.min(Math.max(dp(220), r - l - dp(32)), dp(460));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) card.getLayoutParams();
            // setLayoutParams triggers another layout pass, which calls this listener again, so it
            // is called only when the width actually changes.
            if (lp.width != width) { lp.width = width; card.setLayoutParams(lp); }
        });
        setContentView(layout);
    }

    /**
     * Null becomes an empty string and German is returned unchanged. For English, known German
     * phrases are replaced as substrings, so text around them and any phrase not listed here stays
     * as it is.
     */
    private String localizeLicenseMessage(String message, boolean en) {
        if (message == null) return "";
        if (!en) return message;
        return message
                .replace("Lokale Lizenzdaten wurden zurückgesetzt. Bitte Reefistry erneut aktivieren.", "Local license data was reset. Please activate Reefistry again.")
                .replace("keine lokale Lizenz", "no local license")
                .replace("Lizenz ist abgelaufen", "License has expired")
                .replace("Lizenz abgelaufen", "License expired")
                .replace("Online-Prüfung erforderlich", "Online check required")
                .replace("Lizenz gültig", "License valid")
                .replace("Aktivierung erfolgreich", "Activation successful")
                .replace("Aktivierung fehlgeschlagen", "Activation failed")
                .replace("Netzwerkfehler", "Network error")
                .replace("Ungültiger Aktivierungscode", "Invalid activation code")
                .replace("Bitte Aktivierungscode eingeben", "Please enter an activation code");
    }

    /**
     * Uses a background tint rather than a new drawable, so the default button shape is kept.
     * allCaps is off so labels show as written.
     */
    private Button makeLicenseButton(String label, int bgColor, int textColor) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextColor(textColor);
        b.setTextSize(14);
        b.setAllCaps(false);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setBackgroundTintList(ColorStateList.valueOf(bgColor));
        return b;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. At density 2.75, dp(16) = round(44.0) = 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Stops loading, loads a blank page, destroys the view and sets the field to null. Every later
     * notify and dispatch call then returns without doing anything.
     */
    private void destroyWebViewIfPresent() {
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
    }

    /**
     * The WebView is added first and the splash image second, so the image sits on top of the page
     * in the same frame until it fades. createWebView also stores the new view in the webView
     * field.
     */
    private View createContentView() {
        rootView = new FrameLayout(this);

        WebView contentWebView = createWebView();
        rootView.addView(contentWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        splashView = new ImageView(this);
        boolean en = UiLanguage.isEnglish(this);
        // Picks the splash image for the current UI language, over a solid background color for
        // any area the cropped image does not cover.
        splashView.setImageResource(en ? R.drawable.ralmetix_splash_en : R.drawable.ralmetix_splash);
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashView.setBackgroundColor(Color.rgb(0, 31, 63));
        splashView.setContentDescription(UiLanguage.t(this, "Reefistry Startbild", "Reefistry splash screen"));
        rootView.addView(splashView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Recorded when the splash is built, so the minimum duration covers page loading time.
        splashStartedAt = System.currentTimeMillis();
        return rootView;
    }

    /**
     * Keeps the splash on screen for at least 3000 ms after it was shown, then fades it over 450
     * ms and removes it. If the page finishes at 1200 ms the delay is 1800 ms. At 4000 ms the
     * delay is 0.
     */
    private void dismissSplashWhenReady() {
        if (splashDismissScheduled || splashView == null) return;
        splashDismissScheduled = true;
        long minimumDuration = 3000L;
        long elapsed = System.currentTimeMillis() - splashStartedAt;
        long delay = Math.max(0L, minimumDuration - elapsed);
        splashView.postDelayed(() -> {
            // The license screen can set splashView to null while this action waits, so it is
            // checked again here and in the end action.
            if (splashView == null) return;
            splashView.animate()
                    .alpha(0f)
                    .setDuration(450L)
                    .withEndAction(() -> {
                        if (rootView != null && splashView != null) rootView.removeView(splashView);
                        splashView = null;
                    })
                    .start();
        }, delay);
    }

    /**
     * Creates the main WebView and stores it in the field. JavaScript and DOM storage are on, and
     * direct file access is off. The page is served from app assets through WebViewAssetLoader
     * under its https host, so it runs with a normal web origin.
     */
    private WebView createWebView() {
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(true);

        // Maps requests under /assets/ on the loader's host to files in the APK assets folder.
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The loader returns null for URLs it does not handle, and null lets the WebView
                // load them normally. Both overloads delegate here so old and new WebView versions
                // behave the same.
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return assetLoader.shouldInterceptRequest(Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Can run more than once, for example after navigation. The dispatch methods clear
                // their pending data after sending it, and the splash flag prevents a second fade.
                pageReady = true;
                dispatchPendingReminderToWebView();
                dispatchPendingReminderCenterToWebView();
                dispatchReminderAcknowledgementsToWebView();
                refreshTodayInWebView();
                dismissSplashWhenReady();
                if (updateManager != null) {
                    // The daily update check is delayed by 3.8 s, which lets the 3 s splash finish
                    // fading first. It is skipped when onDestroy has released the manager by then.
                    view.postDelayed(() -> { if (updateManager != null) updateManager.maybeCheckDaily(); }, 3800L);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Reefistry")
                        .setMessage(message == null ? "" : message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Reefistry")
                        .setMessage(message == null ? "" : message)
                        .setPositiveButton("Ja", (dialog, which) -> result.confirm())
                        .setNegativeButton("Nein", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // A newer chooser request first answers the old callback with null, because
                // WebView expects every callback to receive exactly one value.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                try {
                    Intent intent = fileChooserParams.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, REQ_FILE_CHOOSER);
                    return true;
                } catch (ActivityNotFoundException e) {
                    filePathCallback = null;
                    return false;
                }
            }
        });

        // Exposed to the page as window.Android. Each page load reaches the same bridge instance.
        webView.addJavascriptInterface(new AndroidBridge(this), "Android");
        // Resolves through the asset loader to assets/index.html.
        webView.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        return webView;
    }

    /**
     * The update manager sees each result first and can take it. Each export branch copies its
     * pending data into locals and clears the fields before looking at the result, so no outcome
     * leaves stale data for the next export.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (updateManager != null && updateManager.handleActivityResult(requestCode)) return;
        if (requestCode == REQ_FILE_CHOOSER) {
            if (filePathCallback != null) {
                Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                filePathCallback.onReceiveValue(uris);
                filePathCallback = null;
            }
            return;
        }
        if (requestCode == REQ_BACKUP_CREATE) {
            String content = pendingBackupContent;
            pendingBackupContent = null;
            pendingBackupFilename = null;
            // A cancelled dialog, or one that returned no URI, is reported to the page as a
            // failure with a cancellation message.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                notifyBackupExportResult(false, UiLanguage.t(this, "Backup-Export abgebrochen.", "Backup export cancelled."));
                return;
            }
            Uri uri = data.getData();
            // Content is null when this instance has nothing pending, for example after the
            // activity was recreated while the dialog was open, since plain fields are not
            // restored.
            if (content == null) {
                notifyBackupExportResult(false, UiLanguage.t(this, "Backup-Daten sind nicht mehr verfügbar.", "Backup data is no longer available."));
                return;
            }
            // Opens the chosen document in write mode and writes the content as UTF-8. A null
            // stream is turned into an exception, so every failure reaches the catch block and is
            // reported with its message.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
                if (out == null) throw new IllegalStateException(UiLanguage.t(this, "Speicherziel konnte nicht geöffnet werden.", "The selected destination could not be opened."));
                out.write(content.getBytes(StandardCharsets.UTF_8));
                out.flush();
                notifyBackupExportResult(true, UiLanguage.t(this, "Backup erfolgreich gespeichert.", "Backup saved successfully."));
            } catch (Exception e) {
                notifyBackupExportResult(false, UiLanguage.t(this, "Backup konnte nicht gespeichert werden: ", "Backup could not be saved: ") + e.getMessage());
            }
            return;
        }
        if (requestCode == REQ_TEXT_EXPORT_CREATE) {
            String content = pendingTextExportContent;
            pendingTextExportContent = null;
            pendingTextExportFilename = null;
            pendingTextExportMimeType = null;
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                notifyHistoryExportResult(false, UiLanguage.t(this, "Export abgebrochen.", "Export cancelled."));
                return;
            }
            if (content == null) {
                notifyHistoryExportResult(false, UiLanguage.t(this, "Exportdaten sind nicht mehr verfügbar.", "Export data is no longer available."));
                return;
            }
            // Same flow as the backup branch, but the outcome goes to the history export callback.
            try (OutputStream out = getContentResolver().openOutputStream(data.getData(), "w")) {
                if (out == null) throw new IllegalStateException(UiLanguage.t(this, "Speicherziel konnte nicht geöffnet werden.", "The selected destination could not be opened."));
                out.write(content.getBytes(StandardCharsets.UTF_8));
                out.flush();
                notifyHistoryExportResult(true, UiLanguage.t(this, "Verlauf erfolgreich gespeichert.", "History successfully saved."));
            } catch (Exception e) {
                notifyHistoryExportResult(false, UiLanguage.t(this, "Verlauf konnte nicht gespeichert werden: ", "History could not be saved: ") + e.getMessage());
            }
            return;
        }
        if (requestCode == REQ_LABEL_PDF_CREATE) {
            String html = pendingLabelPdfHtml;
            pendingLabelPdfHtml = null;
            pendingLabelPdfFilename = null;
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                notifyLabelPdfExportResult(false, UiLanguage.t(this, "PDF-Export abgebrochen.", "PDF export cancelled."));
                return;
            }
            // Writing happens later in exportLabelPdfToUri, which renders the HTML offscreen and
            // reports the outcome itself once the page is drawn.
            if (html == null || html.isBlank()) {
                notifyLabelPdfExportResult(false, UiLanguage.t(this, "Etikettenblatt enthält keine Daten.", "The label sheet contains no data."));
                return;
            }
            exportLabelPdfToUri(html, data.getData());
            return;
        }
        if (requestCode == REQ_WATER_TEST_SOUND) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = null;
                // On API 33 and above the typed getParcelableExtra is used. Older releases only
                // have the untyped overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.class);
                } else {
                    uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                }
                if (uri != null) {
                    // Starts with a generic label and uses the ringtone title only when one can be
                    // read. Lookup errors are ignored so the chosen sound is still saved.
                    String name = UiLanguage.t(this, "Gewählter Alarmton", "Selected alarm tone");
                    try {
                        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                        if (ringtone != null) {
                            String title = ringtone.getTitle(this);
                            if (title != null && !title.isBlank()) name = title;
                        }
                    } catch (Exception ignored) {}
                    WaterTestAlarmService.setSelectedSound(this, uri, name);
                    // The page is given the name read back from storage, so it matches what the
                    // service will report later.
                    notifyWaterTestAlarmSoundChanged(WaterTestAlarmService.getSelectedSoundName(this));
                }
            }
            return;
        }
        if (requestCode == REQ_REMINDER_SOUND) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.class);
                } else {
                    uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                }
                if (uri != null) {
                    String name = UiLanguage.t(this, "Gewählter Erinnerungston", "Selected reminder sound");
                    try {
                        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                        if (ringtone != null) {
                            String title = ringtone.getTitle(this);
                            if (title != null && !title.isBlank()) name = title;
                        }
                    } catch (Exception ignored) {}
                    // Same flow as the water-test sound, but the sound is stored in
                    // ReminderSoundManager for reminder notifications.
                    ReminderSoundManager.setSelectedSound(this, uri, name);
                    notifyReminderSoundChanged(ReminderSoundManager.getSelectedSoundName(this));
                }
            }
            return;
        }
        // Request codes not handled above go to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null content becomes an empty string, so a null value in onActivityResult always means
     * nothing is pending. The title only suggests the file name, and the user can change it in the
     * dialog.
     */
    private void startBackupExport(String filename, String content) {
        pendingBackupContent = content == null ? "" : content;
        pendingBackupFilename = filename == null || filename.isBlank() ? "reef_calculator_backup.json" : filename;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, pendingBackupFilename);
        try {
            startActivityForResult(intent, REQ_BACKUP_CREATE);
        } catch (ActivityNotFoundException e) {
            pendingBackupContent = null;
            pendingBackupFilename = null;
            notifyBackupExportResult(false, UiLanguage.t(this, "Auf diesem Gerät ist kein Speicherdialog verfügbar.", "No save dialog is available on this device."));
        }
    }

    /**
     * Works like startBackupExport, but the MIME type comes from the caller, with text/plain when
     * it is blank, and sets both the intent type and the default name.
     */
    private void startTextExport(String filename, String mimeType, String content) {
        pendingTextExportContent = content == null ? "" : content;
        pendingTextExportFilename = filename == null || filename.isBlank() ? "Reefistry_Export.txt" : filename;
        pendingTextExportMimeType = mimeType == null || mimeType.isBlank() ? "text/plain" : mimeType;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(pendingTextExportMimeType);
        intent.putExtra(Intent.EXTRA_TITLE, pendingTextExportFilename);
        try {
            startActivityForResult(intent, REQ_TEXT_EXPORT_CREATE);
        } catch (ActivityNotFoundException e) {
            pendingTextExportContent = null;
            pendingTextExportFilename = null;
            pendingTextExportMimeType = null;
            notifyHistoryExportResult(false, UiLanguage.t(this, "Auf diesem Gerät ist kein Speicherdialog verfügbar.", "No save dialog is available on this device."));
        }
    }

    private void notifyHistoryExportResult(boolean success, String message) {
        if (webView == null) return;
        // JSONObject.quote builds a quoted, escaped string that is valid as a JavaScript literal,
        // and success is inserted as true or false. The && check skips the call when the page has
        // no handler.
        String safeMessage = JSONObject.quote(message == null ? "" : message);
        webView.post(() -> webView.evaluateJavascript(
                "window.handleNativeHistoryExportResult && window.handleNativeHistoryExportResult(" + success + "," + safeMessage + ");",
                null));
    }

    /**
     * Blank HTML is rejected before the save dialog opens, so no empty file is created. The HTML
     * is kept until the dialog returns its URI.
     */
    private void startLabelPdfExport(String html, String filename) {
        if (html == null) html = "";
        if (html.isBlank()) {
            notifyLabelPdfExportResult(false, UiLanguage.t(this, "Etikettenblatt enthält keine Daten.", "The label sheet contains no data."));
            return;
        }
        pendingLabelPdfHtml = html;
        pendingLabelPdfFilename = filename == null || filename.isBlank() ? "Reefistry_Etiketten.pdf" : filename;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, pendingLabelPdfFilename);
        try {
            startActivityForResult(intent, REQ_LABEL_PDF_CREATE);
        } catch (ActivityNotFoundException e) {
            pendingLabelPdfHtml = null;
            pendingLabelPdfFilename = null;
            notifyLabelPdfExportResult(false, UiLanguage.t(this, "Auf diesem Gerät ist kein PDF-Speicherdialog verfügbar.", "No PDF save dialog is available on this device."));
        }
    }

    private void notifyLabelPdfExportResult(boolean success, String message) {
        if (webView == null) return;
        String safeMessage = JSONObject.quote(message == null ? "" : message);
        webView.post(() -> webView.evaluateJavascript(
                "window.handleNativeLabelPdfExportResult && window.handleNativeLabelPdfExportResult(" + success + "," + safeMessage + ");",
                null));
    }

    /**
     * Each teardown step has its own try block, so a failed stop still lets destroy run and the
     * field is always set to null.
     */
    private void cleanupPdfWebView() {
        if (pdfWebView == null) return;
        try { pdfWebView.stopLoading(); } catch (Exception ignored) {}
        try { pdfWebView.destroy(); } catch (Exception ignored) {}
        pdfWebView = null;
    }

    /**
     * Renders the HTML in an offscreen WebView that is never attached to the window. JavaScript is
     * off and the base URL is null. The software layer lets the view draw onto the PDF canvas.
     */
    private void exportLabelPdfToUri(String html, Uri uri) {
        cleanupPdfWebView();
        pdfWebView = new WebView(this);
        WebSettings settings = pdfWebView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(true);
        pdfWebView.setBackgroundColor(Color.WHITE);
        pdfWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        pdfWebView.setWebViewClient(new WebViewClient() {
            // onPageFinished can fire more than once, and this flag writes the file only once. The
            // 150 ms delay lets the page settle before it is drawn.
            private boolean exporting = false;
            @Override public void onPageFinished(WebView view, String url) {
                if (exporting) return;
                exporting = true;
                new Handler(Looper.getMainLooper()).postDelayed(() -> writeLabelPdfFromWebView(view, uri), 150);
            }
        });
        pdfWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private void writeLabelPdfFromWebView(WebView view, Uri uri) {
        PdfDocument document = new PdfDocument();
        try {
            // Renders at A4 pixel size (at least 794x1123) and scales down onto a 595x842 pt page
            float density = Math.max(1f, getResources().getDisplayMetrics().density);
            // At density 2.0 the render size is 1588 x 2246. At density 1 or below it stays 794 x
            // 1123.
            int renderWidth = Math.max(794, Math.round(794f * density));
            int renderHeight = Math.max(1123, Math.round(1123f * density));
            // The view is not attached to any window, so it has no size until it is measured and
            // laid out by hand. Without this it would draw nothing.
            view.measure(View.MeasureSpec.makeMeasureSpec(renderWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(renderHeight, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, renderWidth, renderHeight);
            view.scrollTo(0, 0);

            // A single A4 page in PostScript points. Content below the rendered height does not
            // appear in the file.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            // Taking the smaller factor keeps the aspect ratio and fits both sides. For 1588 x
            // 2246, 595/1588 ≈ 0.3747 and 842/2246 ≈ 0.3749, so 0.3747 is used.
            float scale = Math.min(595f / renderWidth, 842f / renderHeight);
            canvas.save();
            canvas.scale(scale, scale);
            view.draw(canvas);
            canvas.restore();
            document.finishPage(page);

            // The stream is closed before success is reported, so the callback comes only after
            // the file is complete.
            try (OutputStream out = getContentResolver().openOutputStream(uri, "w")) {
                if (out == null) throw new IllegalStateException(UiLanguage.t(this, "Speicherziel konnte nicht geöffnet werden.", "The selected destination could not be opened."));
                document.writeTo(out);
                out.flush();
            }
            notifyLabelPdfExportResult(true, UiLanguage.t(this, "Etiketten-PDF erfolgreich gespeichert.", "Label PDF saved successfully."));
        } catch (Exception e) {
            notifyLabelPdfExportResult(false, UiLanguage.t(this, "PDF konnte nicht gespeichert werden: ", "PDF could not be saved: ") + e.getMessage());
        } finally {
            try { document.close(); } catch (Exception ignored) {}
            cleanupPdfWebView();
        }
    }

    private void notifyBackupExportResult(boolean success, String message) {
        if (webView == null) return;
        String safeMessage = JSONObject.quote(message == null ? "" : message);
        webView.post(() -> webView.evaluateJavascript(
                "window.handleNativeBackupExportResult && window.handleNativeBackupExportResult(" + success + "," + safeMessage + ");",
                null));
    }

    /**
     * Opens the system picker for alarm sounds. Silent is hidden, the default entry is shown, and
     * the current sound is preselected. The choice comes back to onActivityResult under
     * REQ_WATER_TEST_SOUND.
     */
    private void showWaterTestAlarmSoundPicker() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, UiLanguage.t(this, "Wassertest-Timer: Alarmton wählen", "Water-test timer: choose alarm tone"));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, WaterTestAlarmService.getSelectedSoundUri(this));
        try {
            startActivityForResult(intent, REQ_WATER_TEST_SOUND);
        } catch (ActivityNotFoundException e) {
            // With no picker app, the page still gets a label, one that explains the feature is
            // unavailable.
            notifyWaterTestAlarmSoundChanged(UiLanguage.t(this, "Alarmton-Auswahl auf diesem Gerät nicht verfügbar", "Alarm-tone selection is not available on this device"));
        }
    }

    private void notifyWaterTestAlarmSoundChanged(String label) {
        if (webView == null) return;
        // A null label is shown as the default alarm tone name.
        String safeLabel = JSONObject.quote(label == null ? UiLanguage.t(this, "Standard-Weckton", "Default alarm tone") : label);
        webView.post(() -> webView.evaluateJavascript(
                "window.handleNativeWaterTestAlarmSoundChanged && window.handleNativeWaterTestAlarmSoundChanged(" + safeLabel + ");",
                null));
    }

    /**
     * Same as the alarm picker, but it lists notification sounds and stores the choice through
     * ReminderSoundManager.
     */
    private void showReminderSoundPicker() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, UiLanguage.t(this, "Reefistry Erinnerungen: Ton wählen", "Reefistry reminders: choose sound"));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ReminderSoundManager.getSelectedSoundUri(this));
        try {
            startActivityForResult(intent, REQ_REMINDER_SOUND);
        } catch (ActivityNotFoundException e) {
            notifyReminderSoundChanged(UiLanguage.t(this, "Ton-Auswahl auf diesem Gerät nicht verfügbar", "Sound selection is not available on this device"));
        }
    }

    private void notifyReminderSoundChanged(String label) {
        if (webView == null) return;
        String safeLabel = JSONObject.quote(label == null ? UiLanguage.t(this, "Standard-Benachrichtigungston", "Default notification sound") : label);
        webView.post(() -> webView.evaluateJavascript(
                "window.handleNativeReminderSoundChanged && window.handleNativeReminderSoundChanged(" + safeLabel + ");",
                null));
    }

    /**
     * Reports version and install times as JSON. isUpdate is true only when the last update came
     * more than 2000 ms after the first install: a fresh install has equal times and gives false.
     */
    private String appInstallStateJson() {
        JSONObject o = new JSONObject();
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            long first = pi.firstInstallTime;
            long last = pi.lastUpdateTime;
            // getLongVersionCode exists from API 28. Older releases only have the int versionCode
            // field.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            o.put("versionName", pi.versionName == null ? "" : pi.versionName);
            o.put("versionCode", code);
            o.put("firstInstallTime", first);
            o.put("lastUpdateTime", last);
            o.put("isUpdate", last > first + 2000L);
        } catch (Exception ignored) {
            try { o.put("versionName", ""); o.put("versionCode", 0); o.put("isUpdate", false); } catch (Exception e) {}
        }
        return o.toString();
    }

    /**
     * Blank HTML shows a toast and prints nothing. Otherwise any earlier print WebView is
     * destroyed and a new one loads the HTML. When the page finishes loading, the printed flag
     * ensures the print dialog opens only once.
     */
    private void printLabelSheetHtml(String html) {
        if (html == null) html = "";
        if (html.isBlank()) {
            Toast.makeText(this, UiLanguage.t(this, "Etikettenblatt enthält keine Daten.", "The label sheet contains no data."), Toast.LENGTH_SHORT).show();
            return;
        }
        if (printWebView != null) {
            try { printWebView.destroy(); } catch (Exception ignored) {}
            printWebView = null;
        }
        printWebView = new WebView(this);
        WebSettings settings = printWebView.getSettings();
        settings.setJavaScriptEnabled(false);
        printWebView.setWebViewClient(new WebViewClient() {
            private boolean printed = false;
            @Override public void onPageFinished(WebView view, String url) {
                if (printed) return;
                printed = true;
                // If the print service is missing, the user is told and nothing is printed. The
                // print WebView is kept until the next print request or onDestroy.
                PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                if (printManager == null) {
                    Toast.makeText(MainActivity.this, UiLanguage.t(MainActivity.this, "Android-Druckdienst ist auf diesem Gerät nicht verfügbar.", "Android printing is not available on this device."), Toast.LENGTH_LONG).show();
                    return;
                }
                PrintDocumentAdapter adapter = view.createPrintDocumentAdapter("Reefistry_Etiketten");
                PrintAttributes attrs = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .build();
                printManager.print(UiLanguage.t(MainActivity.this, "Reefistry Etiketten", "Reefistry labels"), adapter, attrs);
            }
        });
        printWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Notifications need a runtime permission only from API 33. On older releases, or when the
     * permission is already granted, the page is told it was granted at once.
     */
    void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIFICATIONS);
        } else {
            notifyPermissionResult(true);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_POST_NOTIFICATIONS) {
            // An empty grantResults array, as when the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            notifyPermissionResult(granted);
        }
    }

    private void notifyPermissionResult(boolean granted) {
        if (webView == null) return;
        // Runs on the WebView's thread. When permission is granted, stored reminders are synced
        // again so they are scheduled now that notifications can be shown.
        webView.post(() -> {
            String js = "window.handleNativeNotificationPermissionResult && window.handleNativeNotificationPermissionResult(" + granted + ");";
            webView.evaluateJavascript(js, null);
            if (granted) {
                new AndroidBridge(this).resyncStoredReminders();
            }
        });
    }

    /**
     * Reads three independent extras that a notification can carry. Acknowledgements are saved to
     * the store at once, and the page collects them later. The reminder center and Balling targets
     * are stored as pending and sent only when the page is ready, so an intent that arrives before
     * loading is not lost.
     */
    private void handleReminderIntent(Intent intent) {
        if (intent == null) return;
        String ackTargets = intent.getStringExtra("reminderAckTargets");
        if (ackTargets != null && !ackTargets.isBlank()) {
            ReminderAcknowledgementStore.record(this, ackTargets, "open");
            dispatchReminderAcknowledgementsToWebView();
        }
        if (intent.getBooleanExtra("openReminderCenter", false)) {
            pendingReminderCenterProfileId = intent.getStringExtra("reminderProfileId");
            dispatchPendingReminderCenterToWebView();
        }
        if (intent.getBooleanExtra("openBalling", false)) {
            pendingReminderParam = intent.getStringExtra("reminderParam");
            pendingReminderProfileId = intent.getStringExtra("reminderProfileId");
            pendingReminderDay = intent.getIntExtra("reminderDay", 0);
            dispatchPendingReminderToWebView();
        }
    }

    private void dispatchPendingReminderToWebView() {
        if (webView == null || !pageReady || pendingReminderParam == null) return;
        // Backslashes are escaped before quotes. Doing it the other way round would double the
        // backslash just added. Example: it's becomes it\'s inside the single-quoted literal.
        String param = pendingReminderParam.replace("\\", "\\\\").replace("'", "\\'");
        String profileId = pendingReminderProfileId == null ? "" : pendingReminderProfileId.replace("\\", "\\\\").replace("'", "\\'");
        webView.evaluateJavascript("window.openDosageReminder && window.openDosageReminder('" + profileId + "','" + param + "'," + pendingReminderDay + ");", null);
        // Cleared after sending, so a later onPageFinished does not open the same reminder again.
        pendingReminderParam = null;
        pendingReminderProfileId = null;
        pendingReminderDay = 0;
    }

    private void dispatchPendingReminderCenterToWebView() {
        if (webView == null || !pageReady || pendingReminderCenterProfileId == null) return;
        String profileId = pendingReminderCenterProfileId.replace("\\", "\\\\").replace("'", "\\'");
        webView.evaluateJavascript("window.openReminderCenterForProfile && window.openReminderCenterForProfile('" + profileId + "');", null);
        pendingReminderCenterProfileId = null;
    }

    private void dispatchReminderAcknowledgementsToWebView() {
        if (webView == null || !pageReady) return;
        // Carries no data: the page fetches the events itself through
        // consumeReminderAcknowledgements.
        webView.post(() -> webView.evaluateJavascript(
                "window.rcSyncNativeReminderAcknowledgements && window.rcSyncNativeReminderAcknowledgements();",
                null));
    }

    private void refreshTodayInWebView() {
        if (webView == null || !pageReady) return;
        webView.post(() -> webView.evaluateJavascript("window.refreshRalmeTixForToday && window.refreshRalmeTixForToday();", null));
    }

    @Override protected void onPause() {
        // Called before super.onPause and only for a loaded page. The call does not wait for the
        // script to finish.
        if (webView != null && pageReady) {
            webView.evaluateJavascript("window.prepareRalmeTixForBackground && window.prepareRalmeTixForBackground();", null);
        }
        super.onPause();
    }

    /**
     * Each return to the foreground makes a loaded page collect new acknowledgements and redraw
     * for the current day. Both calls do nothing until pageReady.
     */
    @Override protected void onResume() {
        super.onResume();
        dispatchReminderAcknowledgementsToWebView();
        refreshTodayInWebView();
        if (updateManager != null) updateManager.handleResume();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent rather than the one that first
        // started the activity.
        setIntent(intent);
        handleReminderIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first goes back through WebView history, and leaves the activity only when there is
        // no history left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override protected void onDestroy() {
        // Answers an open file chooser with null so the page is not left waiting on a callback
        // that can never complete.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        pendingBackupContent = null;
        pendingBackupFilename = null;
        pendingLabelPdfHtml = null;
        pendingLabelPdfFilename = null;
        if (printWebView != null) {
            try { printWebView.destroy(); } catch (Exception ignored) {}
            printWebView = null;
        }
        if (pdfWebView != null) {
            try { pdfWebView.destroy(); } catch (Exception ignored) {}
            pdfWebView = null;
        }
        // The main WebView goes last, after the offscreen ones, and appContentShown is reset so a
        // new instance starts clean.
        destroyWebViewIfPresent();
        appContentShown = false;
        if (updateManager != null) {
            updateManager.shutdown();
            updateManager = null;
        }
        super.onDestroy();
    }

    public static class AndroidBridge {
        private final MainActivity activity;

        AndroidBridge(MainActivity activity) { this.activity = activity; }

        @JavascriptInterface
        public void requestNotificationPermission() {
            activity.runOnUiThread(activity::requestNotificationPermission);
        }

        @JavascriptInterface
        public boolean syncDosageReminders(String payloadJson) {
            return ReminderScheduler.sync(activity, payloadJson);
        }

        @JavascriptInterface
        public boolean syncDosageRemindersSilent(String payloadJson) {
            return ReminderScheduler.syncSilent(activity, payloadJson);
        }

        @JavascriptInterface
        public void cancelAllDosageReminders() {
            ReminderScheduler.cancelAll(activity);
        }

        @JavascriptInterface
        public boolean syncCustomReminders(String payloadJson) {
            return CustomReminderScheduler.sync(activity, payloadJson);
        }

        @JavascriptInterface
        public void cancelAllCustomReminders() {
            CustomReminderScheduler.cancelAll(activity);
        }

        @JavascriptInterface
        public String consumeReminderAcknowledgements() {
            return ReminderAcknowledgementStore.consumeEvents(activity);
        }

        @JavascriptInterface
        public boolean acknowledgeReminder(String profileId, String type, String sourceId, long occurrenceAt) {
            // Rejects blank identifiers and non-positive times. The target is wrapped in a
            // one-element JSON array so it has the same shape record receives from notification
            // intents, with "manual" as the source.
            if (profileId == null || profileId.isBlank() || type == null || type.isBlank() || sourceId == null || sourceId.isBlank() || occurrenceAt <= 0L) return false;
            try {
                JSONObject target = new JSONObject();
                target.put("profileId", profileId);
                target.put("type", type);
                target.put("sourceId", sourceId);
                target.put("occurrenceAt", occurrenceAt);
                JSONArray array = new JSONArray();
                array.put(target);
                ReminderAcknowledgementStore.record(activity, array.toString(), "manual");
                // Dosing reminders cancel their notification by occurrence time, and every other
                // type cancels by source ID.
                if ("dosing".equals(type)) {
                    ReminderScheduler.cancelNotificationForOccurrence(activity, profileId, occurrenceAt);
                } else {
                    CustomReminderScheduler.cancelNotificationForSource(activity, profileId, sourceId);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @JavascriptInterface
        public void exportBackup(String filename, String content) {
            activity.runOnUiThread(() -> activity.startBackupExport(filename, content));
        }

        @JavascriptInterface
        public void exportTextFile(String filename, String mimeType, String content) {
            activity.runOnUiThread(() -> activity.startTextExport(filename, mimeType, content));
        }

        @JavascriptInterface
        public String getUiLanguage() {
            return UiLanguage.get(activity);
        }

        @JavascriptInterface
        public void setUiLanguage(String language) {
            UiLanguage.set(activity, language);
        }

        @JavascriptInterface
        public void printLabelSheet(String html) {
            activity.runOnUiThread(() -> activity.printLabelSheetHtml(html));
        }

        @JavascriptInterface
        public void exportLabelSheetPdf(String html, String filename) {
            activity.runOnUiThread(() -> activity.startLabelPdfExport(html, filename));
        }

        @JavascriptInterface
        public void chooseWaterTestAlarmSound() {
            activity.runOnUiThread(activity::showWaterTestAlarmSoundPicker);
        }

        @JavascriptInterface
        public String getWaterTestAlarmSoundName() {
            return WaterTestAlarmService.getSelectedSoundName(activity);
        }

        @JavascriptInterface
        public void resetWaterTestAlarmSound() {
            activity.runOnUiThread(() -> {
                WaterTestAlarmService.resetSelectedSound(activity);
                activity.notifyWaterTestAlarmSoundChanged(WaterTestAlarmService.getSelectedSoundName(activity));
            });
        }

        @JavascriptInterface
        public void chooseReminderSound() {
            activity.runOnUiThread(activity::showReminderSoundPicker);
        }

        @JavascriptInterface
        public String getReminderSoundName() {
            return ReminderSoundManager.getSelectedSoundName(activity);
        }

        @JavascriptInterface
        public void resetReminderSound() {
            activity.runOnUiThread(() -> {
                ReminderSoundManager.resetSelectedSound(activity);
                activity.notifyReminderSoundChanged(ReminderSoundManager.getSelectedSoundName(activity));
            });
        }

        @JavascriptInterface
        public String getAppInstallState() {
            return activity.appInstallStateJson();
        }

        @JavascriptInterface
        public void checkForUpdates() {
            activity.runOnUiThread(() -> { if (activity.updateManager != null) activity.updateManager.checkManually(); });
        }

        @JavascriptInterface
        public String getLicenseInfo() {
            // Creates the manager on demand because the page can call this at any time, on the
            // bridge's background thread.
            if (activity.licenseManager == null) activity.licenseManager = new LicenseManager(activity);
            return activity.licenseManager.getDeveloperLicenseInfoJson();
        }

        @JavascriptInterface
        public void checkLicenseNow() {
            activity.runOnUiThread(activity::checkLicenseNowForDeveloper);
        }

        @JavascriptInterface
        public String getDeveloperLicenseInfo() {
            // Returns the same JSON as getLicenseInfo.
            return getLicenseInfo();
        }

        @JavascriptInterface
        public void resetDeveloperLicense() {
            activity.runOnUiThread(activity::resetLicenseForDeveloper);
        }

        @JavascriptInterface
        public void checkDeveloperLicenseNow() {
            activity.runOnUiThread(activity::checkLicenseNowForDeveloper);
        }

        void resyncStoredReminders() {
            SharedPreferences prefs = activity.getSharedPreferences(ReminderScheduler.PREFS, Context.MODE_PRIVATE);
            String payload = prefs.getString(ReminderScheduler.KEY_LAST_PAYLOAD, "");
            if (payload != null && !payload.isBlank()) ReminderScheduler.sync(activity, payload);
            CustomReminderScheduler.rescheduleStored(activity);
        }
    }
}
