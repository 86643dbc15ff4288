/*
 * Checks that AnnouncedSessions tracks open sessions by id and calls onChange only when the map
 * actually changes. Ids of 0 or below, empty package names, closing an unknown id, and reopening
 * with the same name all leave it silent.
 */
package com.calvovio.equalizer314.audio

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class AnnouncedSessionsTest {

    private var changes = 0

    init {
        // JUnit makes a new instance for each test, so every test counts from zero.
        AnnouncedSessions.onChange = { changes++ }
    }

    @After
    fun closeAll() {
        AnnouncedSessions.onChange = null
        // AnnouncedSessions is a shared object, so anything opened here would otherwise carry into
        // later tests.
        AnnouncedSessions.snapshot().keys.forEach(AnnouncedSessions::close)
    }

    @Test
    fun openAndCloseAreTrackedAndAnnounced() {
        AnnouncedSessions.open(5, "com.example.player")
        assertEquals(mapOf(5 to "com.example.player"), AnnouncedSessions.snapshot())
        AnnouncedSessions.close(5)
        assertEquals(emptyMap<Int, String>(), AnnouncedSessions.snapshot())
        assertEquals(2, changes)
    }

    @Test
    fun onlyChangesAreAnnounced() {
        AnnouncedSessions.open(0, "a")
        AnnouncedSessions.open(-3, "a")
        AnnouncedSessions.open(6, "")
        AnnouncedSessions.close(99)
        assertEquals(0, changes)
        AnnouncedSessions.open(6, "a")
        AnnouncedSessions.open(6, "a")
        assertEquals(1, changes)
        AnnouncedSessions.open(6, "b")
        assertEquals(2, changes)
        assertEquals(mapOf(6 to "b"), AnnouncedSessions.snapshot())
    }

    @Test
    fun snapshotIsACopy() {
        val before = AnnouncedSessions.snapshot()
        AnnouncedSessions.open(7, "c")
        assertEquals(emptyMap<Int, String>(), before)
    }
}
