package com.torrato.ddz

import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

object PendingPoints {
    private const val PENDING_KEY = "pendingPoints"
    /**
     * savePending keeps only this many of the latest records, so the oldest fall out when the
     * queue overflows.
     */
    private const val PENDING_LIMIT = 50
    var counter = 0
    /**
     * Set by compareAndSet when an upload chain starts, and cleared before each follow-up call or
     * when the chain stops.
     */
    val uploading = AtomicBoolean(false)
    /** The 积分明细 rows last fetched from the server (the activity's billRemote list itself). */
    var rows: List<Any?> = emptyList()
    /** The server ledger's row count (-1 before the first answer). */
    var total = -1

    /**
     * Sums the deltas of all queued records; an empty queue gives 0.
     */
    fun totalPendingPoints(): Int {
        return loadPending().sumOf { it.delta }
    }

    /**
     * Server rows get ids prefixed with srv-, e.g. id 12 becomes srv-12, plus a time formatted by
     * shortTimeFormat.
     */
    fun toHistoryItems(list: List<PointsLogItem>): ArrayList<BillRecord> {
        val entries = list.map { PointsLogItem(it.id, it.whenMs, it.game, it.gameId, it.delta, it.total, it.note) }
        return entries.mapTo(ArrayList(entries.size)) { entry ->
            BillRecord(
                "srv-${entry.id}",
                shortTimeFormat.format(Date(entry.whenMs)),
                entry.game,
                entry.delta,
                entry.total,
                entry.note,
                true,
                entry.gameId,
                entry.whenMs
            )
        }
    }

    /**
     * cid joins the game name, the current millis and a random number from 100000 to 999998. It
     * identifies the record in the queue and is sent with it.
     */
    fun submitRecord(game: String, delta: Int, note: String, jumpBest: Int = 0, ddzWin: Boolean = false, ddzLose: Boolean = false, facts: String, callback: ((Any?) -> Unit)? = null) {
        val cid = "$game-${System.currentTimeMillis()}-${Random.nextInt(100000, 999999)}"
        val record = PointsRecord(
            game = game,
            delta = delta,
            jumpBest = jumpBest,
            cid = cid,
            ddzWin = ddzWin,
            ddzLose = ddzLose,
            note = note,
            facts = facts
        )
        // Without a token nothing is sent: the record is queued and the callback gets the locally
        // stored total.
        if (!AppSettings.hasApiToken()) {
            addPending(record)
            callback?.invoke(AppSettings.getTotalScore())
            return
        }
        ApiClient.reportGameResult(game, delta, cid, jumpBest, ddzWin, ddzLose, note, facts) { result ->
            val value = result.getOrNull()
            val error = result.exceptionOrNull()
            when {
                // A successful reply carries the new total and the per-game stats, and both are
                // stored before the callback runs and the queue drains.
                value is Pair<*, *> -> {
                    val totalScore = value.first as? Int ?: 0
                    @Suppress("UNCHECKED_CAST")
                    val stats = value.second as? ArrayList<Pair<String, Pair<Int, Int>>> ?: arrayListOf()
                    AppSettings.setTotalScore(totalScore)
                    AppSettings.setGameStats(stats)
                    callback?.invoke(value)
                    // Then the results kept while offline go up (as DispatchLambda2 6 does after a sent result).
                    uploadPending()
                }
                // A fact error means the server refused this record, so it is not queued; the
                // queue is still drained.
                error != null && isFactError(error) -> {
                    callback?.invoke(AppSettings.getTotalScore())
                    uploadPending()
                }
                else -> {
                    addPending(record)
                    callback?.invoke(AppSettings.getTotalScore())
                }
            }
        }
    }

    /**
     * Lines with fewer than seven fields or a non-numeric delta are skipped. A non-numeric
     * jumpBest becomes 0, and a missing eighth field gives empty facts.
     */
    fun loadPending(): ArrayList<PointsRecord> {
        val raw = AppSettings.sp.getString(PENDING_KEY, "") ?: ""
        return raw.split("\n").filter { it.isNotBlank() }.mapNotNull { line ->
            // 字段以 \u0001 分隔：cid、game、delta、jumpBest、ddzWin、ddzLose、note、facts
            val parts = line.split("\u0001")
            if (parts.size >= 7) {
                PointsRecord(
                    delta = parts[2].toIntOrNull() ?: return@mapNotNull null,
                    cid = parts[0],
                    game = parts[1],
                    jumpBest = parts[3].toIntOrNull() ?: 0,
                    ddzWin = parts[4] == "1",
                    ddzLose = parts[5] == "1",
                    note = parts[6],
                    facts = parts.getOrNull(7)?.trim() ?: ""
                )
            } else {
                null
            }
        }.toCollection(ArrayList())
    }

    fun uploadPending() {
        if (!AppSettings.hasApiToken()) {
            return
        }
        // Returns at once if another upload is in flight.
        if (!uploading.compareAndSet(false, true)) {
            return
        }
        val records = loadPending()
        if (records.isEmpty()) {
            uploading.set(false)
            return
        }
        // Only the oldest record is sent; each reply that removes it calls uploadPending again for
        // the next record.
        val record = records[0]
        ApiClient.reportGameResult(record.game, record.delta, record.cid, record.jumpBest, record.ddzWin, record.ddzLose, record.note, record.facts) { result ->
            val error = result.exceptionOrNull()
            when {
                error == null -> {
                    (result.getOrNull() as? Pair<*, *>)?.let { value ->
                        val totalScore = value.first as? Int ?: 0
                        @Suppress("UNCHECKED_CAST")
                        val stats = value.second as? ArrayList<Pair<String, Pair<Int, Int>>> ?: arrayListOf()
                        AppSettings.setTotalScore(totalScore)
                        AppSettings.setGameStats(stats)
                    }
                    // The queue is reloaded instead of reusing records, so entries added during
                    // the request are not lost.
                    val remaining = loadPending()
                    remaining.removeAll { it.cid == record.cid }
                    savePending(remaining)
                    // The flag is cleared before recursing; otherwise the next call's
                    // compareAndSet would fail and the chain would stop.
                    uploading.set(false)
                    uploadPending()
                }
                isFactError(error) -> {
                    val remaining = loadPending()
                    remaining.removeAll { it.cid == record.cid }
                    savePending(remaining)
                    uploading.set(false)
                    uploadPending()
                }
                else -> {
                    // Other errors stop the chain with the record still queued, and the next
                    // uploadPending call retries it first.
                    uploading.set(false)
                }
            }
        }
    }

    /**
     * Without a token, or when fetchPoints fails, the callback receives the stored total;
     * otherwise it receives the fetched result on the ui side.
     */
    fun syncFacts(callback: ((Any?) -> Unit)?) {
        if (!AppSettings.hasApiToken()) {
            callback?.invoke(AppSettings.getTotalScore())
            return
        }
        ApiClient.runAsync(
            io = { ApiClient.fetchPoints() },
            ui = { result ->
                callback?.invoke(result.getOrElse { AppSettings.getTotalScore() })
            }
        )
    }

    fun savePending(records: List<PointsRecord>) {
        // Fields are written in the order loadPending reads them, with booleans as 1 or 0, and
        // only the last PENDING_LIMIT records are written.
        val body = records.takeLast(PENDING_LIMIT).joinToString("\n") { record ->
            "${record.cid}\u0001${record.game}\u0001${record.delta}\u0001${record.jumpBest}\u0001${if (record.ddzWin) "1" else "0"}\u0001${if (record.ddzLose) "1" else "0"}\u0001${record.note}\u0001${record.facts}"
        }
        AppSettings.sp.edit().putString(PENDING_KEY, body).apply()
    }

    fun isFactError(e: Throwable): Boolean {
        // Server error codes meaning the record itself is refused; records that fail with them are
        // discarded instead of retried.
        return e is ApiException && (e.errorCode == "FACT_MISMATCH" || e.errorCode == "BAD_FACTS" || e.errorCode == "BAD_GAME" || e.errorCode == "BAD_CID" || e.errorCode == "DELTA_TOO_BIG" || e.errorCode == "NEED_UPGRADE")
    }

    /**
     * A record whose cid is already queued leaves the queue as it is, so adding it again does not
     * duplicate it.
     */
    fun addPending(record: PointsRecord) {
        val current = loadPending()
        if (current.any { it.cid == record.cid }) {
            savePending(current)
            return
        }
        savePending((current + record).takeLast(PENDING_LIMIT))
    }
}
