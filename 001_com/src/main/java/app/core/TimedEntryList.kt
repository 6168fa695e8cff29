/*
 * Keeps a list of TimedEntry objects ordered by start time and answers time queries against it.
 * insert places each entry by its start time, and getCues, getSeekTime, getNearestTime and
 * discardBefore all assume that order. findIndexAfter is the shared scan that locates the first
 * entry starting after a time. The same entries list can instead hold alternating name and value
 * strings: addField, removeField and toHeaders treat it as flat pairs, and they cast every element
 * to String.
 */
package app.core

import collections.CollectionsUtil
import collections.CueGroup
import collections.CueHolder
import collections.EmptyCues
import http.Headers
import mediautils.Assertions
import timing.TimedEntry

// Marks a time that is not set
private const val TIME_UNSET = -9223372036854775807L

class TimedEntryList(kind: Int) : SeekMap {
    /**
     * Kind 1 gives an initial capacity of 20; any other kind uses the default capacity.
     */
    val entries: ArrayList<Any> = when (kind) {
        1 -> ArrayList(20)
        else -> ArrayList()
    }

    override fun clear() {
        entries.clear()
    }

    /**
     * The index equals the number of entries that started at or before timeUs. Zero means none has
     * started. Example: with entries 0–5 and 10–unset, timeUs 7 gives index 1, and the first entry
     * has ended (7 >= 5), so the empty group is returned.
     */
    override fun getCues(timeUs: Long): CueGroup {
        val index = findIndexAfter(timeUs)
        if (index == 0) {
            // Loads CueGroup before the shared empty group is returned
            val emptyHolder: CueHolder = CueGroup.EMPTY_HOLDER
            return EmptyCues.EMPTY
        }

        val entry = entries[index - 1] as TimedEntry
        val cues = entry.cues
        val endTimeUs = entry.endTimeUs

        if (endTimeUs != TIME_UNSET && timeUs >= endTimeUs) {
            val emptyHolder: CueHolder = CueGroup.EMPTY_HOLDER
            return EmptyCues.EMPTY
        } else {
            return cues
        }
    }

    /**
     * Linear scan that returns the first index whose start is after timeUs, or size when every
     * entry has started.
     */
    fun findIndexAfter(timeUs: Long): Int {
        for (i in entries.indices) {
            if (timeUs < (entries[i] as TimedEntry).startTimeUs) {
                return i
            }
        }

        return entries.size
    }

    /**
     * Removes every entry whose start is at or before timeUs, including one that may still be
     * active.
     */
    override fun discardBefore(timeUs: Long) {
        val index = findIndexAfter(timeUs)
        if (index > 0) {
            entries.subList(0, index).clear()
        }
    }

    fun addField(name: String, value: String) {
        entries.add(name)
        entries.add(value.trim())
    }

    /**
     * Example with entries 0–5 and 10–unset: timeUs 7 returns 5, because the earlier entry ended
     * at or before 7. timeUs 3 returns 0, and timeUs 10 returns 10 exactly.
     */
    override fun getSeekTime(timeUs: Long): Long {
        if (entries.isEmpty() || timeUs < (entries[0] as TimedEntry).startTimeUs) {
            return TIME_UNSET
        }

        for (i in 1 until entries.size) {
            val entryStartTimeUs = (entries[i] as TimedEntry).startTimeUs
            if (timeUs == entryStartTimeUs) {
                return entryStartTimeUs
            }

            if (timeUs < entryStartTimeUs) {
                val previousEntry = (entries[i - 1] as TimedEntry)
                val previousEntryEndTimeUs = previousEntry.endTimeUs
                return if (previousEntryEndTimeUs != TIME_UNSET && previousEntryEndTimeUs <= timeUs) {
                    // If the entry has an explicit end time and it's at or before the requested time,
                    // snap to the end of this entry... except if this entry also starts at the
                    // requested time.
                    previousEntryEndTimeUs
                } else {
                    previousEntry.startTimeUs
                }
            }
        }

        val lastEntry = CollectionsUtil.getLast(entries) as TimedEntry
        val lastEntryEndTimeUs: Long = lastEntry.endTimeUs
        return if (lastEntryEndTimeUs != TIME_UNSET && timeUs >= lastEntryEndTimeUs) {
            lastEntryEndTimeUs
        } else {
            lastEntry.startTimeUs
        }
    }

    fun toHeaders(): Headers {
        val list = entries.map { it as String }
        return Headers(list.toTypedArray())
    }

    /**
     * Steps over name slots two at a time and removes a matching name with its value. Stepping
     * back by 2 then forward by 2 re-checks the same index, which now holds the next pair.
     */
    fun removeField(name: String) {
        var i = 0
        while (i < entries.size) {
            if (name.ѵт(entries[i] as String)) {
                entries.removeAt(i)
                entries.removeAt(i)
                i -= 2
            }

            i += 2
        }
    }

    /**
     * Gives the next time after timeUs at which the cues change, or Long.MIN_VALUE when none
     * follows. Example with 0–5 and 10–unset: timeUs 3 returns 5, and timeUs 7 returns 10.
     */
    override fun getNearestTime(timeUs: Long): Long {
        if (entries.isEmpty()) {
            return Long.MIN_VALUE
        }

        if (timeUs < (entries[0] as TimedEntry).startTimeUs) {
            return (entries[0] as TimedEntry).startTimeUs
        }

        for (i in 1 until entries.size) {
            val entry = entries[i] as TimedEntry

            if (timeUs < entry.startTimeUs) {
                val previousEntryEndTimeUs = (entries[i - 1] as TimedEntry).endTimeUs
                val entryStartTimeUs = entry.startTimeUs

                return if (previousEntryEndTimeUs == TIME_UNSET || previousEntryEndTimeUs <= timeUs || previousEntryEndTimeUs >= entryStartTimeUs) {
                    entryStartTimeUs
                } else {
                    previousEntryEndTimeUs
                }
            }
        }

        val lastEntry = CollectionsUtil.getLast(entries) as TimedEntry
        val lastEntryEndTimeUs: Long = lastEntry.endTimeUs
        return if (lastEntryEndTimeUs == TIME_UNSET || timeUs >= lastEntryEndTimeUs) {
            return Long.MIN_VALUE
        } else {
            lastEntryEndTimeUs
        }
    }

    /**
     * Returns whether the new entry is the one in effect at resetPositionUs. Example: entries
     * start at 0 and 10, the new entry starts at 5 with no end, and reset is 12. The flag begins
     * true, becomes false when the scan passes the entry at 10, and the new entry is inserted at
     * index 1.
     */
    override fun insert(newEntry: TimedEntry, resetPositionUs: Long): Boolean {
        // The new entry goes after any entry with an equal start time.
        Assertions.checkArgument(newEntry.startTimeUs != TIME_UNSET)

        var isControl = newEntry.startTimeUs <= resetPositionUs
                && (newEntry.endTimeUs == TIME_UNSET || resetPositionUs < newEntry.endTimeUs)
        for (i in entries.indices.reversed()) {
            if (newEntry.startTimeUs >= (entries[i] as TimedEntry).startTimeUs) {
                entries.add(i + 1, newEntry)
                return isControl
            }
            if ((entries[i] as TimedEntry).startTimeUs <= resetPositionUs) {
                // An entry after the insertion point has already started at this position.
                isControl = false
            }
        }

        entries.add(0, newEntry)
        return isControl
    }
}
