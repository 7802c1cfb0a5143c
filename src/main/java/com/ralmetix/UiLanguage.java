package com.ralmetix;

import android.content.Context;

import java.util.Locale;

/**
 * The app's own UI language, "de" or "en", chosen on the license screen or by the page. Until a
 * choice is stored, German devices get "de" and every other device "en".
 */
final class UiLanguage {
    private static final String PREFS = "rc_ui_language";
    private static final String KEY_LANGUAGE = "language";

    private UiLanguage() {}

    static String get(Context context) {
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null);
        if (stored != null) return stored;
        return "de".equals(Locale.getDefault().getLanguage()) ? "de" : "en";
    }

    /** Anything other than "en", in any case, stores "de". */
    static void set(Context context, String language) {
        String value = "en".equalsIgnoreCase(language) ? "en" : "de";
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, value).apply();
    }

    static boolean isEnglish(Context context) {
        return "en".equals(get(context));
    }

    static String t(Context context, String german, String english) {
        return isEnglish(context) ? english : german;
    }
}
