/*
 * Tests MainActivity's tone detection with sources set on Robolectric's AudioRecord. Before each
 * test the activity is started with Play services and idled, so registration is done and
 * btn_action is enabled.
 */
package com.raltavik.jeuness;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.raltavik.common.TonePeakRecognition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ToneDetectionTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private TextView action;
    private TextView button;

    @Before
    public void readyToDetect() {
        Launch.trackBackgroundTasks();
        Launch.installPlayServices();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Launch.idle();
        action = main.findViewById(R.id.current_action);
        button = main.findViewById(R.id.btn_action);
    }

    @Test
    public void toneGivesItsKValue() throws Exception {
        Launch.playTone(18500);
        // findPeak, called straight on the test thread, reads the same tone source and gives the k
        // value without involving the activity.
        assertEquals(24, new TonePeakRecognition().findPeak(2, 10));
        button.performClick();
        // Checked before idle, since the texts change as soon as the tap is handled.
        assertEquals(app.getString(R.string.detecting), action.getText().toString());
        assertEquals(app.getString(R.string.stop_action), button.getText().toString());
        Launch.idle();
        assertEquals(app.getString(R.string.wait_action), action.getText().toString());
        // No ticket server runs here: the request fails and the button is given back.
        assertEquals(app.getString(R.string.cannot_detect), ShadowToast.getTextOfLatestToast());
        MainActivityTest.assertEnabled(button);
    }

    @Test
    public void silenceCannotDetect() {
        // A frequency of 0 makes every sample sin(0), so the microphone hears silence.
        Launch.playTone(0);
        button.performClick();
        Launch.idle();
        assertEquals(app.getString(R.string.cannot_detect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondTapStops() throws Exception {
        final CountDownLatch listening = new CountDownLatch(1);
        final CountDownLatch tapped = new CountDownLatch(1);
        // The first read blocks until the second tap, holding the background work mid-recording so
        // that the tap lands while detection runs.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                listening.countDown();
                try {
                    tapped.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return size;
            }
        });
        button.performClick();
        // Waits until the background is reading before tapping again, so the stop is not handled
        // before recording starts.
        listening.await(10, TimeUnit.SECONDS);
        button.performClick();
        // Releases the blocked read only after the second tap, so the read returns into a
        // detection that has been stopped.
        tapped.countDown();
        Launch.idle();
        assertEquals(app.getString(R.string.stoped), action.getText().toString());
        assertEquals(app.getString(R.string.start_action), button.getText().toString());
    }
}
