package com.calvovio.equalizer314.audio

/**
 * JNI bridge for the partitioned HRIR convolver. Handles are opaque Long
 * pointers; every native function takes its handle explicitly.
 */
object HrirNative {

    /** Load state of the native library, loaded on first access. */
    val loaded: Boolean by lazy {
        // loadLibrary fails with UnsatisfiedLinkError, which is an Error, so Throwable is caught
        // to report false instead of crashing. Lazy tries the load only once.
        try {
            System.loadLibrary("eq314hrir")
            true
        } catch (t: Throwable) {
            false
        }
    }

    @JvmStatic external fun create(
        ll: FloatArray,
        lr: FloatArray?,
        rl: FloatArray?,
        rr: FloatArray,
        maxFrames: Int,
        headBlock: Int,
    ): Long

    @JvmStatic external fun process(handle: Long, buf: FloatArray, frames: Int)

    @JvmStatic external fun reset(handle: Long)

    @JvmStatic external fun destroy(handle: Long)
}
