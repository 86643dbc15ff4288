/*
 * Feeds HrirLoader WAVs built by testWav and checks which source channel fills each of ll, lr, rl
 * and rr. It also checks normalization, every sample format, resampling to the asked rate, and
 * which files are refused with UnsupportedHrirException.
 */
package com.calvovio.equalizer314.dsp

import com.calvovio.equalizer314.testWav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.math.abs

class HrirLoaderTest {

    /**
     * Index of the largest magnitude; the !! fails on an empty array.
     */
    private fun FloatArray.peakAt() = indices.maxByOrNull { abs(this[it]) }!!

    @Test
    fun stereoFileGivesSameSidePathsPeakNormalized() {
        val set = HrirLoader.load(testWav(2) { f, c ->
            if (c == 0 && f == 0) 0.5 else if (c == 1 && f == 1) 0.25 else 0.0
        }, 48000)
        assertNull(set.lr)
        assertNull(set.rl)
        // All 64 frames are kept at 48 kHz.
        assertEquals(64, set.ll.size)
        // Flat spectra of 0.5 and 0.25: the peak 0.5 is scaled to 1.
        assertEquals(1f, set.ll[0], 1e-3f)
        assertEquals(0.5f, set.rr[1], 1e-3f)
        assertEquals(2, set.sourceChannels)
    }

    @Test
    fun layoutsTakeTheChannelsOfTheTable() {
        // Channel c holds an impulse at frame c, so each path's peak tells its source channel.
        val table = mapOf(1 to listOf(0, -1, -1, 0), 4 to listOf(0, 1, 2, 3),
            7 to listOf(0, 1, 1, 0), 14 to listOf(0, 1, 8, 7))
        for ((channels, expected) in table) {
            val set = HrirLoader.load(testWav(channels) { f, c -> if (f == c) 0.5 else 0.0 }, 48000)
            val got = listOf(set.ll, set.lr, set.rl, set.rr).map { it?.peakAt() ?: -1 }
            assertEquals("$channels channels", expected, got)
        }
    }

    @Test
    fun sampleFormatsDecode() {
        for ((bits, float, extensible) in listOf(Triple(8, false, false), Triple(24, false, false),
                Triple(32, false, false), Triple(32, true, false), Triple(64, true, false),
                Triple(24, false, true), Triple(32, true, true))) {
            val set = HrirLoader.load(testWav(1, bits = bits, float = float, extensible = extensible) { f, _ ->
                when (f) { 0 -> 0.5; 3 -> -0.25; else -> 0.0 }
            }, 48000)
            // The ratio −0.25/0.5 checks decoding whatever gain normalization applied.
            assertEquals("$bits-bit float=$float ext=$extensible", -0.5f, set.ll[3] / set.ll[0], 0.01f)
        }
    }

    @Test
    fun otherRatesAreResampledToTheEngineRate() {
        val set = HrirLoader.load(testWav(2, rate = 44100, frames = 1000) { f, _ ->
            if (f == 100) 0.5 else 0.0
        }, 48000)
        assertEquals(48000, set.sampleRate)
        assertEquals(44100, set.sourceRate)
        // 1000 frames × 48000/44100 ≈ 1088.4, rounded up to 1089; the impulse at 100 moves to
        // about 108.8.
        assertEquals(1089, set.ll.size)
        assertEquals(109.0, set.ll.peakAt().toDouble(), 1.0)
    }

    @Test
    fun unsupportedFilesThrow() {
        val good = testWav(2) { f, _ -> if (f == 0) 0.5 else 0.0 }
        val cases = mapOf(
            "not RIFF" to good.copyOf().also { it[0] = 'X'.code.toByte() },
            "3 channels" to testWav(3) { f, _ -> if (f == 0) 0.5 else 0.0 },
            "12-bit" to good.copyOf().also { it[34] = 12 },
            "silent" to testWav(2) { _, _ -> 0.0 })
        for ((what, bytes) in cases) {
            assertThrows(what, HrirLoader.UnsupportedHrirException::class.java) { HrirLoader.load(bytes, 48000) }
        }
    }
}
