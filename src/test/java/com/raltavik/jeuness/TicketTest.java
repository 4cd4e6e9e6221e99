/*
 * Exercises tickets end to end against a TicketServer that runs in-process for the whole class and
 * reads the app's strings.xml, so URLs and field names match the app's. Each test first routes
 * AsyncTasks through Launch's counted pool and installs Play services. detect drives MainActivity
 * from the tone to a finished ticket request, and ticketScreen follows on to TicketActivity. The
 * server keeps each shop's tickets across tests, so ticket numbers grow with each test that takes
 * one.
 */
package com.raltavik.jeuness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ticketserver.TicketServer;

/** Tickets asked for, shown, refreshed and given up, at the ticket server stand-in run in-process. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    private static TicketServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    private final String ticketIdKey = app.getString(R.string.return_result_para_ticket_id);
    private final String fetchTimeKey = app.getString(R.string.PROPERTY_GET_TICKET_DAY);

    @BeforeClass
    public static void startServer() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project's
        // root.
        server = new TicketServer(new File("src/main/res/values/strings.xml"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void phoneWithPlayServices() {
        Launch.trackBackgroundTasks();
        Launch.installPlayServices();
    }

    /** Hears the tone on MainActivity and returns it after the ticket request has ended. */
    private MainActivity detect(double hz) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets registration finish first, so btn_action has its click listener before it is
        // tapped.
        Launch.idle();
        // Set before the tap, so the recording that the tap starts reads the tone.
        Launch.playTone(hz);
        main.findViewById(R.id.btn_action).performClick();
        Launch.idle();
        return main;
    }

    /** Takes a ticket at the shop with k value 24 and opens the ticket screen. */
    private TicketActivity ticketScreen() {
        // 18500 Hz gives k value 24, as ToneDetectionTest checks. follow then starts the
        // TicketActivity that MainActivity asked for, and idle lets its fetch finish.
        Activity ticket = Launch.follow(detect(18500));
        Launch.idle();
        return (TicketActivity) ticket;
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void knownShopsToneTakesATicket() {
        MainActivity main = detect(18500);
        assertFalse(prefs.getString(ticketIdKey, "").isEmpty());
        assertTrue(main.isFinishing());
        assertEquals(TicketActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownShopsToneCannotDetect() {
        MainActivity main = detect(20000);
        assertEquals(app.getString(R.string.cannot_detect), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString(ticketIdKey, ""));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void ticketScreenShowsTheServersValues() {
        TicketActivity screen = ticketScreen();
        String number = text(screen, R.id.get_ticket_num);
        // Asserted only as at least 1, since earlier tests in the class may already have taken
        // tickets at this shop.
        assertTrue(Integer.parseInt(number) >= 1);
        // The server issues times as yyyy-MM-dd HH:mm, so the shown text starts with the year.
        assertTrue(text(screen, R.id.get_ticket_time).startsWith("Issued at 2"));
        // The server reports a shop's first ticket as the one served now, and that ticket is
        // number 1.
        assertEquals("1", text(screen, R.id.current_ticket_num));
        assertEquals("Corner Pharmacy", text(screen, R.id.current_shop_location));
        assertEquals("24 Market Square", text(screen, R.id.current_shop_address));
        assertEquals("Please have your prescription ready.", text(screen, R.id.pnt));
        // A stored fetch time shows that the ticket info request went through.
        assertTrue(prefs.getLong(fetchTimeKey, 0) > 0);
    }

    @Test
    public void ticketScreenWithoutTicketOpensMain() {
        // Built with empty preferences, so no ticket id is stored.
        Activity screen = Robolectric.buildActivity(TicketActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingDuringAFetchDoesNotCrash() {
        detect(18500);
        List<Runnable> fetches = new ArrayList<>();
        // From here on, AsyncTasks are only collected, not run, so the fetch started by
        // TicketActivity is held until the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        TicketActivity screen = Robolectric.buildActivity(TicketActivity.class).setup().pause().stop().destroy().get();
        // Android closes a destroyed activity's windows, its dialogs too.
        WindowManagerGlobal.getInstance().closeAll(screen.getActivityToken(), null, null);
        // Runs the held background work, then delivers its results on the main thread to the
        // destroyed activity. The test passes if nothing throws.
        fetches.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshAsksAgain() {
        TicketActivity screen = ticketScreen();
        // An old fetch time of 1 lets a later, larger one prove that the refresh fetched again.
        prefs.edit().putLong(fetchTimeKey, 1).commit();
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        Launch.idle();
        assertTrue(prefs.getLong(fetchTimeKey, 0) > 1);
    }

    @Test
    public void newTicketAsksToConfirm() {
        TicketActivity screen = ticketScreen();
        String ticketId = prefs.getString(ticketIdKey, "");
        shadowOf(screen).clickMenuItem(R.id.action_main);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps both the ticket and the screen. The positive button below
        // clears the stored id and opens MainActivity.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launch.idle();
        assertFalse(confirm.isShowing());
        assertEquals(ticketId, prefs.getString(ticketIdKey, ""));
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(screen).clickMenuItem(R.id.action_main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertEquals("", prefs.getString(ticketIdKey, ""));
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoOpensTheMakersSite() {
        TicketActivity screen = ticketScreen();
        screen.findViewById(R.id.raltavik_logo).performClick();
        // The logo starts an implicit ACTION_VIEW intent for raltavik_url rather than an activity
        // of the app.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.raltavik_url), view.getData().toString());
    }
}
