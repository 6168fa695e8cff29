/*
 * Tracks who is speaking from full snapshots plus pending per-member mic changes. startTimes and
 * pendingFlags together hold at most one pending change per member. takeDue applies changes older
 * than 600 ms and drops those older than 8 s or belonging to absent or offline members.
 * applySnapshot replaces everything, so pending changes never survive a snapshot.
 */
package com.torrato.ddz

/**
 * 追踪在场、开麦且不离线的成员（说话人），并对开/关麦变更做去抖。
 */
class SpeakerTracker {
    val activeSpeakers = HashSet<String>()
    /**
     * Kept in insertion order, so takeDue visits pending changes in the order they were first
     * recorded.
     */
    val startTimes = LinkedHashMap<String, Long>()
    val pendingFlags = HashMap<String, Boolean>()
    var members: Set<String> = setOf()
    var offline: Set<String> = setOf()
    var loaded = false

    /** 清空一切、回初始态。 */
    fun clear() {
        activeSpeakers.clear()
        startTimes.clear()
        pendingFlags.clear()
        members = setOf()
        offline = setOf()
        loaded = false
    }

    /** 收快照：覆盖成员全集/离线集，再把在场、开麦且不离线的成员算成说话人。 */
    fun applySnapshot(members: Set<String>, micOn: Set<String>, offline: Set<String>) {
        clear()
        // These are copied into new sets, so later edits to the caller's sets do not reach the
        // tracker.
        this.members = HashSet(members)
        this.offline = HashSet(offline)
        activeSpeakers.addAll(micOn.filter { it in this.members && it !in this.offline })
        loaded = true
    }

    /** 处理到点的开/关麦变更：无效或超过 8s 的丢弃，不足 600ms 的留待下次；返回已生效的变更。 */
    fun takeDue(now: Long): List<PidChange> {
        // Returning early avoids allocating a result list when nothing is pending.
        if (startTimes.isEmpty()) return emptyList()
        val result = ArrayList<PidChange>(2)
        val it = startTimes.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            val playerId = entry.key
            val flag = pendingFlags[playerId]
            // An entry with no flag is also removed, so a start time cannot outlive its pending
            // flag.
            if (flag == null || playerId !in members || playerId in offline) { // 无待定变更、不在场或离线：丢弃
                it.remove(); pendingFlags.remove(playerId); continue
            }
            // Example: a change recorded at 1000 waits at 1400, is applied anywhere from 1600
            // through 9000, and is dropped at 9001.
            val alive = now - entry.value <= 8000L // 超过 8s 的变更丢弃
            if (!alive) { it.remove(); pendingFlags.remove(playerId); continue }
            if (now - entry.value < 600L) continue // 不足 600ms 的先留着，下次再看
            if (flag) { activeSpeakers.add(playerId) } else { activeSpeakers.remove(playerId) }
            it.remove(); pendingFlags.remove(playerId)
            result.add(PidChange(playerId, flag))
        }
        return result
    }
}
