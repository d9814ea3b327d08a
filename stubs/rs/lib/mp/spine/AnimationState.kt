// Stand-in for the spine runtime's animation state: per track the current entry, then the queued ones.
package rs.lib.mp.spine

class AnimationState {
    private val tracks = ArrayList<ArrayList<SpineTrackEntry>>()
    var timeScale = 1f

    /** The blend given to new entries. */
    var defaultMix = 0f

    private fun track(index: Int): ArrayList<SpineTrackEntry> {
        while (tracks.size <= index) tracks.add(ArrayList())
        return tracks[index]
    }

    private fun newEntry(name: String, loop: Boolean) = SpineTrackEntry(name, loop).also { it.mixDuration = defaultMix }

    /** Plays [name] at once, dropping what the track held. */
    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        val entry = newEntry(name, loop)
        track(track).apply { clear(); add(entry) }
        return entry
    }

    /**
     * Queues [name] after the track's last entry. It starts when that entry's time reaches [delay];
     * a delay of 0 or less counts from that entry's end. On an empty track it starts after [delay].
     */
    fun addAnimation(track: Int, name: String, loop: Boolean, delay: Float): SpineTrackEntry {
        val entries = track(track)
        val entry = newEntry(name, loop)
        val last = entries.lastOrNull()
        entry.delay = if (last == null || delay > 0f) delay else maxOf(0f, last.trackDuration + delay)
        entries.add(entry)
        return entry
    }

    fun getCurrent(track: Int): SpineTrackEntry? = tracks.getOrNull(track)?.firstOrNull()

    fun clearTrack(track: Int) {
        tracks.getOrNull(track)?.clear()
    }

    fun clearTracks() {
        tracks.forEach { it.clear() }
    }

    /** Advances every track by [dt] seconds times [timeScale], moving on to queued entries when due. */
    fun update(dt: Float) {
        val d = dt * timeScale
        for (entries in tracks.toList()) {
            val current = entries.firstOrNull() ?: continue
            if (current.delay > 0f) {
                current.delay -= d * current.timeScale
                if (current.delay > 0f) continue
            }
            current.advance(d)
            val next = entries.getOrNull(1) ?: continue
            if (entries.firstOrNull() === current && current.trackTime >= next.delay) {
                entries.removeAt(0)
                next.delay = 0f
            }
        }
    }
}
