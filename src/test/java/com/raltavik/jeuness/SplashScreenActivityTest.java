/*
 * Checks where SplashScreenActivity goes next: with a ticket id stored in the "MainActivity"
 * preferences it opens TicketActivity, otherwise MainActivity. Robolectric clears preferences
 * between tests, so the first test sees none.
 */
package com.raltavik.jeuness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private String openedAfterSplash() {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Reads the intent right after setup, without idling. If nothing was started, the chained
        // calls throw NullPointerException and the test fails.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutStoredTicketOpensMain() {
        assertEquals(MainActivity.class.getName(), openedAfterSplash());
    }

    @Test
    public void withStoredTicketOpensTicket() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.return_result_para_ticket_id), "t-1").commit();
        assertEquals(TicketActivity.class.getName(), openedAfterSplash());
    }
}
