/*
 * libeq314hrir: the partitioned HRIR convolver behind com.calvovio.equalizer314.audio.HrirNative.
 *
 * Left out = left in * LL + right in * RL, right out = left in * LR + right in * RR.
 * The first headBlock taps of each path are convolved directly, so no latency arises. The taps
 * after them are uniform partitions of headBlock taps, run overlap-save with FFTs of twice that
 * size: each completed input block gives the tail's output for the block that follows it.
 */
#include <complex.h>
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { LL, LR, RL, RR, PATHS };
static const int SRC[PATHS] = {0, 0, 1, 1};  /* input channel of each path */
static const int DST[PATHS] = {0, 1, 0, 1};  /* output ear of each path */

typedef struct {
    int block, fftSize, parts, maxFrames, pos, fdlPos, failed;
    float *head[PATHS];           /* first block of taps; NULL for an absent path */
    int headLen[PATHS];
    float complex *tail[PATHS];   /* spectra of the later partitions, parts * fftSize */
    float *in[2];                 /* previous and current input block of each channel */
    float complex *fdl[2];        /* spectra of the last `parts` input blocks, newest at fdlPos */
    float *tailOut[2];            /* tail's output for the current block */
    float complex *twiddle, *work;
    float *scratch;               /* maxFrames interleaved stereo frames */
} Conv;

static void *grab(Conv *c, size_t count, size_t size) {
    void *p = calloc(count ? count : 1, size);
    if (!p) c->failed = 1;
    return p;
}

/* In-place radix-2 FFT of fftSize points; the inverse is left unscaled. */
static void fft(const Conv *c, float complex *x, int inverse) {
    int n = c->fftSize;
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) { float complex t = x[i]; x[i] = x[j]; x[j] = t; }
    }
    for (int len = 2; len <= n; len <<= 1) {
        for (int k = 0; k < len / 2; k++) {
            float complex w = c->twiddle[k * (n / len)];
            if (inverse) w = conjf(w);
            for (int a = k; a < n; a += len) {
                float complex t = x[a + len / 2] * w;
                x[a + len / 2] = x[a] - t;
                x[a] += t;
            }
        }
    }
}

static void destroy(Conv *c) {
    for (int p = 0; p < PATHS; p++) { free(c->head[p]); free(c->tail[p]); }
    for (int ch = 0; ch < 2; ch++) { free(c->in[ch]); free(c->fdl[ch]); free(c->tailOut[ch]); }
    free(c->twiddle); free(c->work); free(c->scratch); free(c);
}

/* Called when the current input block is full: runs the tail for the next block. */
static void finishBlock(Conv *c) {
    int b = c->block, n = c->fftSize;
    if (c->parts) {
        c->fdlPos = (c->fdlPos + c->parts - 1) % c->parts;
        for (int ch = 0; ch < 2; ch++) {
            float complex *x = c->fdl[ch] + (size_t)c->fdlPos * n;
            for (int i = 0; i < n; i++) x[i] = c->in[ch][i];
            fft(c, x, 0);
        }
        for (int ear = 0; ear < 2; ear++) {
            memset(c->work, 0, sizeof(float complex) * n);
            for (int p = 0; p < PATHS; p++) {
                if (!c->tail[p] || DST[p] != ear) continue;
                for (int j = 0; j < c->parts; j++) {
                    const float complex *h = c->tail[p] + (size_t)j * n;
                    const float complex *x = c->fdl[SRC[p]] + (size_t)((c->fdlPos + j) % c->parts) * n;
                    for (int i = 0; i < n; i++) c->work[i] += h[i] * x[i];
                }
            }
            fft(c, c->work, 1);
            for (int t = 0; t < b; t++) c->tailOut[ear][t] = crealf(c->work[b + t]) / n;
        }
    }
    for (int ch = 0; ch < 2; ch++) memcpy(c->in[ch], c->in[ch] + b, sizeof(float) * b);
    c->pos = 0;
}

JNIEXPORT jlong JNICALL Java_com_calvovio_equalizer314_audio_HrirNative_create(
        JNIEnv *env, jclass cls, jfloatArray ll, jfloatArray lr, jfloatArray rl, jfloatArray rr,
        jint maxFrames, jint headBlock) {
    jfloatArray paths[PATHS] = {ll, lr, rl, rr};
    if (maxFrames <= 0 || headBlock <= 0 || (headBlock & (headBlock - 1))) return 0;
    Conv *c = calloc(1, sizeof *c);
    if (!c) return 0;
    int b = headBlock, n = 2 * headBlock, longest = 0, lens[PATHS];
    c->block = b; c->fftSize = n; c->maxFrames = maxFrames;
    for (int p = 0; p < PATHS; p++) {
        lens[p] = paths[p] ? (*env)->GetArrayLength(env, paths[p]) : 0;
        if (lens[p] > longest) longest = lens[p];
    }
    c->parts = longest > b ? (longest - 1) / b : 0;
    c->twiddle = grab(c, n / 2, sizeof(float complex));
    c->work = grab(c, n, sizeof(float complex));
    c->scratch = grab(c, 2 * (size_t)maxFrames, sizeof(float));
    for (int ch = 0; ch < 2; ch++) {
        c->in[ch] = grab(c, n, sizeof(float));
        c->fdl[ch] = grab(c, (size_t)c->parts * n, sizeof(float complex));
        c->tailOut[ch] = grab(c, b, sizeof(float));
    }
    if (c->failed) { destroy(c); return 0; }
    for (int k = 0; k < n / 2; k++) c->twiddle[k] = cexp(-2.0 * M_PI * I * k / n);
    for (int p = 0; p < PATHS && !c->failed; p++) {
        if (!paths[p]) continue;
        int len = lens[p];
        float *taps = grab(c, len, sizeof(float));
        c->head[p] = grab(c, b, sizeof(float));
        c->tail[p] = grab(c, (size_t)c->parts * n, sizeof(float complex));
        if (!c->failed) {
            (*env)->GetFloatArrayRegion(env, paths[p], 0, len, taps);
            c->headLen[p] = len < b ? len : b;
            memcpy(c->head[p], taps, sizeof(float) * c->headLen[p]);
            for (int j = 0; j < c->parts; j++) {
                float complex *h = c->tail[p] + (size_t)j * n;
                for (int t = 0; t < b && b * (j + 1) + t < len; t++) h[t] = taps[b * (j + 1) + t];
                fft(c, h, 0);
            }
        }
        free(taps);
    }
    if (c->failed) { destroy(c); return 0; }
    return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL Java_com_calvovio_equalizer314_audio_HrirNative_process(
        JNIEnv *env, jclass cls, jlong handle, jfloatArray buf, jint frames) {
    Conv *c = (Conv *)(intptr_t)handle;
    for (int done = 0; done < frames;) {
        int count = frames - done < c->maxFrames ? frames - done : c->maxFrames;
        (*env)->GetFloatArrayRegion(env, buf, 2 * done, 2 * count, c->scratch);
        if ((*env)->ExceptionCheck(env)) return;
        for (int f = 0; f < count; f++) {
            float *io = c->scratch + 2 * f;
            c->in[0][c->block + c->pos] = io[0];
            c->in[1][c->block + c->pos] = io[1];
            float out[2] = {c->tailOut[0][c->pos], c->tailOut[1][c->pos]};
            for (int p = 0; p < PATHS; p++) {
                if (!c->head[p]) continue;
                const float *h = c->head[p], *x = c->in[SRC[p]] + c->block + c->pos;
                float acc = 0;
                for (int s = 0; s < c->headLen[p]; s++) acc += h[s] * x[-s];
                out[DST[p]] += acc;
            }
            io[0] = out[0];
            io[1] = out[1];
            if (++c->pos == c->block) finishBlock(c);
        }
        (*env)->SetFloatArrayRegion(env, buf, 2 * done, 2 * count, c->scratch);
        done += count;
    }
}

JNIEXPORT void JNICALL Java_com_calvovio_equalizer314_audio_HrirNative_reset(
        JNIEnv *env, jclass cls, jlong handle) {
    Conv *c = (Conv *)(intptr_t)handle;
    int n = c->fftSize;
    for (int ch = 0; ch < 2; ch++) {
        memset(c->in[ch], 0, sizeof(float) * n);
        memset(c->fdl[ch], 0, sizeof(float complex) * c->parts * n);
        memset(c->tailOut[ch], 0, sizeof(float) * c->block);
    }
    c->pos = 0;
    c->fdlPos = 0;
}

JNIEXPORT void JNICALL Java_com_calvovio_equalizer314_audio_HrirNative_destroy(
        JNIEnv *env, jclass cls, jlong handle) {
    destroy((Conv *)(intptr_t)handle);
}
