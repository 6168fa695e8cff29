package com.torrato.ddz

/**
 * Access order is on, so the eldest entry is the least recently used one.
 */
class BoundedLruCache(private val limits: AudioTrackManager) : LinkedHashMap<String, AudioClip>(16, 0.75f, true) {
    // Evict once the entry count or the total PCM size goes over the limits
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, AudioClip>?): Boolean {
        if (super.size <= limits.maxLen) {
            // Each pcm element counts as two bytes toward the size limit.
            var total = 0L; for (v in limits.audioBridge.values) total += v.pcm.size * 2L
            return total > limits.maxFileBytes
        }
        // Over the entry limit, the eldest entry is evicted whatever the size.
        return true
    }
}
