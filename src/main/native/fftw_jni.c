/*
 * JNI bodies of com.raltavik.common.FFTW on FFTW 3 (Debian's libfftw3).
 * init, destory and overlapFFT have no caller and get no body.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <fftw3.h>

/*
 * Level of each bin from 0 to n/2 of a real FFT over the whole window, in dB of full scale
 * (0 dB for a full-scale sine). Returns a malloc'd array of *bins values, or NULL for an empty window.
 */
static double *levels_db(JNIEnv *env, jshortArray pcm, jsize *bins)
{
    jsize n = (*env)->GetArrayLength(env, pcm);
    *bins = n > 0 ? n / 2 + 1 : 0;
    if (n == 0)
        return NULL;
    double *in = fftw_malloc(sizeof(double) * n);
    fftw_complex *out = fftw_malloc(sizeof(fftw_complex) * *bins);
    fftw_plan plan = fftw_plan_dft_r2c_1d(n, in, out, FFTW_ESTIMATE);
    jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
    for (jsize i = 0; i < n; i++)
        in[i] = samples[i] / 32768.0;
    (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    fftw_execute(plan);
    double *db = malloc(sizeof(double) * *bins);
    for (jsize k = 0; k < *bins; k++)
        db[k] = 20.0 * log10(2.0 * hypot(out[k][0], out[k][1]) / n);
    fftw_destroy_plan(plan);
    fftw_free(in);
    fftw_free(out);
    return db;
}

JNIEXPORT jdoubleArray JNICALL
Java_com_raltavik_common_FFTW_fftShortToDouble(JNIEnv *env, jclass cls, jshortArray input)
{
    jsize bins;
    double *db = levels_db(env, input, &bins);
    jdoubleArray result = (*env)->NewDoubleArray(env, bins);
    if (result != NULL && bins > 0)
        (*env)->SetDoubleArrayRegion(env, result, 0, bins, db);
    free(db);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_raltavik_common_FFTW_convertFreqToFFTIndex(JNIEnv *env, jclass cls,
        jdouble freq, jint fftSize, jdouble samplePerseconds)
{
    return (jint) lround(freq * fftSize / samplePerseconds);
}

JNIEXPORT jdouble JNICALL
Java_com_raltavik_common_FFTW_convertFFTIndexToFreq(JNIEnv *env, jclass cls,
        jint index, jint fftSize, jdouble samplePerseconds)
{
    return index * samplePerseconds / fftSize;
}

/* The strongest bin between the two frequencies whose level is above the threshold, else -1. */
JNIEXPORT jint JNICALL
Java_com_raltavik_common_FFTW_findMaxFreqIndexFromPCMToFFTdb(JNIEnv *env, jclass cls,
        jshortArray pcm, jdouble samplePerSecond, jdouble rangeStartFreq,
        jdouble rangeEndFrequency, jdouble thersholdDb)
{
    jsize bins;
    double *db = levels_db(env, pcm, &bins);
    jsize n = (*env)->GetArrayLength(env, pcm);
    jint best = -1;
    jsize first = (jsize) ceil(rangeStartFreq * n / samplePerSecond);
    jsize last = (jsize) floor(rangeEndFrequency * n / samplePerSecond);
    for (jsize k = first < 0 ? 0 : first; k <= last && k < bins; k++) {
        if (db[k] > thersholdDb && (best < 0 || db[k] > db[best]))
            best = k;
    }
    free(db);
    return best;
}
