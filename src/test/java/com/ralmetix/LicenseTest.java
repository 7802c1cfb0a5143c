package com.ralmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private static StubServer server;

    @BeforeClass public static void startServer() throws Exception { server = new StubServer(); }
    @AfterClass public static void stopServer() throws Exception { server.close(); }

    @Test
    public void activationIsRefusedByServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> texts = new ArrayList<>();
        MainActivityTest.collect(activity.getWindow().getDecorView(), texts);
        EditText key = find(activity.getWindow().getDecorView(), EditText.class);
        key.setText("rc1abcd1234");
        assertEquals("RC1-ABCD-1234", key.getText().toString());
        Button activate = findButton(activity.getWindow().getDecorView(), "Activate");
        activate.performClick();
        long end = System.currentTimeMillis() + 20000;
        while (!activate.isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        texts.clear();
        MainActivityTest.collect(activity.getWindow().getDecorView(), texts);
        System.out.println(texts);
        assertTrue(texts.contains("Der Aktivierungscode RC1-ABCD-1234 wurde abgelehnt."));
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { T t = find(g.getChildAt(i), type); if (t != null) return t; }
        }
        return null;
    }

    static Button findButton(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { Button t = findButton(g.getChildAt(i), text); if (t != null) return t; }
        }
        return null;
    }
}
