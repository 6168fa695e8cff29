/*
 * Keeps an in-memory scoreboard for a jump battle. init loads a roster keyed by pid; setMine, put
 * and applyTable then overwrite scores and progress, while rank, finish and detect read the same
 * rows. detect compares current scores with the prev baseline to produce overtake events, and each
 * call moves that baseline forward, so the first call after init only records it. seen timestamps
 * feed silence, which tells how long a player has been quiet.
 */
package com.torrato.ddz

// 跳一跳对战状态机 impl —— 无网络。

class JumpBattleImpl(override val myPid: String) : JbApi {

    /** pid → 行 */
    private val rows = LinkedHashMap<String, JBRow>()
    /** pid → 上次推进/同步时刻（ms） */
    private val seen = HashMap<String, Long>()
    private var prev: Map<String, Int>? = null        // 上一帧各家分数（用于对手事件检测）

    override var started = false; private set
    override var finalized = false; private set
    override var startedAt = 0L; private set          // 本场开始时刻（ms）

    /** 灌入开局名单，重置所有进度；started=true */
    override fun init(roster: List<JBRow>, nowMs: Long) {
        rows.clear(); seen.clear()
        // The roster objects themselves are stored, so later updates mutate them. A repeated pid
        // keeps the last entry, and the LinkedHashMap keeps roster order for table and encodeAll.
        roster.forEach { rows[it.pid] = it }
        prev = null; started = true; finalized = false; startedAt = nowMs
    }
    override fun clear() {
        rows.clear(); seen.clear(); prev = null
        started = false; finalized = false; startedAt = 0L
    }

    override fun empty(): Boolean = rows.isEmpty()
    override fun me(): JBRow? = rows[myPid]
    override fun table(): List<JBRow> = rows.values.toList()
    override fun size(): Int = rows.size

    // ── 排行（查询）──
    /** 当前名次：分降序，同分按座位 */
    override fun rank(): List<JBRow> =
        rows.values.sortedWith(compareByDescending<JBRow> { it.score }.thenBy { it.seat })
    /**
     * The rank is 1-based, and 0 means myPid is not in the table.
     */
    override fun myRank(): Int = rank().indexOfFirst { it.pid == myPid }.let { if (it < 0) 0 else it + 1 }
    override fun topScore(): Int = rows.values.maxOfOrNull { it.score } ?: 0
    override fun doneCount(): Int = rows.values.count { it.done }
    override fun allDone(): Boolean = rows.isNotEmpty() && rows.values.all { it.done }

    override fun markFinalized() { finalized = true }

    // ── 终局 ──
    override fun finish(pid: String, abandoned: Boolean): Boolean {
        // Returns false for an unknown pid or one already done, so only the call that finishes the
        // last open player returns true.
        val r = rows[pid] ?: return false
        if (r.done) return false
        r.done = true
        if (abandoned) r.abandoned = true
        return allDone()
    }
    override fun finishRemaining(): Int {
        var n = 0
        rows.values.forEach { if (!it.done) { it.done = true; it.abandoned = true; n++ } }
        return n
    }
    /** 该家已多少 ms 没动静（无记录时自开局算起） */
    override fun silence(pid: String, nowMs: Long): Long = nowMs - (seen[pid] ?: startedAt)
    override fun saw(pid: String, nowMs: Long) { seen[pid] = nowMs }

    // ── 自己推进 ──
    override fun syncPrev() { prev = rows.mapValues { it.value.score } }
    override fun setMine(score: Int, jumped: Int, combo: Int, done: Boolean) {
        me()?.let { m -> m.score = score; m.jumped = jumped; m.combo = combo; if (done) m.done = true }
    }
    override fun finishMine(): Boolean = finish(myPid)

    /** 写进某人的状态（done/abandoned 只置位，不回退）。 */
    override fun put(pid: String, score: Int, jumped: Int, combo: Int,
                     done: Boolean, abandoned: Boolean) {
        rows[pid]?.let { r ->
            r.score = score; r.jumped = jumped; r.combo = combo
            // done and abandoned only go from false to true here, so a stale snapshot cannot
            // reopen a finished player. Unknown pids are ignored.
            if (done) r.done = true; if (abandoned) r.abandoned = true
        }
    }

    // ── 对手快照 ──
    /** 粗粒度快照里抽出各家进度，卷入并返回对手事件 */
    override fun applyTable(fresh: List<JBRow>): List<JBEv> {
        // Merges every snapshot row first and then runs detect once, so events compare the whole
        // new frame against the previous one.
        fresh.forEach { put(it.pid, it.score, it.jumped, it.combo, it.done, it.abandoned) }
        return detect()
    }

    /** 对手超越检测。以上一帧各家分为基准，比较"我旧vs对手旧"与"我新vs对手新"。 */
    override fun detect(): List<JBEv> {
        val cur = rows.mapValues { it.value.score }
        val base = prev
        prev = cur
        // The first call after init or clear only stores the baseline.
        if (base == null) return emptyList()
        val myOld = base[myPid] ?: return emptyList()
        val myNew = cur[myPid] ?: return emptyList()
        val out = ArrayList<JBEv>(2)
        rows.forEach { (pid, r) ->
            if (pid == myPid) return@forEach
            val oldT = base[pid] ?: return@forEach
            val newT = cur[pid] ?: return@forEach
            if (myOld >= oldT && newT > myNew) out += JBEv.Overtaken(r.name)
            else if (myOld <= oldT && myNew > newT) out += JBEv.Overtook(r.name)
        }
        return out
    }

    // ── 编解码 ──
    override fun encode(): String = JbCodec.encodeRows(rank())

    /** 编全集（按入座顺序） */
    override fun encodeAll(): String = JbCodec.encodeRows(table())
}
