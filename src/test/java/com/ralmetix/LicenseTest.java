/*
 * Exercises license activation and the online license check against a StubServer that is started
 * once for the class and closed after it. German is chosen before each test so the screen messages
 * match. activate fills the code field of a fresh activity, presses the activate button and waits
 * until the button is enabled again, which the tests take as the end of the attempt.
 */
package com.ralmetix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The license screen and the bridge's license calls against the stand-in license server. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * Shared by all tests in the class.
     */
    private static StubServer server;

    @BeforeClass public static void startServer() throws Exception { server = new StubServer(); }
    @AfterClass public static void stopServer() throws Exception { server.close(); }

    @Before public void german() { UiLanguage.set(RuntimeEnvironment.getApplication(), "de"); }

    private static MainActivity activate(String code) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every EditText on the screen gets the code. The field is expected to format it, so
        // rc1abcd1234 appears as RC1-ABCD-1234 in the refusal message.
        for (Object view : Screen.views(activity)) if (view instanceof EditText) ((EditText) view).setText(code);
        Button button = Screen.button(activity, "Aktivieren");
        button.performClick();
        Screen.await(button::isEnabled);
        return activity;
    }

    @Test
    public void activationRefusedByTheServerStoresNothing() throws Exception {
        MainActivity activity = activate("rc1abcd1234");
        assertTrue(Screen.texts(activity).contains("Der Aktivierungscode RC1-ABCD-1234 wurde abgelehnt."));
        assertFalse(new LicenseManager(activity).hasStoredLicense());
    }

    @Test
    public void activationWithoutCodeAsksForOne() throws Exception {
        MainActivity activity = activate("");
        assertTrue(Screen.texts(activity).contains("Bitte einen Aktivierungscode eingeben."));
    }

    @Test
    public void checkLicenseNowRefusedClearsTheLicense() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stores a token that does not verify, together with a license id. commit writes
        // synchronously, so the bridge can see it right away.
        context.getSharedPreferences("rc_license", Context.MODE_PRIVATE).edit()
                .putString("token", "RC1.e30.AAAA").putString("license_id", "L-7").commit();
        new MainActivity.AndroidBridge(activity).checkLicenseNow();
        // The server's refusal is reported by license id, and the stored license is cleared.
        Screen.await(() -> Screen.texts(activity).contains("Die Lizenz L-7 ist nicht aktiv."));
        assertFalse(new LicenseManager(activity).hasStoredLicense());
    }
}
