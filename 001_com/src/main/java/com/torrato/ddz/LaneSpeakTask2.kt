/*
 * Pre-synthesizes upcoming speech for one lane and caches each clip under a key built from rate,
 * text and engine mode. It uses the offline synthesizer when the manager is ready, and the
 * text-to-speech engine otherwise.
 */
package com.torrato.ddz

class LaneSpeakTask2(private val muted: Boolean, private val manager: AudioTrackManager, private val lane: SessionState, private val token: Int) : Runnable {
    override fun run() {
        val tts = if (muted) null else manager.tts
        val max = manager.fanoutCount; val readyLocal = manager.ready
        val toSay = ArrayList<String>(max + 2)
        // Takes at most fanoutCount pending strings; a failure yields none.
        for (s in runCatching { lane.pending.take(max) }.getOrDefault(emptyList())) { toSay.add(s) }
        if (toSay.size < max) {
            // top up from the text of the first queued item
            val tail = runCatching { (lane.items.firstOrNull()?.payload as? TextPayload)?.text }.getOrNull()
            if (tail != null) {
                val segs = manager.segmentText(TextFormat.Formatter.sanitizeText(HomophoneReplacer.replaceWords(tail)))
                for (seg in segs) { if (toSay.size < max) toSay.add(seg) else break }
            }
        }
        val rate = lane.rate
        for (seg in toSay) {
            // The token captured at creation must still equal the lane's sampleRate; once they
            // differ, the remaining work is abandoned.
            if (token != lane.sampleRate) break
            val key = manager.buildCacheKey(rate, seg, readyLocal)
            // Segments already cached are skipped.
            if (manager.loadCachedSound(key, seg) != null) continue
            val res = if (readyLocal) {
                OfflineSynth.synthesizePcm(seg, rate, SynthOptions.DEFAULT)?.let { (samples, first, second) -> PcmClip(samples, first, second) }
            } else {
                // Each engine request gets a unique id from an incrementing counter and waits at
                // most 3000 ms.
                tts?.let { manager.speakWithTimeout(it, seg, "p${manager.pendingCount++}", 3000L) }
            }
            if (res == null) continue
            // Checked again after the slow synthesis step, so a result is not cached once the lane
            // has changed.
            if (token != lane.sampleRate) return
            manager.cacheSynthesized(key, seg, res)
        }
    }
}
