package com.torrato.ddz

import result.Failure
import result.Result

/**
 * branch picks the handler. Each handler casts value to its own expected type, so a mismatched
 * value throws ClassCastException.
 */
class CallbackDispatcher(private val branch: Int, private val callback: ((Any?) -> Unit)?) : ((Any?) -> Unit) {
    override operator fun invoke(value: Any?) {
        when (branch) {
            0 -> {
                val value = value as Result
                val e = Result.exceptionOrNull(value.value)
                if (e == null) {
                    val names = value.value as List<String>
                    // A null gamePrefs skips saving silently. The set keeps the first-seen order
                    // and drops duplicate names.
                    gamePrefs?.edit()?.putStringSet("hiddenGames", LinkedHashSet(names.toSet()))?.apply()
                } else {
                    logger.network("\u8054\u673a | \u73a9\u6cd5\u5f00\u5173\u6ca1\u53d6\u5230\uff1a" + e.message)
                }
                // The callback gets the raw Result on both success and failure.
                callback?.invoke(value)
            }
            1 -> {
                val value = value as Result
                val e = Result.exceptionOrNull(value.value)
                if (e == null) {
                    val settings = value.value as ServerStatus
                    cachedSettings = settings
                } else {
                    logger.network("\u8054\u673a | \u90ae\u7bb1\u670d\u52a1\u72b6\u6001\u6ca1\u53d6\u5230\uff1a" + e.message)
                }
                callback?.invoke(value)
            }
            2 -> {
                val value = value as Number
                val intValue = value.toInt()
                // Only multiples of 25 are logged, e.g. 0, 25, 50, 75, 100. The callback still
                // gets every value.
                if (intValue % 25 == 0) {
                    android.gov.nist.core.mu3bd_2.ta("\u964d\u566a | \u6a21\u578b\u4e0b\u8f7d ", intValue, "%", logger)
                }
                callback?.invoke(intValue)
            }
            3 -> {
                val value = value as Number
                val v = value.toInt()
                callback?.invoke(v)
            }
            4 -> {
                val value = value as Result
                val ok = value.value !is Failure
                val e = Result.exceptionOrNull(value.value)
                if (ok) {
                    val score = value.value as ScoreResult
                    val added = score.rows
                    // The new total is the server total plus local pending points, e.g. 120 + 5
                    // stores 125.
                    val totalScore = added + totalPendingPoints()
                    AppSettings.setTotalScore(totalScore)
                    AppSettings.setBestJump(score.cols)
                    AppSettings.setJumpRuns(score.depth)
                    val log = toServerRecords(score.log)
                    pending = log
                    // A negative width leaves the existing pending count unchanged.
                    if (score.width >= 0) {
                        pendingCount = score.width
                    }
                    logger.flow("\u79ef\u5206 | \u5bf9\u597d\u8d26\u4e86\uff1a\u603b\u79ef\u5206 " + added + "\uff0c\u8d26\u672c " + score.width + " \u6761")
                    callback?.invoke(added)
                    // Pending records are uploaded only after the callback has seen the new total.
                    uploadPending()
                }
                // On failure the locally stored total is reported instead
                if (e != null && callback != null) {
                    callback.invoke(AppSettings.getTotalScore())
                }
            }
            5 -> {
                val value = value as Result
                // On failure nothing is stored and the callback is never invoked. The error is
                // only logged.
                if (value.value !is Failure) {
                    val total = value.value as Number
                    val totalInt = total.toInt()
                    AppSettings.setTotalScore(totalInt)
                    callback?.invoke(totalInt)
                }
                val e = Result.exceptionOrNull(value.value)
                if (e != null) {
                    android.gov.nist.core.mu3bd_2.tb("\u79ef\u5206 | \u670d\u52a1\u5668\u90a3\u8fb9\u6ca1\u6e05\u6389\uff1a", e.message, logger)
                }
            }
            else -> {
                val value = value as Result
                val e = Result.exceptionOrNull(value.value)
                if (e == null) {
                    val snapshot = value.value as BattleSnapshot
                    val rows = snapshot.rows
                    val entries = rows.map { row: BattleRow ->
                        BattleRecord(
                            row.game,
                            row.name,
                            row.level,
                            row.seats,
                            row.minPlayers,
                            row.maxPlayers,
                            row.score,
                            row.createdAt
                        )
                    }
                    // The server list replaces the cache wholesale. Local settings are only ever
                    // raised below, never lowered.
                    cachedEntries = entries
                    cachedCount = snapshot.total
                    // Keep the larger of the local and server values per game
                    for (row in rows) {
                        // Rows for other games stay in cachedEntries but change no settings.
                        when (row.game) {
                            "ddz3" -> {
                                if (row.seats > AppSettings.getPendingCount()) {
                                    AppSettings.setStoredCount(row.seats)
                                }
                                if (row.minPlayers > AppSettings.getCount()) {
                                    AppSettings.setCounterValue(row.minPlayers)
                                }
                                if (row.maxPlayers > AppSettings.getBestSpring()) {
                                    AppSettings.setBestSpring(row.maxPlayers)
                                }
                            }
                            "ddz4" -> {
                                if (row.seats > AppSettings.getTotalCount()) {
                                    AppSettings.setOtherCount(row.seats)
                                }
                                if (row.minPlayers > AppSettings.getStoredInt()) {
                                    AppSettings.setCount(row.minPlayers)
                                }
                            }
                            "jump" -> {
                                if (row.level > AppSettings.getJumpRuns()) {
                                    AppSettings.setJumpRuns(row.level)
                                }
                                if (row.maxPlayers > AppSettings.getBestJump()) {
                                    AppSettings.setBestJump(row.maxPlayers)
                                }
                            }
                        }
                    }
                    logger.flow("\u6218\u7ee9 | \u670d\u52a1\u5668\u90a3\u4efd\u56de\u6765\u4e86\uff1a" + rows.size + " \u4e2a\u73a9\u6cd5\uff0c\u5171 " + cachedCount + " \u5c40\uff0c\u603b\u79ef\u5206 " + snapshot.page)
                    // Success passes null and failure passes the error text, so callers treat a
                    // non-null value as an error.
                    callback?.invoke(null)
                } else {
                    val err = describe(e)
                    android.gov.nist.core.mu3bd_2.tb("\u6218\u7ee9 | \u6ca1\u53d6\u5230\uff1a", err, logger)
                    callback?.invoke(err)
                }
            }
        }
    }

}
