package com.calvovio.equalizer314.audio

import com.calvovio.equalizer314.dsp.HrirSet

/**
 * Owning Kotlin handle around the native partitioned HRIR convolver.
 */
class HrirConvolver private constructor(private var handle: Long) {

    companion object {
        /** False when the native library failed to load. */
        val available: Boolean get() = HrirNative.loaded

        /** Upper bound for the head block size. */
        private const val MAX_HEAD_BLOCK = 4096

        fun create(set: HrirSet, maxFrames: Int): HrirConvolver? {
            if (!HrirNative.loaded || maxFrames <= 0) return null
            // Largest power of two not above maxFrames clamped to 64..MAX_HEAD_BLOCK.
            val head = Integer.highestOneBit(maxFrames.coerceIn(64, MAX_HEAD_BLOCK))
            val h = HrirNative.create(set.ll, set.lr, set.rl, set.rr, maxFrames, head)
            // A zero handle means native creation failed.
            return if (h != 0L) HrirConvolver(h) else null
        }
    }

    fun process(buf: FloatArray, frames: Int) {
        if (handle != 0L) HrirNative.process(handle, buf, frames)
    }

    fun reset() {
        if (handle != 0L) HrirNative.reset(handle)
    }

    fun release() {
        if (handle != 0L) HrirNative.destroy(handle)
        // Zeroing makes a second release, and any later process or reset call, a no-op.
        handle = 0L
    }
}
