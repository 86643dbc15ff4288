/*
 * Builds a WAV file in memory for tests: a RIFF header, a PCM, float or extensible fmt chunk, and
 * then interleaved little-endian samples.
 */
package com.calvovio.equalizer314

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/** Bytes of a WAV file whose frame f, channel c holds sample(f, c), in -1..1. */
fun testWav(
    channels: Int, rate: Int = 48000, bits: Int = 16, float: Boolean = false,
    extensible: Boolean = false, frames: Int = 64, sample: (Int, Int) -> Double,
): ByteArray {
    val width = bits / 8
    val fmtSize = if (extensible) 40 else 16
    val dataSize = frames * channels * width
    val format = if (float) 3 else 1
    // The 28 fixed bytes are the RIFF tag, its size, "WAVEfmt ", the fmt size, and the "data" tag
    // and size; the RIFF size excludes the first 8 bytes.
    val b = ByteBuffer.allocate(28 + fmtSize + dataSize).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(20 + fmtSize + dataSize).put("WAVEfmt ".toByteArray())
        .putInt(fmtSize).putShort((if (extensible) 0xFFFE else format).toShort())
        .putShort(channels.toShort()).putInt(rate).putInt(rate * channels * width)
        .putShort((channels * width).toShort()).putShort(bits.toShort())
    // Extension: cbSize 22, valid bits, channel mask 0, then the format code as the first bytes of
    // a subformat whose remaining 14 bytes are zero.
    if (extensible) b.putShort(22).putShort(bits.toShort()).putInt(0).putShort(format.toShort()).put(ByteArray(14))
    b.put("data".toByteArray()).putInt(dataSize)
    for (f in 0 until frames) for (c in 0 until channels) {
        val v = sample(f, c)
        when {
            float && bits == 32 -> b.putFloat(v.toFloat())
            float -> b.putDouble(v)
            // 8-bit is unsigned around 128: 0.5 gives round(63.5)+128 = 192.
            bits == 8 -> b.put(((v * 127).roundToInt() + 128).toByte())
            bits == 16 -> b.putShort((v * 32767).roundToInt().toShort())
            // Three little-endian bytes: the low byte, then the upper 16 bits.
            bits == 24 -> (v * 8388607).roundToInt().let { b.put(it.toByte()).putShort((it shr 8).toShort()) }
            else -> b.putInt((v * 2147483647).roundToInt())
        }
    }
    return b.array()
}
