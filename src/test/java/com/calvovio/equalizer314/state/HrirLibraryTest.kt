/*
 * Runs HrirLibrary under Robolectric against the app's real filesDir and "eq_preferences". Picked
 * documents come from content URIs backed by shadowed input streams. The tests cover storing a
 * file with its info line, cleaning names, the 32 MB limit, case-insensitive listing, decoding at
 * a chosen rate, and deleting. Deleting must clear the Virtual Surround pick only when it names
 * the file being deleted.
 */
package com.calvovio.equalizer314.state

import android.content.Context
import android.net.Uri
import com.calvovio.equalizer314.dsp.HrirLoader
import com.calvovio.equalizer314.testWav
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class HrirLibraryTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("eq_preferences", Context.MODE_PRIVATE)
    /**
     * 64 stereo frames with an impulse on channel c at frame c.
     */
    private val wav = testWav(2) { f, c -> if (f == c) 0.5 else 0.0 }

    /**
     * The segment is percent-encoded, so slashes and reserved characters reach the name handling
     * decoded.
     */
    private fun pick(segment: String, stream: InputStream = wav.inputStream()): Uri =
        Uri.parse("content://picker/docs/$segment").also {
            shadowOf(context.contentResolver).registerInputStream(it, stream)
        }

    @Test
    fun importStoresTheFileAndItsInfo() {
        val file = File(context.cacheDir, "picked.wav").apply { writeBytes(wav) }
        val name = HrirLibrary.import_(context, Uri.fromFile(file))
        assertEquals("picked.wav", name)
        assertArrayEquals(wav, File(context.filesDir, "hrir/picked.wav").readBytes())
        // 64 frames at 48 kHz is about 1.33 ms, shown as "1 ms".
        assertEquals("2 ch · 48 kHz · 1 ms", prefs.getString("hrir_info_picked.wav", null))
    }

    @Test
    fun importCleansNames() {
        // "dir/sub:a<b>.wav" keeps what follows the last slash, and ':', '<' and '>' become '_'.
        assertEquals("sub_a_b_.wav", HrirLibrary.import_(context, pick("dir%2Fsub%3Aa%3Cb%3E.wav")))
        // Blank and ".." names fall back to "hrir.wav"; both imports produce that one name, so
        // names lists it once.
        assertEquals("hrir.wav", HrirLibrary.import_(context, pick("%20")))
        assertEquals("hrir.wav", HrirLibrary.import_(context, pick("..")))
        assertEquals(listOf("hrir.wav", "sub_a_b_.wav"), HrirLibrary.names(context))
    }

    @Test
    fun importRefusesBadAndOversizedFiles() {
        assertThrows(HrirLoader.UnsupportedHrirException::class.java) {
            HrirLibrary.import_(context, pick("bad.wav", ByteArray(100).inputStream()))
        }
        // Never ends: each read claims to fill the full length asked, so only the size limit can
        // stop the import.
        val endless = object : InputStream() {
            override fun read() = 0
            override fun read(b: ByteArray, off: Int, len: Int) = len
        }
        val e = assertThrows(HrirLoader.UnsupportedHrirException::class.java) {
            HrirLibrary.import_(context, pick("big.wav", endless))
        }
        assertEquals("larger than 32 MB", e.message)
        // Neither refused import leaves a stored file.
        assertEquals(emptyList<String>(), HrirLibrary.names(context))
    }

    @Test
    fun namesSortCaseInsensitivelyAndExistsAnswers() {
        for (n in listOf("b.wav", "C.wav", "a.wav")) HrirLibrary.import_(context, pick(n))
        // Sorting ignores case: "C.wav" comes after "b.wav".
        assertEquals(listOf("a.wav", "b.wav", "C.wav"), HrirLibrary.names(context))
        assertTrue(HrirLibrary.exists(context, "C.wav"))
        assertFalse(HrirLibrary.exists(context, "d.wav"))
        assertFalse(HrirLibrary.exists(context, null))
    }

    @Test
    fun loadDecodesAtTheRateAsked() {
        val name = HrirLibrary.import_(context, pick("h.wav"))
        val set = HrirLibrary.load(context, name, 96000)
        assertEquals(96000, set.sampleRate)
        // 64 frames at 48 kHz become 128 at 96 kHz.
        assertEquals(128, set.ll.size)
    }

    @Test
    fun deleteRemovesFileAndInfoAndClearsOnlyItsOwnPick() {
        val picked = HrirLibrary.import_(context, pick("picked.wav"))
        val other = HrirLibrary.import_(context, pick("other.wav"))
        val manager = EqPreferencesManager(context)
        manager.saveVirtualSurroundHrir(picked)
        HrirLibrary.delete(context, other)
        // Deleting another file leaves the pick in place.
        assertEquals(picked, manager.virtualSurroundHrir)
        assertFalse(HrirLibrary.exists(context, other))
        assertNull(prefs.getString("hrir_info_$other", null))
        HrirLibrary.delete(context, picked)
        assertNull(manager.virtualSurroundHrir)
        assertEquals(emptyList<String>(), HrirLibrary.names(context))
    }
}
