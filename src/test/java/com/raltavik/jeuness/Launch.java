/*
 * Drives the app from SplashScreenActivity onward, one screen at a time, and prints what each
 * shows. Order matters: trackBackgroundTasks must run before any activity is built so that its
 * AsyncTasks go through the counted pool, and installPlayServices and playTone must come before
 * the screens that read them. The loop idles, prints, taps btn_action on MainActivity when a tone
 * is given, and then follows the next started activity until there is none. The other tests reuse
 * these static helpers.
 */
package com.raltavik.jeuness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavik.common.TonePeakRecognition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start: opens the app on Robolectric as a phone would and prints each screen.
 * It does the device's and the user's part only: Play services is installed, a tone of
 * -Dtone=HZ (if given) plays into the microphone, and btn_action is tapped once it is enabled.
 * Run with `mvn -q test -Dtest=Launch [-Dtone=HZ]`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Counts background tasks that have been submitted but have not yet finished. It is raised on
     * the submitting thread, lowered on the pool thread, and read by idle.
     */
    private static final AtomicInteger runningTasks = new AtomicInteger();

    @Test
    public void launch() {
        trackBackgroundTasks();
        installPlayServices();
        // An empty property means no tone is played and btn_action is never tapped.
        String tone = System.getProperty("tone", "");
        if (!tone.isEmpty()) {
            playTone(Double.parseDouble(tone));
        }
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Ends when follow returns null: the last screen started nothing, or it started an intent
        // with no component.
        while (screen != null) {
            idle();
            print(screen);
            if (screen instanceof MainActivity && !tone.isEmpty()) {
                View button = screen.findViewById(R.id.btn_action);
                // A click listener stands for an enabled button, as MainActivityTest.assertEnabled
                // also checks. The screen is printed at once after the tap and again after its
                // background work ends.
                if (button.hasOnClickListeners()) {
                    button.performClick();
                    print(screen);
                    idle();
                    print(screen);
                }
            }
            screen = follow(screen);
        }
    }

    /** Play services counts as installed when its package is. */
    static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    /** Feeds the microphone a sine of the given frequency at half of full scale. */
    static void playTone(final double hz) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads, so the sine keeps its phase from one buffer to the next. A source
            // built by the provider starts at 0.
            long sample = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, sample++) {
                    data[offset + i] = (short) (16384 * Math.sin(2 * Math.PI * hz * sample / TonePeakRecognition.SAMPLE_RATE));
                }
                // Always fills the whole request, so reads never come back short.
                return size;
            }
        });
    }

    /**
     * A cached pool starts a thread whenever none is free, so tasks never wait on each other.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * Runs AsyncTask backgrounds on real threads, counted, so that idle() can wait for them.
     * Robolectric resets this after each test, so each test sets it anew.
     */
    static void trackBackgroundTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is handed to the pool, so idle cannot see zero between
            // submission and start.
            runningTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
    }

    /** Idles the main looper until no background task runs, for 60 s at most. */
    static void idle() {
        long end = System.currentTimeMillis() + 60000;
        do {
            // Runs what the main thread has queued, including results that finished tasks posted.
            shadowOf(Looper.getMainLooper()).idle();
            // A task posts its result before its count drops, so both at rest means done.
            if (runningTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("background tasks still running after 60 s");
    }

    /** Starts the activity that the given one asked for, as Android would; null when it asked for none. */
    static Activity follow(Activity from) {
        // Robolectric removes the intent it returns, so each started activity is followed only
        // once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        // An intent without a component, such as a link to view, is only printed and ends the
        // walk.
        if (next.getComponent() == null) {
            System.out.println("[intent] " + next.getAction() + " " + next.getData());
            return null;
        }
        try {
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Passing the intent lets the new activity read its extras. setup takes the activity
            // through create, start and resume.
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts the toasts already seen across all print calls. Only the latest toast is printed, so
     * several toasts between two prints show as one.
     */
    private static int printedToasts = 0;

    /** Prints the texts that the screen shows, its showing dialog and the latest toast if one came since the last print. */
    static void print(Activity screen) {
        List<String> texts = new ArrayList<>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("[" + screen.getClass().getSimpleName() + "] " + String.join(" | ", texts));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may belong to an earlier screen or may have been dismissed, hence the
        // isShowing check.
        if (dialog != null && dialog.isShowing()) {
            texts.clear();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("[dialog] " + String.join(" | ", texts));
        }
        List<Toast> toasts = shadowOf(screen.getApplication()).getShownToasts();
        if (toasts.size() > printedToasts) {
            printedToasts = toasts.size();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Walks depth-first, in child order. Buttons are TextViews too, so their labels are
        // collected; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
