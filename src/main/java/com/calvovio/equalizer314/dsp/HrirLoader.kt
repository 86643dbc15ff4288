/*
 * Turns a WAV byte array into an HrirSet at the engine rate. parseWav walks the RIFF chunks, picks
 * a sample decoder from the format code and bit depth, and returns a Wav whose channel function
 * decodes and caches each channel only when asked. load asks pathChannels which source channels
 * feed the four paths, resamples only those, and hands the result to normalize. normalize divides
 * every path by one common gain. Header and format problems are reported as
 * UnsupportedHrirException.
 */
package com.calvovio.equalizer314.dsp

import com.calvovio.equalizer314.audio.SimpleFFT
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Parses a WAV file into an [HrirSet].
 *
 * Accepted layouts, by channel count (source channels for LL, LR, RL, RR):
 *  - 1:  0, none, none, 0
 *  - 2:  0, none, none, 1
 *  - 4:  0, 1, 2, 3
 *  - 14: 0, 1, 8, 7
 *  - 7:  0, 1, 1, 0
 *
 * Rates other than the engine's are resampled with a windowed sinc,
 * and all paths are scaled together so the peak of the summed per-ear
 * magnitude spectrum between 20 Hz and 20 kHz is 1.
 */
object HrirLoader {

    class UnsupportedHrirException(message: String) : Exception(message)

    /**
     * Caps the decoded length: at 48000 Hz at most 192000 frames are read, and any further data is
     * ignored.
     */
    private const val MAX_SECONDS = 4

    /**
     * Holds the header values and a function that decodes one source channel on request.
     */
    private class Wav(val channelCount: Int, val rate: Int,
                      val channel: (Int) -> FloatArray)

    /** @param bytes raw WAV file @param targetRate engine sample rate */
    fun load(bytes: ByteArray, targetRate: Int): HrirSet {
        val wav = parseWav(bytes)
        val resampled = HashMap<Int, FloatArray>()
        /**
         * Index -1 marks an absent path. The cache means a channel feeding two paths, as in the
         * 7-channel layout, is resampled once, and both paths share that array.
         */
        fun resampledChannel(index: Int): FloatArray? {
            if (index < 0) return null
            return resampled.getOrPut(index) {
                resample(wav.channel(index), wav.rate, targetRate)
            }
        }

        /**
         * No layout maps LL or RR to -1, so the !! on those two paths holds.
         */
        val (idxLl, idxLr, idxRl, idxRr) = pathChannels(wav.channelCount)
        return normalize(
            HrirSet(
                ll = resampledChannel(idxLl)!!, lr = resampledChannel(idxLr),
                rl = resampledChannel(idxRl), rr = resampledChannel(idxRr)!!,
                sampleRate = targetRate,
                sourceChannels = wav.channelCount, sourceRate = wav.rate))
    }

    // Source channel for LL, LR, RL, RR; -1 = path absent
    private fun pathChannels(count: Int): List<Int> = when (count) {
        1 -> listOf(0, -1, -1, 0)
        2 -> listOf(0, -1, -1, 1)
        4 -> listOf(0, 1, 2, 3)
        14 -> listOf(0, 1, 8, 7)
        7 -> listOf(0, 1, 1, 0)
        else -> throw UnsupportedHrirException("$count channels")
    }

    private fun parseWav(b: ByteArray): Wav {
        if (b.size < 12) throw UnsupportedHrirException("not a WAV file")

        fun tag(o: Int): String = String(b, o, 4, Charsets.US_ASCII)
        if (tag(0) != "RIFF" || tag(8) != "WAVE") {
            throw UnsupportedHrirException("not a WAV file")
        }
        val buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)

        var format = -1; var channelCount = 0; var rate = 0; var blockAlign = 0; var bits = 0
        var dataOffset = -1; var dataSize = 0

        var pos = 12L
        while (pos + 8 <= b.size) {
            val o = pos.toInt()
            // The mask reads the chunk size as unsigned 32-bit, so sizes of 2^31 or more do not
            // turn negative.
            val size = buffer.getInt(o + 4).toLong() and 0xFFFFFFFFL
            val body = o + 8
            when (tag(o)) {
                "fmt " -> if (size >= 16) {
                    format = buffer.getShort(body).toInt() and 0xFFFF
                    // These offsets are from the chunk start: channels at body+2, rate at body+4,
                    // block align at body+12 and bits at body+14.
                    channelCount = buffer.getShort(o + 10).toInt() and 0xFFFF
                    rate = buffer.getInt(o + 12)
                    blockAlign = buffer.getShort(o + 20).toInt() and 0xFFFF
                    bits = buffer.getShort(o + 22).toInt() and 0xFFFF
                    // For the extensible format, the first two bytes of the subformat, at body+24,
                    // replace the format code.
                    if (format == 0xFFFE && size >= 26) {  // extensible: true format in subformat
                        format = buffer.getShort(o + 32).toInt() and 0xFFFF
                    }
                }
                "data" -> if (dataOffset < 0) {
                    dataOffset = body
                    // A zero size, or one past the end of the buffer, is read as running to the
                    // end of the file.
                    val len = if (size == 0L || size > b.size - body) {
                        (b.size - body).toLong()
                    } else size
                    dataSize = len.toInt()
                }
            }
            // Chunk bodies are padded to even length: a size of 7 moves pos to body+8.
            pos = body + size + (size and 1)
        }
        if (format < 0 || dataOffset < 0) throw UnsupportedHrirException("no fmt/data chunk")
        if (channelCount <= 0 || rate <= 0 || blockAlign <= 0) {
            throw UnsupportedHrirException("bad header")
        }

        val byteWidth = bits / 8
        // Each channel's sample must fit inside one frame, or decoding would read into the next
        // frame.
        if (blockAlign < channelCount * byteWidth) throw UnsupportedHrirException("bad block size")

        // Integer PCM is scaled to [-1, 1). 8-bit samples are unsigned, centred on 128. For 24-bit
        // samples the top byte is left unmasked, so its sign extends through the Int.
        val decode: (Int) -> Float = when {
            format == 1 && bits == 8 ->
                { o: Int -> ((b[o].toInt() and 0xFF) - 128) / 128f }
            format == 1 && bits == 16 ->
                { o: Int -> buffer.getShort(o).toFloat() / 32768f }
            format == 1 && bits == 24 ->
                { o: Int -> ((b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
                             (b[o + 2].toInt() shl 16)) / 8388608f }
            format == 1 && bits == 32 ->
                { o: Int -> (buffer.getInt(o).toDouble() / 2147483648.0).toFloat() }
            format == 3 && bits == 32 ->
                { o: Int -> buffer.getFloat(o) }
            format == 3 && bits == 64 ->
                { o: Int -> buffer.getDouble(o).toFloat() }
            else -> throw UnsupportedHrirException("format $format, $bits-bit")
        }

        // For example, 96000 data bytes with a block align of 8 give 12000 frames, within the cap.
        val frames = minOf(dataSize / blockAlign, rate * MAX_SECONDS)
        if (frames <= 0) throw UnsupportedHrirException("empty")

        // Rejects unsupported channel counts before any decoding
        pathChannels(channelCount)
        val cache = HashMap<Int, FloatArray>()
        fun channel(ch: Int): FloatArray = cache.getOrPut(ch) {
            // Sample address is data start plus frame times block align plus channel times sample
            // width.
            FloatArray(frames) { f -> decode(dataOffset + f * blockAlign + ch * byteWidth) }
        }
        return Wav(channelCount, rate, ::channel)
    }

    /** Hann-windowed sinc resampler using a linearly interpolated kernel table */
    internal fun resample(x: FloatArray, from: Int, to: Int): FloatArray {
        if (from == to || x.isEmpty()) return x
        val factor = to.toDouble() / from
        val cutoff = 0.95 * min(1.0, factor)
        val zeros = ZERO_CROSSINGS / cutoff
        val kernelSize = (zeros * TABLE_STEPS).toInt() + 2
        val kernel = DoubleArray(kernelSize)
        for (i in 0 until kernelSize) {
            val t = i / TABLE_STEPS.toDouble()
            val u = PI * t
            val sinc = if (u * cutoff == 0.0) 1.0 else sin(u * cutoff) / (u * cutoff)
            // The Hann taper reaches zero at t = zeros. Multiplying by cutoff keeps DC gain near 1
            // when downsampling. The +2 in kernelSize leaves room for index+1.
            kernel[i] = if (t < zeros)
                sinc * cutoff * 0.5 * (1 + cos(u / zeros)) else 0.0
        }
        // For example, 256 samples taken from 44100 to 48000 give ceil(278.6) = 279 outputs.
        val outLen = ceil(x.size * factor).toInt()
        val y = FloatArray(outLen)
        for (n in 0 until outLen) {
            // Output n sits at input position n/factor. Taps are taken within ±zeros of it,
            // clipped to the array.
            val srcPos = n / factor
            val lo = max(0, ceil(srcPos - zeros).toInt())
            val hi = min(x.size - 1, floor(srcPos + zeros).toInt())
            var acc = 0.0
            for (i in lo..hi) {
                val d = abs(srcPos - i) * TABLE_STEPS
                val index = d.toInt()
                // Taps whose distance falls past the table are skipped.
                if (index + 1 < kernelSize) {
                    val frac = d - index
                    val k = kernel[index] + (kernel[index + 1] - kernel[index]) * frac
                    acc += x[i] * k
                }
            }
            y[n] = acc.toFloat()
        }
        return y
    }

    private fun normalize(s: HrirSet): HrirSet {
        val length = listOfNotNull(s.ll, s.lr, s.rl, s.rr).maxOf { it.size }
        // The FFT size is at least 8192 and at least four times the longest path, with the path
        // zero-padded.
        var fftSize = 8192
        while (fftSize < length * 4) fftSize *= 2

        fun spectrum(h: FloatArray?): FloatArray? {
            if (h == null) return null
            val re = FloatArray(fftSize)
            val im = FloatArray(fftSize)
            h.copyInto(re)
            SimpleFFT.fft(re, im)
            val half = fftSize / 2 + 1
            val out = FloatArray(half)
            for (k in 0 until half) out[k] = hypot(re[k].toDouble(), im[k].toDouble()).toFloat()
            return out
        }
        val spLl = spectrum(s.ll)!!
        val spLr = spectrum(s.lr)
        val spRl = spectrum(s.rl)
        val spRr = spectrum(s.rr)!!

        var peak = 0f
        // For 8192 points at 48000 Hz, bins run from 3 (int of 3.41) to 3413, and the top bin is
        // capped at 4096.
        val firstBin = maxOf(1, (20.0 * fftSize / s.sampleRate).toInt())
        val lastBin = minOf(fftSize / 2, (20000.0 * fftSize / s.sampleRate).toInt())
        for (k in firstBin..lastBin) {
            // Each ear sums the magnitudes of its direct and crossfeed paths, not their complex
            // sum: the left ear gets LL plus RL, the right ear RR plus LR.
            val leftEar = spLl[k] + (spRl?.get(k) ?: 0f)
            val rightEar = spRr[k] + (spLr?.get(k) ?: 0f)
            peak = maxOf(peak, leftEar, rightEar)
        }
        // A zero peak would make the scale infinite, so silent input is rejected.
        if (peak <= 0f) throw UnsupportedHrirException("silent")
        val scale = 1f / peak

        fun scaled(h: FloatArray?): FloatArray? {
            if (h == null) return null
            val out = FloatArray(h.size)
            for (i in h.indices) out[i] = h[i] * scale
            return out
        }
        return HrirSet(
            scaled(s.ll)!!, scaled(s.lr), scaled(s.rl), scaled(s.rr)!!,
            s.sampleRate, s.sourceChannels, s.sourceRate)
    }

    /**
     * These constants set the kernel half-width in zero crossings and the table resolution per
     * input sample.
     */
    private const val ZERO_CROSSINGS = 24
    private const val TABLE_STEPS = 512
}
