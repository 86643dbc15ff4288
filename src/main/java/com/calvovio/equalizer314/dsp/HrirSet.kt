package com.calvovio.equalizer314.dsp

/**
 * A binaural HRIR as four impulse responses: [ll] and [rr] are the
 * same-side paths, [lr] (left source into the right ear) and [rl]
 * (right source into the left ear) are the crossfeed paths, which may
 * be absent.
 */
class HrirSet(
    val ll: FloatArray,
    val lr: FloatArray?,
    val rl: FloatArray?,
    val rr: FloatArray,
    val sampleRate: Int,
    val sourceChannels: Int,
    val sourceRate: Int,
) {
    /**
     * Uses the longest path, truncated, so 1024 samples at 48000 Hz give 21 ms. Long math avoids
     * Int overflow.
     */
    val lengthMs: Int get() = (maxOf(ll.size, rr.size, lr?.size ?: 0,
        rl?.size ?: 0) * 1000L / sampleRate).toInt()
}
