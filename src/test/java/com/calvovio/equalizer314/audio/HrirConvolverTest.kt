/*
 * Compares HrirConvolver with a direct double-precision convolution. The same noise stream is fed
 * through it in calls of random size. The four paths are 230 taps of noise, so the blocks fill
 * unevenly across calls.
 */
package com.calvovio.equalizer314.audio

import com.calvovio.equalizer314.dsp.HrirSet
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import java.util.Random

/** Plain JUnit: the native library can load in one class loader only. java.util.Random, since
 *  kotlin.random would read android.os.Build, which needs Robolectric. */
class HrirConvolverTest {

    /**
     * A fixed seed makes both the paths and the chunk sizes repeatable.
     */
    private val random = Random(314)
    private fun noise(n: Int, scale: Float = 1f) = FloatArray(n) { (random.nextFloat() * 2 - 1) * scale }

    // Paths of 230 taps: the 64-tap head block and three FFT partitions.
    private val ll = noise(230, 0.1f)
    private val lr = noise(230, 0.1f)
    private val rl = noise(230, 0.1f)
    private val rr = noise(230, 0.1f)
    /**
     * 1500 interleaved stereo frames.
     */
    private val input = noise(2 * 1500)

    /** The whole stream through [conv] in calls of 1 to 100 frames. */
    private fun run(conv: HrirConvolver): FloatArray {
        val out = input.copyOf()
        var frame = 0
        while (frame < out.size / 2) {
            // Calls of 1 to 100 frames, capped at what remains, split the stream at uneven points.
            val n = minOf(1 + random.nextInt(100), out.size / 2 - frame)
            val chunk = out.copyOfRange(frame * 2, (frame + n) * 2)
            conv.process(chunk, n)
            chunk.copyInto(out, frame * 2)
            frame += n
        }
        return out
    }

    /** Direct convolution: left = L*ll + R*rl, right = L*lr + R*rr. */
    private fun expected(lr: FloatArray?, rl: FloatArray?): FloatArray {
        val out = FloatArray(input.size)
        for (t in 0 until input.size / 2) {
            var left = 0.0
            var right = 0.0
            // Taps are used only back to frame 0, so the first outputs see no input from before
            // the stream began.
            for (s in 0..minOf(t, 229)) {
                val l = input[2 * (t - s)]
                val r = input[2 * (t - s) + 1]
                left += l * ll[s] + r * (rl?.get(s) ?: 0f)
                right += l * (lr?.get(s) ?: 0f) + r * rr[s]
            }
            out[2 * t] = left.toFloat()
            out[2 * t + 1] = right.toFloat()
        }
        return out
    }

    /**
     * The 100 passed to create matches run's largest call.
     */
    private fun create(lr: FloatArray?, rl: FloatArray?) =
        HrirConvolver.create(HrirSet(ll, lr, rl, rr, 48000, 4, 48000), 100)!!

    @Test
    fun streamIsConvolvedWithAllFourPaths() {
        val conv = create(lr, rl)
        assertArrayEquals(expected(lr, rl), run(conv), 1e-4f)
        conv.release()
    }

    @Test
    fun absentCrossfeedPathsAddNothing() {
        val conv = create(null, null)
        assertArrayEquals(expected(null, null), run(conv), 1e-4f)
        conv.release()
    }

    @Test
    fun resetForgetsPastInput() {
        val conv = create(lr, rl)
        run(conv)
        conv.reset()
        // Matching the fresh-stream result shows that nothing of the first pass survives reset.
        assertArrayEquals(expected(lr, rl), run(conv), 1e-4f)
        conv.release()
    }

    @Test
    fun processAfterReleaseLeavesTheBufferAlone() {
        val conv = create(lr, rl)
        conv.release()
        val buf = input.copyOf()
        conv.process(buf, buf.size / 2)
        // Zero tolerance: a released convolver must leave every sample unchanged.
        assertArrayEquals(input, buf, 0f)
    }
}
