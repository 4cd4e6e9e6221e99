/*
 * Listens on the microphone for a dominant tone between 17 kHz and 22.05 kHz and turns it into a
 * small positive integer. findPeak reads 4096-sample windows and asks the native FFTW code for the
 * loudest bin above -30 dB. It maps that bin's frequency to a value through toneToKvalue and
 * counts hits per bin. When enough hits, enough audio or too much wall time has gone by, it
 * returns the value of the bin with the most hits. requestCancel, called from another thread, sets
 * a shared flag that the read loop polls, and the call then returns -2.
 */
package com.raltavik.common;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.concurrent.atomic.AtomicBoolean;

public class TonePeakRecognition {

    public static final int FFT_WINDOW_SIZE = 4096; //samples.
    public static final int SAMPLE_RATE = 44100;
    /**
     * FFT peak above -30dB should be an active frequency
     */
    public static final float THERSHOLD_DB = -30;
    public static final int FINDING_RANGE_MIN = 17000;   /* Hz */
    public static final int FINDING_RANGE_MAX = 22050;   /* Hz */
    /**
     * FFT starts at 18kHz.
     * each value is pointing 21.5Hz section.
     * first value(including 0 index) is 18,000.0 to 18,021.5 Hz
     */
    public static final int BLOCK_START_FREQ = 18000; /*Hz*/
    public static final float BLOCK_SIZE = 21.5f;/*Hz*/





    /**
     * Atomic, so a cancel set from another thread is seen by the running loop. findPeak clears it
     * on entry, so a cancel requested before a run starts has no effect.
     */
    public final AtomicBoolean isCancelingCurrentOperation = new AtomicBoolean(false);





    /**
     * Returns a value above zero for the bin with the most hits, -1 when no window produced one
     * and -2 when cancelled. Exceptions are rethrown after the microphone is released.
     * Synchronized, so concurrent calls run one at a time, while requestCancel is not and can
     * reach a running call.
     */
    public synchronized int findPeak(final float minSampledSecond, final float timeOutSecond) throws Exception {

        this.isCancelingCurrentOperation.set(false);
        //AudioRecrd instance
        final int bufferSize = Math.max(
                AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                FFT_WINDOW_SIZE);
        final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        final short[] audioRecordBuffer = new short [FFT_WINDOW_SIZE];
        // Hit counts indexed by the bin number the native search returns, not by k value.
        final int[] kHitCount = new int[FFT_WINDOW_SIZE];
        final long startTime = System.currentTimeMillis();
        
        
        try {
        	recorder.startRecording();
            boolean isRequiredTimeOut = false;
            int currentProcessedSamples = 0;
            int totalSamplesCount = 0;
            while (isRequiredTimeOut == false
                    && this.isCancelingCurrentOperation.get() == false) {
                // The count is in 16-bit samples. A negative value is an error code and
                // is not counted.
                final int readSamples = recorder.read(audioRecordBuffer, 0, audioRecordBuffer.length);
                if (readSamples > 0) {
                    final int maxFreqIndex = FFTW.findMaxFreqIndexFromPCMToFFTdb(audioRecordBuffer,
                            SAMPLE_RATE, FINDING_RANGE_MIN, FINDING_RANGE_MAX, THERSHOLD_DB);

                    if (maxFreqIndex >= 0) {
                        final double detectedToneFreq = FFTW.convertFFTIndexToFreq(
                                maxFreqIndex, FFT_WINDOW_SIZE, SAMPLE_RATE);
                        final int detectedKValue = toneToKvalue(detectedToneFreq);
                        if (detectedKValue > 0) {
                            kHitCount[maxFreqIndex] ++;
                            // Each hit credits a full window. With minSampledSecond 2 the
                            // 88200-sample goal needs 22 hits, since 21 × 4096 is 86016 and 22 ×
                            // 4096 is 90112.
                            currentProcessedSamples += audioRecordBuffer.length;
                        }
                    }
                    totalSamplesCount += readSamples;

                    //check required time.
                    isRequiredTimeOut |= (currentProcessedSamples >= SAMPLE_RATE * minSampledSecond);
                    // Counts all audio read, hit or not, so with timeOutSecond 10 the loop ends
                    // after 441000 samples.
                    isRequiredTimeOut |= (totalSamplesCount >= SAMPLE_RATE * timeOutSecond);


                }
                final long finishTime = System.currentTimeMillis();
                // Wall-clock guard at twice the timeout, 20000 ms for 10 s. It also ends the loop
                // when reads keep failing and no samples are counted.
                isRequiredTimeOut |= (finishTime - startTime > (2 * timeOutSecond * 1000));

            }
        } catch (Throwable e) {
        	// Releases the microphone before rethrowing, so a failed run does not keep the
        	// recorder open. An uninitialized recorder cannot be stopped, only released.
        	if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
        		recorder.stop();
        	}
            recorder.release();
            throw e;
        }
        // The flag is read again here, so a cancel that lands after the loop has ended still gives
        // -2.
        if (this.isCancelingCurrentOperation.get() == false) {
            //能正常關閉回圈，表示存在最大值足夠。
        	recorder.stop();
            recorder.release();

            int maxValue = 0;
            int maxValueIndex = -1;
            // Strict > keeps the lowest bin on ties. When no window counted a hit, every entry is
            // zero and the index stays -1.
            for (int i = 0; i < kHitCount.length; i ++) {
                if (kHitCount[i] > maxValue) {
                    maxValue = kHitCount[i];
                    maxValueIndex = i;
                }
            }
            if (maxValueIndex < 0) {
                return -1;
            }
            final double mostDetectedToneFreq = FFTW.convertFFTIndexToFreq(
                    maxValueIndex, FFT_WINDOW_SIZE, SAMPLE_RATE);
            // Positive, because a bin is only counted when its value came out above zero.
            return toneToKvalue(mostDetectedToneFreq);
        } else {
            recorder.stop();
            recorder.release();
            return -2;
        }

    }

    /**
     * Only sets the flag; the running findPeak notices it at its next loop check, after the
     * current read returns.
     */
    public void requestCancel() {
        this.isCancelingCurrentOperation.set(true);
    }


    private static int toneToKvalue( final double tone ){
        // Rounds the offset from 18000 Hz in 21.5 Hz steps and adds one. 18000 Hz gives 1, 18021.5
        // Hz gives 2, and 17000 Hz gives round(-46.51) + 1 = -46. Tones down to 17989.25 Hz still
        // give 1, because Math.round(-0.5) is 0.
        return (int)( Math.round((tone - BLOCK_START_FREQ)/BLOCK_SIZE) + 1 );
    }


}
