package com.calvovio.equalizer314.audio

import java.util.concurrent.ConcurrentHashMap

/**
 * Audio sessions announced as opened, keyed by session id, with the package that opened them.
 */
object AnnouncedSessions {

    private val sessions = ConcurrentHashMap<Int, String>()

    /** Fired after an open that changed the map, or a close that removed an entry. */
    @Volatile
    var onChange: (() -> Unit)? = null

    /** Ignores non-positive ids, empty packages and repeats of an already known mapping. */
    fun open(sessionId: Int, pkg: String) {
        // Put runs only after both checks pass and returns the old package; an equal one means a
        // repeat, so no callback fires.
        if (sessionId <= 0 || pkg.isEmpty() || sessions.put(sessionId, pkg) == pkg) return
        onChange?.invoke()
    }

    fun close(sessionId: Int) {
        if (sessions.remove(sessionId) != null) onChange?.invoke()
    }

    /**
     * A copy, so callers never see later opens or closes.
     */
    fun snapshot(): Map<Int, String> = HashMap(sessions)
}
