package com.torrato.ddz

/** Per-mode play records, built from the local counters and the last fetched list. */
object BattleRecords {

    /** The local counters of each mode that has finished rounds. */
    fun collectEntries(): ArrayList<BattleRecord> {
        val out = ArrayList<BattleRecord>()
        // ddz3 rounds are the landlord plus farmer counts. A mode with zero finished rounds gets
        // no entry.
        val ddz3Landlord = AppSettings.getPendingCount()
        val ddz3Farmer = AppSettings.getCount()
        val ddz3Done = ddz3Landlord + ddz3Farmer
        if (ddz3Done > 0) {
            val preset = GameModeParser.resolvePreset("ddz3")
            val bestSpring = AppSettings.getBestSpring()
            out.add(BattleRecord("ddz3", preset.label, ddz3Done, ddz3Landlord,
                    ddz3Farmer, bestSpring, 0, 0L))
        }
        val ddz4Landlord = AppSettings.getTotalCount()
        val ddz4Farmer = AppSettings.getStoredInt()
        val ddz4Done = ddz4Landlord + ddz4Farmer
        if (ddz4Done > 0) {
            val preset = GameModeParser.resolvePreset("ddz4")
            out.add(BattleRecord("ddz4", preset.label, ddz4Done, ddz4Landlord,
                    ddz4Farmer, 0, 0, 0L))
        }
        // jump is listed by its run count alone, with no landlord or farmer split.
        if (AppSettings.getJumpRuns() > 0) {
            val preset = GameModeParser.resolvePreset("jump")
            out.add(BattleRecord("jump", preset.label, AppSettings.getJumpRuns(), 0, 0,
                    AppSettings.getBestJump(), 0, 0L))
        }
        return out
    }

    /** Requests the records from the backend. Without a token [done] gets null at once; calls
     * without a callback are skipped within 60 s of the last request. */
    fun refreshEntries(done: ((Any?) -> Unit)?) {
        // Without a token no request is made, but the callback still gets null.
        if (!AppSettings.hasApiToken()) { done?.invoke(null); return }
        val now = System.currentTimeMillis()
        // Only calls without a callback are throttled. A call with a callback always requests and
        // restarts the 60 s window.
        if (done == null && now - lastRefreshMillis < 60000L) return
        lastRefreshMillis = now
        ApiClient.runAsync(ServiceTaskLambda.LOAD_STATS, CallbackDispatcher(6, done))
    }

    /** The cached entries, each replaced by the local one when that has more rounds, followed
     * by the local modes the cache lacks. */
    fun mergeEntries(): List<BattleRecord> {
        val fresh = collectEntries()
        val out = ArrayList<BattleRecord>()
        val seen = HashSet<String>()
        for (c in cachedEntries) {
            val m = fresh.firstOrNull { it.game == c.game }
            // The higher round count wins. On a tie the cached entry stays.
            out.add(if (m != null && m.rounds > c.rounds) m else c)
            seen.add(c.game)
        }
        // Local modes missing from the cache are appended, then everything is sorted by
        // ModeMark(16).
        for (m in fresh) if (m.game !in seen) out.add(m)
        return out.sortedWith(ModeMark(16))
    }

    /** Entries from the last read, merged with the local ones in [mergeEntries]. */
    var cachedEntries: List<BattleRecord> = emptyList()

    /**
     * Starting at 0 lets the first refresh without a callback through.
     */
    var lastRefreshMillis = 0L

    var loadState = 0
}

/** Comparator family of the records pages; kind 16 orders battle records by the game-mode list, unknown modes last. */
class ModeMark(val kind: Int) : Comparator<BattleRecord> {
    override fun compare(a: BattleRecord, b: BattleRecord): Int {
        fun rank(game: String) = GameModeParser.presets.indexOfFirst { it.id == game }.let { if (it < 0) Int.MAX_VALUE else it }
        return rank(a.game).compareTo(rank(b.game))
    }
}
