/*
 * Reads and writes the Virtual Surround pick and the per-file info lines in the private
 * "eq_preferences" store, using asynchronous apply writes.
 */
package com.calvovio.equalizer314.state

import android.content.Context

/** The app's saved settings, in its SharedPreferences; here the Virtual Surround entries. */
class EqPreferencesManager(context: Context) {

    private val prefs = context.getSharedPreferences("eq_preferences", Context.MODE_PRIVATE)

    /** The stored HRIR file picked for Virtual Surround, or null. */
    val virtualSurroundHrir: String? get() = prefs.getString(KEY_VIRTUAL_SURROUND_HRIR, null)

    /** A null name clears the pick. */
    fun saveVirtualSurroundHrir(name: String?) {
        prefs.edit().putString(KEY_VIRTUAL_SURROUND_HRIR, name).apply()
    }

    /** Saves the info line shown for a stored HRIR file; null removes it. */
    fun saveHrirInfo(name: String, info: String?) {
        // Each file gets its own key, such as "hrir_info_picked.wav"; putString with null removes
        // the entry.
        prefs.edit().putString(KEY_HRIR_INFO + name, info).apply()
    }

    companion object {
        private const val KEY_VIRTUAL_SURROUND_HRIR = "virtual_surround_hrir"
        private const val KEY_HRIR_INFO = "hrir_info_"
    }
}
