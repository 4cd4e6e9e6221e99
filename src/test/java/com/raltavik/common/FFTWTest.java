package com.raltavik.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in Robolectric's sandbox, as the app does, so the native library is loaded there alone. */
@RunWith(RobolectricTestRunner.class)
public class FFTWTest {

    private static short[] sine(double hz, double amplitude) {
        short[] pcm = new short[4096];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * hz * i / 44100));
        }
        return pcm;
    }

    private static int peak(short[] pcm) {
        return FFTW.findMaxFreqIndexFromPCMToFFTdb(pcm, 44100, 17000, 22050, -30);
    }

    @Test
    public void peakSearchKeepsToItsRangeAndThreshold() {
        assertEquals(1765, peak(sine(19000, 0.5)));
        assertEquals(-1, peak(sine(19000, 0.01)));
        assertEquals(-1, peak(sine(1000, 0.5)));
        assertEquals(-1, peak(new short[4096]));
    }

    @Test
    public void levelsAreInDecibelsOfFullScale() {
        double[] db = FFTW.fftShortToDouble(sine(44100.0 * 1000 / 4096, 1.0));
        assertEquals(2049, db.length);
        assertEquals(0.0, db[1000], 0.01);
    }

    @Test
    public void conversionsAreInverse() {
        double freq = FFTW.convertFFTIndexToFreq(1765, 4096, 44100);
        assertEquals(19003.05, freq, 0.01);
        assertEquals(1765, FFTW.convertFreqToFFTIndex(freq, 4096, 44100));
        assertEquals(1765, FFTW.convertFreqToFFTIndex(19000, 4096, 44100));
    }
}
