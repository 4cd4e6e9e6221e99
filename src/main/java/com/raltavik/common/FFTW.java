/*
 * Loads the fftw_jni native library once, when the class is initialized, and exposes static native
 * methods for FFT work on 16-bit PCM and for converting between frequencies and FFT indexes. No
 * Java code runs here, so each signature must match a symbol the library exports, or the call
 * fails with UnsatisfiedLinkError.
 */
package com.raltavik.common;

public  class FFTW {

    static {
        // If the library cannot be loaded, class initialization fails and none of the methods
        // below can be called.
        System.loadLibrary("fftw_jni");
    }


    public native static void init();

    public native static void destory();

    public native static void overlapFFT(final short[] input,final int length, final int blockSize);


    /**
     * Convert FFT result to double value array.
     */
    public static native double[] fftShortToDouble(final short[] input);


    /**
     * Covert given FFT frequency to FFT index.
     */
    public static  native int convertFreqToFFTIndex(final double freq,final int fftSize, final  double samplePerseconds);



    public static native  double convertFFTIndexToFreq(
            final int index, final int fftSize, final double samplePerseconds);


    public static native int findMaxFreqIndexFromPCMToFFTdb(
            final short[] pcm,final double samplePerSecond, final double rangeStartFreq,
            final double rangeEndFrequency, final double thersholdDb);

}
