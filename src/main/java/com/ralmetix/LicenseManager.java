/*
 * Binds a license to a hashed device identifier and keeps a signed token and license id in private
 * shared preferences. activate and refreshStatus post JSON to the backend on a background thread
 * and verify any returned token with the embedded EC public key. They then store, replace or clear
 * the token and deliver the outcome to a callback through the main-thread handler. checkLocal
 * needs no network: it classifies the stored token by signature, license and device match, and its
 * validUntil, offlineUntil and refreshAfter dates. The preferences are the only state shared
 * between the async paths and the local checks, and a refresh needs the token and id that a prior
 * activation stored.
 */
package com.ralmetix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Device-bound license handling with an offline-capable signed token stored locally.
 *
 * The app only ships a public key. Signed tokens are verified locally and license decisions
 * are confirmed against the license backend when the status is refreshed. If the backend cannot
 * be reached, a previously issued signed token remains usable until its offlineUntil date.
 */
@SuppressWarnings("deprecation")
public final class LicenseManager {
    /**
     * Only activate writes the token and license id together; clearLicense removes them together,
     * and hasStoredLicense, checkLocal and refreshStatus all require both to be non-blank.
     */
    private static final String PREFS = "rc_license";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_LICENSE_ID = "license_id";
    private static final String KEY_LAST_SERVER_RESULT = "last_server_result";
    private static final String KEY_LAST_SERVER_CHECK_AT = "last_server_check_at";

    /**
     * These must be https URLs: postJson throws as soon as the opened connection is not an
     * HttpsURLConnection.
     */
    private static final String ACTIVATE_URL = "https://activation-server.example/api/v1/activate";
    private static final String STATUS_URL = "https://activation-server.example/api/v1/status";
    /**
     * loadPublicKey strips the armor lines and all whitespace from this PEM text and decodes the
     * rest as an X.509-encoded EC key, which verifyToken uses for every signature check.
     */
    private static final String PUBLIC_KEY_PEM = "-----BEGIN PUBLIC KEY-----\n"
        + "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEe81YjXYSGi2iaK3i9Q3fGs30mAxo\n"
        + "3kA0ngX765oNgM9o3QX5WVpYyJoeLmiWAfz/NGOygYeu13OibT3xwMm3Cw==\n"
        + "-----END PUBLIC KEY-----";

    /**
     * Every callback invocation in this class goes through mainHandler.post, so results arrive on
     * the main thread.
     */
    public interface ActivationCallback { void onResult(boolean success, String message); }
    public interface StatusCallback { void onResult(StatusResult result, String message); }
    /**
     * REJECTED follows a clearLicense call, except when no license was stored to begin with;
     * NETWORK_ERROR leaves the stored token untouched so offline use can continue.
     */
    public enum StatusResult { VALID, REJECTED, NETWORK_ERROR }
    /**
     * checkLocal tests these in a fixed order: no stored data, then bad signature or mismatch,
     * expiry, offline window and finally the refresh date.
     */
    public enum LocalState { NO_LICENSE, VALID, REFRESH_DUE, ONLINE_REQUIRED, INVALID }

    public static final class LocalCheck {
        public final LocalState state;
        public final String message;
        LocalCheck(LocalState state, String message) {
            this.state = state;
            this.message = message;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Even the synchronous early returns in activate and refreshStatus post through this handler,
     * so a callback never runs inline inside the caller.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LicenseManager(Context ctx) {
        // Keeps the application context so this manager and its worker threads don't hold on to
        // the caller's context.
        context = ctx.getApplicationContext();
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Always "RC-" plus 64 upper-case hex digits of SHA-256 over package name, a colon and
     * ANDROID_ID. Devices without an ANDROID_ID all hash "unknown". Tokens carry this value in
     * their "device" field, so changing the format makes every stored token fail the device check.
     */
    public String getDeviceId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) androidId = "unknown";
        return "RC-" + sha256Hex(context.getPackageName() + ":" + androidId).toUpperCase(Locale.ROOT);
    }

    public String getDisplayDeviceId() {
        String id = getDeviceId();
        // Since getDeviceId always yields 67 characters, this returns "RC-" and the first 16 hex
        // digits plus an ellipsis; the short branch never applies to that format.
        return id.length() <= 23 ? id : id.substring(0, 19) + "…";
    }

    public String getStoredLicenseId() {
        return prefs.getString(KEY_LICENSE_ID, "");
    }

    public boolean hasStoredLicense() {
        String token = prefs.getString(KEY_TOKEN, "");
        String licenseId = prefs.getString(KEY_LICENSE_ID, "");
        // Only checks presence; whether the token verifies is left to checkLocal.
        return token != null && !token.isBlank() && licenseId != null && !licenseId.isBlank();
    }

    /**
     * Builds a diagnostic JSON string from the local check, the stored values and, when the token
     * verifies, its raw date strings; any exception yields a fixed error object instead.
     */
    public String getDeveloperLicenseInfoJson() {
        try {
            JSONObject info = new JSONObject();
            LocalCheck localCheck = checkLocal();
            String token = prefs.getString(KEY_TOKEN, "");
            String licenseId = prefs.getString(KEY_LICENSE_ID, "");

            info.put("hasLicense", hasStoredLicense());
            info.put("licenseId", licenseId == null ? "" : licenseId);
            info.put("deviceId", getDeviceId());
            info.put("state", localCheck.state.name());
            info.put("message", localCheck.message);
            info.put("lastServerResult", prefs.getString(KEY_LAST_SERVER_RESULT, ""));
            info.put("lastServerCheckAt", prefs.getLong(KEY_LAST_SERVER_CHECK_AT, 0L));

            // The token fields are added only when the signature verifies; a token that fails
            // leaves them out entirely rather than empty.
            JSONObject payload = token == null || token.isBlank() ? null : verifyToken(token);
            if (payload != null) {
                info.put("type", payload.optString("type", ""));
                info.put("issuedAt", payload.optString("issuedAt", ""));
                info.put("refreshAfter", payload.optString("refreshAfter", ""));
                info.put("offlineUntil", payload.optString("offlineUntil", ""));
                if (payload.has("validUntil") && !payload.isNull("validUntil")) {
                    info.put("validUntil", payload.optString("validUntil", ""));
                } else {
                    // A missing or JSON-null validUntil is written as an explicit JSON null so
                    // readers can tell an unlimited license from an absent token.
                    info.put("validUntil", JSONObject.NULL);
                }
            }
            return info.toString();
        } catch (Exception e) {
            return "{\"error\":\"Lizenzinformationen konnten nicht gelesen werden.\"}";
        }
    }

    /**
     * Uses only the device clock. For example, a token whose offlineUntil has passed but whose
     * validUntil lies ahead gives ONLINE_REQUIRED, while a passed validUntil gives INVALID
     * whatever the offline date says.
     */
    public LocalCheck checkLocal() {
        String token = prefs.getString(KEY_TOKEN, "");
        String licenseId = prefs.getString(KEY_LICENSE_ID, "");
        if (token == null || token.isBlank() || licenseId == null || licenseId.isBlank()) {
            return new LocalCheck(LocalState.NO_LICENSE, "Dieses Gerät ist noch nicht aktiviert.");
        }
        JSONObject payload = verifyToken(token);
        if (payload == null) {
            return new LocalCheck(LocalState.INVALID, "Die gespeicherte Lizenz konnte nicht geprüft werden.");
        }
        if (!licenseId.equals(payload.optString("licenseId", ""))
            || !getDeviceId().equals(payload.optString("device", ""))) {
            return new LocalCheck(LocalState.INVALID, "Die Lizenz gehört nicht zu diesem Gerät.");
        }

        long now = System.currentTimeMillis();
        // An absent or unparseable validUntil parses to -1 and means no expiry.
        long validUntil = parseOptionalDate(payload, "validUntil");
        if (validUntil > 0 && now > validUntil) {
            return new LocalCheck(LocalState.INVALID, "Die Lizenz ist abgelaufen.");
        }

        long offlineUntil = parseOptionalDate(payload, "offlineUntil");
        // Unlike validUntil, offlineUntil is mandatory: missing or unparseable counts the same as
        // expired.
        if (offlineUntil <= 0 || now > offlineUntil) {
            return new LocalCheck(LocalState.ONLINE_REQUIRED,
                "Die Offline-Frist ist abgelaufen. Bitte die Lizenz einmal online prüfen.");
        }

        long refreshAfter = parseOptionalDate(payload, "refreshAfter");
        // A refreshAfter one hour ahead gives VALID; once it is reached, or when it is missing,
        // the result is REFRESH_DUE, which still reports the license as usable.
        if (refreshAfter > 0 && now < refreshAfter) {
            return new LocalCheck(LocalState.VALID, "Lizenz gültig.");
        }
        return new LocalCheck(LocalState.REFRESH_DUE,
            "Lizenz gültig. Online-Prüfung wird aktualisiert.");
    }

    public void activate(String activationCode, ActivationCallback callback) {
        // Normalizes the code, so " ab12 " is sent as "AB12"; null and whitespace-only input fail
        // without any network call.
        final String code = activationCode == null ? "" : activationCode.trim().toUpperCase(Locale.ROOT);
        if (code.isBlank()) {
            mainHandler.post(() -> callback.onResult(false, "Bitte einen Aktivierungscode eingeben."));
            return;
        }
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("activationCode", code);
                body.put("deviceId", getDeviceId());
                HttpResult result = postJson(ACTIVATE_URL, body);
                // The body is parsed before the status check so that error responses can still
                // supply a "detail" message.
                JSONObject response = parseJson(result.body);
                if (result.code < 200 || result.code >= 300) {
                    String message = extractError(response, "Aktivierung fehlgeschlagen.");
                    mainHandler.post(() -> callback.onResult(false, message));
                    return;
                }
                // Even a 2xx reply must carry success=true and non-blank token and licenseId
                // before anything is stored.
                boolean success = response != null && response.optBoolean("success", false);
                String token = response == null ? "" : response.optString("token", "");
                String licenseId = response == null ? "" : response.optString("licenseId", "");
                if (!success || token.isBlank() || licenseId.isBlank()) {
                    mainHandler.post(() -> callback.onResult(false, "Der Lizenzserver hat keine gültige Lizenz geliefert."));
                    return;
                }
                // Nothing is stored unless the token's signature verifies and its payload names
                // this license and device and has not expired.
                JSONObject payload = verifyToken(token);
                if (!payloadMatches(payload, licenseId)) {
                    mainHandler.post(() -> callback.onResult(false, "Die Signatur der Lizenz konnte nicht bestätigt werden."));
                    return;
                }
                // One editor writes token, id and server result together, so a reader never sees a
                // token without its license id.
                prefs.edit()
                    .putString(KEY_TOKEN, token)
                    .putString(KEY_LICENSE_ID, licenseId)
                    .putString(KEY_LAST_SERVER_RESULT, "ACTIVATED")
                    .putLong(KEY_LAST_SERVER_CHECK_AT, System.currentTimeMillis())
                    .apply();
                mainHandler.post(() -> callback.onResult(true, "Lizenz " + licenseId + " wurde aktiviert."));
            } catch (Exception e) {
                // Any exception, including JSON errors, the HTTPS check and timeouts, is reported
                // as the server being unreachable; stored data is left as it was.
                mainHandler.post(() -> callback.onResult(false,
                    "Lizenzserver nicht erreichbar. Bitte Internetverbindung prüfen."));
            }
        }, "RC-License-Activate").start();
    }

    /**
     * Reads the stored pair on the caller's thread and sends license id, device id and the current
     * token to the status endpoint.
     */
    public void refreshStatus(StatusCallback callback) {
        String token = prefs.getString(KEY_TOKEN, "");
        String licenseId = prefs.getString(KEY_LICENSE_ID, "");
        if (token == null || token.isBlank() || licenseId == null || licenseId.isBlank()) {
            mainHandler.post(() -> callback.onResult(StatusResult.REJECTED, "Keine gespeicherte Lizenz vorhanden."));
            return;
        }
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("licenseId", licenseId);
                body.put("deviceId", getDeviceId());
                body.put("token", token);
                HttpResult result = postJson(STATUS_URL, body);
                JSONObject response = parseJson(result.body);
                // A 2xx reply with valid=true and a verified new token replaces the token, while
                // valid=false, a missing flag or an unparseable body clears the license. A 401,
                // 403 or 404 also clears it, and any other code, such as a 500 or a 3xx, only
                // reports a network error.
                if (result.code >= 200 && result.code < 300) {
                    if (response != null && response.optBoolean("valid", false)) {
                        String newToken = response.optString("token", "");
                        // A valid answer without a token keeps the old token, so offline use
                        // continues until its offlineUntil.
                        if (newToken.isBlank()) {
                            recordServerResult("ERROR");
                            mainHandler.post(() -> callback.onResult(StatusResult.NETWORK_ERROR,
                                "Der Lizenzserver hat kein erneuertes Token geliefert."));
                            return;
                        }
                        JSONObject payload = verifyToken(newToken);
                        // A replacement token that fails the same checks as on activation discards
                        // the whole license, not just the new token.
                        if (!payloadMatches(payload, licenseId)) {
                            clearLicense();
                            recordServerResult("ERROR");
                            mainHandler.post(() -> callback.onResult(StatusResult.REJECTED,
                                "Das erneuerte Lizenz-Token ist ungültig."));
                            return;
                        }
                        // Only the token changes; the license id stays as stored at activation.
                        prefs.edit()
                            .putString(KEY_TOKEN, newToken)
                            .putString(KEY_LAST_SERVER_RESULT, "VALID")
                            .putLong(KEY_LAST_SERVER_CHECK_AT, System.currentTimeMillis())
                            .apply();
                        mainHandler.post(() -> callback.onResult(StatusResult.VALID,
                            "Lizenz wurde online bestätigt."));
                    } else {
                        clearLicense();
                        recordServerResult("REJECTED");
                        mainHandler.post(() -> callback.onResult(StatusResult.REJECTED,
                            "Die Lizenz ist gesperrt, abgelaufen oder für dieses Gerät nicht mehr aktiv."));
                    }
                } else if (result.code == 401 || result.code == 403 || result.code == 404) {
                    clearLicense();
                    recordServerResult("REJECTED");
                    String message = extractError(response, "Die Lizenz wurde vom Server abgelehnt.");
                    mainHandler.post(() -> callback.onResult(StatusResult.REJECTED, message));
                } else {
                    // Nothing is recorded here, so lastServerResult and its timestamp keep their
                    // previous values.
                    mainHandler.post(() -> callback.onResult(StatusResult.NETWORK_ERROR,
                        "Lizenzserver vorübergehend nicht erreichbar."));
                }
            } catch (Exception e) {
                mainHandler.post(() -> callback.onResult(StatusResult.NETWORK_ERROR,
                    "Lizenzserver nicht erreichbar. Offline-Lizenz bleibt bis zum Ablauf der Offline-Frist gültig."));
            }
        }, "RC-License-Status").start();
    }

    /**
     * Removes all four keys, after which checkLocal reports NO_LICENSE and refreshStatus rejects
     * at once.
     */
    public void clearLicense() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_LICENSE_ID)
            .remove(KEY_LAST_SERVER_RESULT)
            .remove(KEY_LAST_SERVER_CHECK_AT)
            .apply();
    }

    /**
     * Records the outcome and its time without touching the token or license id.
     */
    private void recordServerResult(String result) {
        prefs.edit()
            .putString(KEY_LAST_SERVER_RESULT, result)
            .putLong(KEY_LAST_SERVER_CHECK_AT, System.currentTimeMillis())
            .apply();
    }

    /**
     * Stricter than checkLocal: the payload must also carry a parseable offlineUntil, though that
     * date may already lie in the past, and an unexpired or absent validUntil.
     */
    private boolean payloadMatches(JSONObject payload, String licenseId) {
        if (payload == null) return false;
        if (payload.optInt("v", 0) != 1) return false;
        if (!licenseId.equals(payload.optString("licenseId", ""))) return false;
        if (!getDeviceId().equals(payload.optString("device", ""))) return false;
        if (parseOptionalDate(payload, "offlineUntil") <= 0) return false;
        long validUntil = parseOptionalDate(payload, "validUntil");
        return validUntil <= 0 || System.currentTimeMillis() <= validUntil;
    }

    /**
     * Expects "RC1.<payload>.<signature>" with unpadded base64url parts. The ECDSA signature
     * covers the decoded payload bytes, not their encoded text, and the payload must be JSON with
     * v equal to 1. Any failure, from a bad split to a rejected signature, yields null.
     */
    private static JSONObject verifyToken(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3 || !"RC1".equals(parts[0])) return null;
            byte[] payloadBytes = decodeBase64Url(parts[1]);
            byte[] signature = decodeBase64Url(parts[2]);
            PublicKey key = loadPublicKey();
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(payloadBytes);
            if (!verifier.verify(signature)) return null;
            JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
            return payload.optInt("v", 0) == 1 ? payload : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the key again on every call; nothing is cached between verifications.
     */
    private static PublicKey loadPublicKey() throws Exception {
        String pem = PUBLIC_KEY_PEM
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replaceAll("\\s", "");
        byte[] encoded = Base64.decode(pem, Base64.DEFAULT);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(encoded);
        KeyFactory factory = KeyFactory.getInstance("EC");
        return factory.generatePublic(spec);
    }

    /**
     * Restores the padding that base64url tokens omit: a 10-character part has remainder 2 and
     * gets "==", remainder 3 gets "=", and remainder 1 cannot come from whole bytes, so it throws.
     */
    private static byte[] decodeBase64Url(String value) {
        int remainder = value.length() % 4;
        String padded = value;
        if (remainder == 2) padded += "==";
        else if (remainder == 3) padded += "=";
        else if (remainder == 1) throw new IllegalArgumentException("Invalid base64url length");
        return Base64.decode(padded, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Returns -1 for a missing key, JSON null, empty text, the literal "null" or a value
     * parseIsoDate rejects; callers treat any value of zero or below as absent.
     */
    private static long parseOptionalDate(JSONObject object, String name) {
        try {
            if (!object.has(name) || object.isNull(name)) return -1;
            String raw = object.optString(name, "").trim();
            if (raw.isEmpty() || "null".equalsIgnoreCase(raw)) return -1;
            return parseIsoDate(raw);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Normalizes the value to the SimpleDateFormat pattern below: a trailing Z becomes "+00:00",
     * and a fraction such as ".5" is padded to ".500" while six digits are cut to three. A value
     * without a fraction gets ".000".
     */
    private static long parseIsoDate(String raw) throws Exception {
        String value = raw.trim();
        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1) + "+00:00";
        }

        // The date's own hyphens sit at indices 4 and 7, so only a sign at index 19 or later,
        // right after the seconds, is taken as an offset; without one, UTC is assumed.
        int tzIndex = Math.max(value.lastIndexOf('+'), value.lastIndexOf('-'));
        if (tzIndex < 19) tzIndex = -1;
        String zone = tzIndex >= 0 ? value.substring(tzIndex) : "+00:00";
        String body = tzIndex >= 0 ? value.substring(0, tzIndex) : value;
        int dotIndex = body.indexOf('.');
        if (dotIndex >= 0) {
            String fraction = body.substring(dotIndex + 1);
            if (fraction.length() > 3) fraction = fraction.substring(0, 3);
            while (fraction.length() < 3) fraction += "0";
            body = body.substring(0, dotIndex) + "." + fraction;
        } else {
            body += ".000";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        // Non-lenient parsing rejects out-of-range fields instead of rolling them over into the
        // next unit.
        format.setLenient(false);
        Date date = format.parse(body + zone);
        if (date == null) throw new IllegalArgumentException("Invalid date");
        return date.getTime();
    }

    private static final class HttpResult {
        final int code;
        final String body;
        HttpResult(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Sends the JSON as a fixed-length UTF-8 body with 8 s connect and 10 s read timeouts. Codes
     * 200 to 399 read the input stream and others the error stream; callers interpret the code.
     */
    private static HttpResult postJson(String urlValue, JSONObject payload) throws Exception {
        URL url = new URL(urlValue);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (!(connection instanceof HttpsURLConnection)) {
            throw new IllegalStateException("HTTPS required");
        }
        HttpsURLConnection https = (HttpsURLConnection) connection;
        https.setRequestMethod("POST");
        https.setConnectTimeout(8000);
        https.setReadTimeout(10000);
        https.setDoOutput(true);
        https.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        https.setRequestProperty("Accept", "application/json");
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        https.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = https.getOutputStream()) {
            output.write(body);
        }
        int code = https.getResponseCode();
        String response = readStream(code >= 200 && code < 400 ? https.getInputStream() : https.getErrorStream());
        https.disconnect();
        return new HttpResult(code, response);
    }

    /**
     * Returns "" for a null stream, which HttpURLConnection can give for the error stream. Lines
     * are joined without separators, so line breaks are dropped.
     */
    private static String readStream(InputStream input) throws Exception {
        if (input == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Returns null for null, blank or malformed text and for a top-level JSON array, so callers
     * only need a null check.
     */
    private static JSONObject parseJson(String raw) {
        try {
            return raw == null || raw.isBlank() ? null : new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prefers the server's trimmed "detail" text; a blank or missing value falls back to the
     * caller's message.
     */
    private static String extractError(JSONObject object, String fallback) {
        if (object != null) {
            String detail = object.optString("detail", "").trim();
            if (!detail.isEmpty()) return detail;
        }
        return fallback;
    }

    /**
     * Lower-case hex with two digits per byte, always 64 characters for SHA-256; getDeviceId
     * upper-cases the result.
     */
    private static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
