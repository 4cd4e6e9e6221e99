/*
 * Tests MainActivity's registration path. Each test prepares Play services and the "MainActivity"
 * preferences, starts the activity, waits with Launch.idle, and then checks the stored
 * registration id, the stored app version and btn_action. The keys come from the app's string
 * resources. Robolectric starts each test with empty preferences and without Play services
 * installed.
 */
package com.raltavik.jeuness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    private final String regIdKey = app.getString(R.string.gcm_PROPERTY_REG_ID);
    private final String versionKey = app.getString(R.string.gcm_PROPERTY_APP_VERSION);

    @Before
    public void trackBackgroundTasks() {
        Launch.trackBackgroundTasks();
    }

    private TextView start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btn_action);
    }

    /** Enabled as MainActivity enables btn_action: a click listener and text colour WHITE_FULL. */
    static void assertEnabled(TextView button) {
        assertTrue(button.hasOnClickListeners());
        assertEquals(button.getContext().getColor(R.color.WHITE_FULL), button.getCurrentTextColor());
    }

    @Test
    public void registersInBackgroundAndStoresTheIdWithTheAppVersion() throws Exception {
        Launch.installPlayServices();
        TextView button = start();
        Launch.idle();
        // register here returns a new, non-empty id on each call.
        assertFalse(prefs.getString(regIdKey, "").isEmpty());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
                prefs.getInt(versionKey, 0));
        assertEnabled(button);
    }

    @Test
    public void storedIdOfThisVersionEnablesAtOnce() {
        Launch.installPlayServices();
        // This test takes 1 as this build's versionCode, and the next test takes 0 as another
        // version's.
        prefs.edit().putString(regIdKey, "stored").putInt(versionKey, 1).commit();
        // Asserted before idle, so the stored id enables the button without any background work.
        // After idle the id is still the stored one, so no new registration ran.
        assertEnabled(start());
        Launch.idle();
        assertEquals("stored", prefs.getString(regIdKey, ""));
    }

    @Test
    public void storedIdOfAnotherVersionRegistersAgain() {
        Launch.installPlayServices();
        prefs.edit().putString(regIdKey, "stored").putInt(versionKey, 0).commit();
        TextView button = start();
        Launch.idle();
        // A new registration yields a different id, since register here adds a random UUID.
        assertFalse("stored".equals(prefs.getString(regIdKey, "")));
        assertEnabled(button);
    }

    @Test
    public void withoutPlayServicesShowsDialogAndNoGcm() {
        // Without installPlayServices, availability reports SERVICE_MISSING, which counts as
        // recoverable, so the error dialog shows.
        TextView button = start();
        Launch.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.no_gcm), ShadowToast.getTextOfLatestToast());
        assertFalse(button.hasOnClickListeners());
    }
}
