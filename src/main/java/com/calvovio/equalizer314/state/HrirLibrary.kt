package com.calvovio.equalizer314.state

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.calvovio.equalizer314.dsp.HrirLoader
import com.calvovio.equalizer314.dsp.HrirSet
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale

/** User-dropped HRIR files (the Virtual Surround impulse sets). Imported WAVs are
 *  validated/decoded once up front, then stored byte-for-byte in internal files/hrir/<name>
 *  so they can be listed, picked and deleted later. */
object HrirLibrary {

    private const val MAX_BYTES = 32L * 1024 * 1024 // reject oversized picks up front

    /**
     * Created on every call so listing and writing work before the first import.
     */
    private fun dir(context: Context): File =
        File(context.filesDir, "hrir").apply { mkdirs() }

    /** Stored file names, sorted case-insensitively. */
    fun names(context: Context): List<String> =
        dir(context).listFiles()
            ?.filter { it.isFile }
            ?.map { it.name }
            ?.sortedBy { it.lowercase(Locale.ROOT) }
            ?: emptyList()

    /** True when `name` is one of the imported files. */
    fun exists(context: Context, name: String?): Boolean =
        name != null && File(dir(context), name).isFile

    /** Decodes a stored HRIR file for a session at [sampleRate]. */
    @Throws(HrirLoader.UnsupportedHrirException::class, IOException::class)
    fun load(context: Context, name: String, sampleRate: Int): HrirSet =
        HrirLoader.load(File(dir(context), name).readBytes(), sampleRate)

    /** Copies a user-picked WAV into storage. Validates that it parses before storing it.
     *  Returns the stored file name. */
    @Throws(HrirLoader.UnsupportedHrirException::class, IOException::class)
    fun import_(context: Context, uri: Uri): String {
        val cr = context.contentResolver
        var name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment ?: "hrir.wav"
        // Keeps only the last path segment and swaps reserved characters for underscores, so the
        // name stays a single file inside the hrir directory.
        name = name.substringAfterLast('/').replace(Regex("""[\\:*?"<>|]"""), "_")
        // A blank, "." or ".." name would point at the directory itself or its parent.
        if (name.isBlank() || name == "." || name == "..") name = "hrir.wav"
        val bytes = cr.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            var n: Int
            while (input.read(buf).also { n = it } >= 0) {
                out.write(buf, 0, n)
                // Checked after every chunk so an oversized stream stops being read early; memory
                // peaks at about 32 MB plus one 64 KB buffer.
                if (out.size() > MAX_BYTES) throw HrirLoader.UnsupportedHrirException("larger than 32 MB")
            }
            out.toByteArray()
        } ?: throw IOException("can't open file")
        // Validates the file before storing it; throws if the loader can't parse it.
        val parsed = HrirLoader.load(bytes, 48000)
        // Written only after parsing succeeds; an existing file with the same name is overwritten.
        File(dir(context), name).writeBytes(bytes)
        EqPreferencesManager(context).saveHrirInfo(name, describe(parsed))
        return name
    }

    /** Removes a stored file and its info; clears the Virtual Surround pick if it was this file. */
    fun delete(context: Context, name: String) {
        File(dir(context), name).delete()
        val prefs = EqPreferencesManager(context)
        prefs.saveHrirInfo(name, null)
        // Clears the pick so it never names a deleted file.
        if (prefs.virtualSurroundHrir == name) prefs.saveVirtualSurroundHrir(null)
    }

    private fun describe(set: HrirSet): String {
        val khz = set.sourceRate / 1000.0
        // Whole rates print without decimals: 48000 gives "48", 44100 gives "44.1".
        val khzText = if (khz % 1.0 == 0.0) "${khz.toInt()}" else String.format(Locale.ROOT, "%.1f", khz)
        return "${set.sourceChannels} ch · $khzText kHz · ${set.lengthMs} ms"
    }
}
