package com.ralmetix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Reaches the app's page behind the license gate and reads what the native side tells it. */
final class Page {
    private Page() {}

    /**
     * No license can be made here, so the page is shown as the gate shows it after a valid license
     * (the private showAppContent), and reported as loaded, since WebViews render nothing here.
     */
    static WebView open(MainActivity activity) throws Exception {
        Method show = MainActivity.class.getDeclaredMethod("showAppContent");
        show.setAccessible(true);
        show.invoke(activity);
        WebView page = view(activity, "webView");
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return page;
    }

    static WebView view(MainActivity activity, String field) throws Exception {
        Field view = MainActivity.class.getDeclaredField(field);
        view.setAccessible(true);
        return (WebView) view.get(activity);
    }

    /** The arguments of each call of window.NAME that the page was sent, in order. */
    static List<String> calls(WebView page, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        String call = "window." + name + "(";
        List<String> found = new ArrayList<>();
        for (String script : ((Scripts) Shadow.extract(page)).run) {
            int at = script.indexOf(call);
            if (at >= 0) found.add(script.substring(at + call.length(), script.lastIndexOf(')')));
        }
        return found;
    }

    /** ShadowWebView keeps only the last script; this keeps every script in order. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        final List<String> run = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            run.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
