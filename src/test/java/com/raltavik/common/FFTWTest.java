/*
 * Checks the FFTW peak search and conversions on synthetic signals. sine fills one FFT_WINDOW_SIZE
 * window sampled at SAMPLE_RATE, and peak runs the search with TonePeakRecognition's own range and
 * dB threshold, so these tests follow whatever values the app uses.
 */
package com.raltavik.common;

import static com.raltavik.common.TonePeakRecognition.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in Robolectric's sandbox, as the app does, so the native library is loaded there alone. */
@RunWith(RobolectricTestRunner.class)
public class FFTWTest {

    private static short[] sine(double hz, double amplitude) {
        short[] pcm = new short[FFT_WINDOW_SIZE];
        for (int i = 0; i < pcm.length; i++) {
            // 32767 is the largest short, so amplitude 1.0 is full scale and 0.5 is about -6 dB.
            pcm[i] = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
        }
        return pcm;
    }

    private static int peak(short[] pcm) {
        return FFTW.findMaxFreqIndexFromPCMToFFTdb(pcm, SAMPLE_RATE, FINDING_RANGE_MIN, FINDING_RANGE_MAX, THERSHOLD_DB);
    }

    @Test
    public void peakSearchKeepsToItsRangeAndThreshold() {
        assertEquals(1765, peak(sine(19000, 0.5)));
        // Each -1 case fails one condition: too weak for THERSHOLD_DB, outside the finding range,
        // or silence.
        assertEquals(-1, peak(sine(19000, 0.01)));
        assertEquals(-1, peak(sine(1000, 0.5)));
        assertEquals(-1, peak(new short[FFT_WINDOW_SIZE]));
    }

    @Test
    public void levelsAreInDecibelsOfFullScale() {
        // A frequency of exactly 1000 bin widths puts the whole sine in bin 1000, so a full-scale
        // sine reads 0 dB there.
        double[] db = FFTW.fftShortToDouble(sine(1000.0 * SAMPLE_RATE / FFT_WINDOW_SIZE, 1.0));
        assertEquals(2049, db.length);
        assertEquals(0.0, db[1000], 0.01);
    }

    @Test
    public void conversionsAreInverse() {
        // 1765 bins at 19003.05 Hz makes a bin about 10.77 Hz wide, and 19000 Hz rounds to that
        // same bin.
        double freq = FFTW.convertFFTIndexToFreq(1765, FFT_WINDOW_SIZE, SAMPLE_RATE);
        assertEquals(19003.05, freq, 0.01);
        assertEquals(1765, FFTW.convertFreqToFFTIndex(freq, FFT_WINDOW_SIZE, SAMPLE_RATE));
        assertEquals(1765, FFTW.convertFreqToFFTIndex(19000, FFT_WINDOW_SIZE, SAMPLE_RATE));
    }
}
