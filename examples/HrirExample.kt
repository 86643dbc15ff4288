/*
 * Decodes an HRIR WAV for a 48 kHz engine and prints its source layout. It then builds a convolver
 * and sends a unit impulse through each input channel in turn, printing the peak and energy each
 * ear receives. It exits with 2 when no file is named, and with 1 when the file is refused or the
 * convolver can't be created.
 */
import com.calvovio.equalizer314.audio.HrirConvolver
import com.calvovio.equalizer314.dsp.HrirLoader
import java.io.File
import kotlin.math.abs
import kotlin.system.exitProcess

/** Loads the HRIR WAV named on the command line and sends an impulse through each side. */
fun main(args: Array<String>) {
    val file = args.firstOrNull()?.takeIf { it.isNotBlank() }
        ?: run { println("usage: HrirExample FILE.wav"); exitProcess(2) }
    val set = try {
        HrirLoader.load(File(file).readBytes(), 48000)
    } catch (e: HrirLoader.UnsupportedHrirException) {
        println("refused: ${e.message}"); exitProcess(1)
    }
    println("${set.sourceChannels} channels, ${set.sourceRate} Hz, ${set.lengthMs} ms")
    val conv = HrirConvolver.create(set, 256)
        ?: run { println("native library eq314hrir not loaded"); exitProcess(1) }
    // Covers the path's taps plus 256 frames; with 64 taps, frames is 320, processed as one chunk
    // of 256 frames and one of 64.
    val frames = set.ll.size + 256
    for ((side, channel) in listOf("left" to 0, "right" to 1)) {
        // Clears what the previous side left, so its tail can't leak into this side's figures.
        conv.reset()
        val buf = FloatArray(frames * 2)
        buf[channel] = 1f
        for (start in 0 until frames step 256) {
            val chunk = buf.copyOfRange(start * 2, minOf(frames, start + 256) * 2)
            conv.process(chunk, chunk.size / 2)
            chunk.copyInto(buf, start * 2)
        }
        for ((ear, e) in listOf("left" to 0, "right" to 1)) {
            val x = (e until buf.size step 2).map { buf[it] }
            println("impulse $side -> $ear ear: peak %.4f, energy %.4f"
                .format(x.maxOf { abs(it) }, x.sumOf { it.toDouble() * it }))
        }
    }
    conv.release()
}
