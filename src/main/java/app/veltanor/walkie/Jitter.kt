package app.veltanor.walkie

import java.util.TreeMap

/** Reorders numbered frames into a steady stream. */
class Jitter(
    private val ahead: Int,
    private val most: Int = 100
) {
    /**
     * Kept sorted by frame number, so firstKey is always the oldest frame held.
     */
    private val waiting = TreeMap<Int, ShortArray>()
    private var next: Int? = null
    private var ended = false

    @Synchronized
    fun put(number: Int, pcm: ShortArray) {
        val look = next
        // Anything below what was already handed out is too old to matter.
        if (look != null && number < look) return
        // New audio clears the end mark.
        ended = false
        waiting[number] = pcm
        // Drop the oldest frames when too many wait, and start counting afresh.
        while (waiting.size > most) {
            waiting.remove(waiting.firstKey())
            next = null 
        }
    }

    /** Whoever sent this has fallen silent. */
    @Synchronized
    fun end() {
        ended = true
    }

    @Synchronized
    fun take(): ShortArray? {
        if (waiting.isEmpty()) {
            // Once a finished sender is drained, the next stream is buffered afresh before play.
            if (ended) next = null
            return null
        }
        if (next == null) {
            // Holds back until `ahead` frames wait, unless the sender has ended and what is left
            // should drain.
            if (waiting.size < ahead && !ended) return null
            next = waiting.firstKey()
        }
        val want = next!!
        val found = waiting.remove(want)
        next = want + 1
        if (found != null) return found
        // A missing frame plays as silence; a wide gap jumps ahead to the next frame held.
        if (waiting.firstKey() - want > 10) next = waiting.firstKey()
        // 320 samples matches one mic frame.
        return ShortArray(Voice.SAMPLES)
    }

    @get:Synchronized
    val size: Int
        get() = waiting.size
}
