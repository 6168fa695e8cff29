/*
 * Routes one asynchronous result to a handler picked by the branch number given at construction,
 * updates local stores from it, then passes a value on to the optional callback. Branches 0, 1, 4,
 * 5 and the default expect a kotlin Result, while branches 2 and 3 expect a Number. The handlers
 * touch shared stores such as gamePrefs, ApiClient.cachedSettings, AppSettings, PendingPoints and
 * BattleRecords. Each dispatcher must therefore be built with the branch that matches the call it
 * answers, since a wrong input type fails on the cast.
 */
package com.torrato.ddz


/**
 * A null callback still lets each branch update its stores, and only the hand-off is skipped.
 */
class CallbackDispatcher(private val branch: Int, private val callback: ((Any?) -> Unit)?) : ((Any?) -> Unit) {
    override operator fun invoke(value: Any?) {
        when (branch) {
            0 -> {
                // The cast is unchecked, so passing anything other than a Result throws
                // ClassCastException before any work is done.
                val value = value as Result<*>
                val e = value.exceptionOrNull()
                if (e == null) {
                    // The list's element type is not checked at runtime, toSet drops duplicate
                    // names before the set is saved, and nothing is written if gamePrefs is null.
                    val names = value.getOrNull() as List<String>
                    gamePrefs?.edit()?.putStringSet("hiddenGames", LinkedHashSet(names.toSet()))?.apply()
                } else {
                    Logger.network("\u8054\u673a | \u73a9\u6cd5\u5f00\u5173\u6ca1\u53d6\u5230\uff1a" + e.message)
                }
                // The callback gets the whole Result on success and on failure alike, so it must
                // inspect the Result itself.
                callback?.invoke(value)
            }
            1 -> {
                val value = value as Result<*>
                val e = value.exceptionOrNull()
                if (e == null) {
                    val settings = value.getOrNull() as ServerStatus
                    // On failure the previously cached settings are left in place.
                    ApiClient.cachedSettings = settings
                } else {
                    Logger.network("\u8054\u673a | \u90ae\u7bb1\u670d\u52a1\u72b6\u6001\u6ca1\u53d6\u5230\uff1a" + e.message)
                }
                callback?.invoke(value)
            }
            2 -> {
                val value = value as Number
                val intValue = value.toInt()
                // Logs only at multiples of 25, such as 0, 25, 50 or 100, so 51 is not logged, but
                // the callback still receives every value.
                if (intValue % 25 == 0) {
                    android.gov.nist.core.mu3bd_2.ta("\u964d\u566a | \u6a21\u578b\u4e0b\u8f7d ", intValue, "%", Logger)
                }
                callback?.invoke(intValue)
            }
            3 -> {
                val value = value as Number
                // toInt truncates, so 3.9 is passed on as 3.
                val v = value.toInt()
                callback?.invoke(v)
            }
            4 -> {
                val value = value as Result<*>
                val ok = value.isSuccess
                val e = value.exceptionOrNull()
                if (ok) {
                    val score = value.getOrNull() as PointsSummary
                    val added = score.total
                    // Points still pending locally are added on top, so a server total of 120 with
                    // 30 pending is stored and reported as 150.
                    val totalScore = added + PendingPoints.totalPendingPoints()
                    AppSettings.setTotalScore(totalScore)
                    AppSettings.setBestJump(score.jumpBest)
                    AppSettings.setJumpRuns(score.jumpRuns)
                    val log = PendingPoints.toHistoryItems(score.log)
                    // The history rows are replaced as a whole, not merged.
                    PendingPoints.rows = log
                    // A negative logTotal leaves the existing count unchanged.
                    if (score.logTotal >= 0) {
                        PendingPoints.total = score.logTotal
                    }
                    Logger.flow("\u79ef\u5206 | \u5bf9\u597d\u8d26\u4e86\uff1a\u603b\u79ef\u5206 " + added + "\uff0c\u8d26\u672c " + score.logTotal + " \u6761")
                    callback?.invoke(totalScore)
                    // The upload of pending points runs only after the callback has received the
                    // combined total.
                    PendingPoints.uploadPending()
                }
                // On failure the locally stored total is reported instead
                if (e != null && callback != null) {
                    callback.invoke(AppSettings.getTotalScore())
                }
            }
            5 -> {
                val value = value as Result<*>
                // On failure this branch only logs and never calls the callback, unlike branch 4.
                if (value.isSuccess) {
                    val total = value.getOrNull() as Number
                    val totalInt = total.toInt()
                    AppSettings.setTotalScore(totalInt)
                    callback?.invoke(totalInt)
                }
                val e = value.exceptionOrNull()
                if (e != null) {
                    android.gov.nist.core.mu3bd_2.tb("\u79ef\u5206 | \u670d\u52a1\u5668\u90a3\u8fb9\u6ca1\u6e05\u6389\uff1a", e.message, Logger)
                }
            }
            else -> {
                val value = value as Result<*>
                val e = value.exceptionOrNull()
                if (e == null) {
                    val snapshot = value.getOrNull() as BattleSnapshot
                    val rows = snapshot.rows
                    // Each BattleRow is copied field by field into a BattleRecord, and the cached
                    // list is replaced by the result.
                    val entries = rows.map { row: BattleRow ->
                        BattleRecord(
                            row.game,
                            row.name,
                            row.rounds,
                            row.wins,
                            row.losses,
                            row.bestScore,
                            row.netScore,
                            row.timestamp
                        )
                    }
                    BattleRecords.cachedEntries = entries
                    // This count is used only in the log line below.
                    val cachedCount = snapshot.rounds
                    // Keep the larger of the local and server values per game
                    for (row in rows) {
                        // Rows whose game is none of the three names are still cached but change
                        // no settings. A server figure is written only when it exceeds the value
                        // read back, so a read of 7 with a server value of 5 writes nothing, while
                        // a server value of 9 writes 9.
                        when (row.game) {
                            "ddz3" -> {
                                if (row.wins > AppSettings.getPendingCount()) {
                                    AppSettings.setStoredCount(row.wins)
                                }
                                if (row.losses > AppSettings.getCount()) {
                                    AppSettings.setCounterValue(row.losses)
                                }
                                if (row.bestScore > AppSettings.getBestSpring()) {
                                    AppSettings.setBestSpring(row.bestScore)
                                }
                            }
                            "ddz4" -> {
                                if (row.wins > AppSettings.getTotalCount()) {
                                    AppSettings.setOtherCount(row.wins)
                                }
                                if (row.losses > AppSettings.getStoredInt()) {
                                    AppSettings.setCount(row.losses)
                                }
                            }
                            "jump" -> {
                                if (row.rounds > AppSettings.getJumpRuns()) {
                                    AppSettings.setJumpRuns(row.rounds)
                                }
                                if (row.bestScore > AppSettings.getBestJump()) {
                                    AppSettings.setBestJump(row.bestScore)
                                }
                            }
                        }
                    }
                    Logger.flow("\u6218\u7ee9 | \u670d\u52a1\u5668\u90a3\u4efd\u56de\u6765\u4e86\uff1a" + rows.size + " \u4e2a\u73a9\u6cd5\uff0c\u5171 " + cachedCount + " \u5c40\uff0c\u603b\u79ef\u5206 " + snapshot.totalScore)
                    // Success hands null to the callback, while failure hands whatever
                    // ErrorText.describe returned.
                    callback?.invoke(null)
                } else {
                    val err = ErrorText.describe(e)
                    android.gov.nist.core.mu3bd_2.tb("\u6218\u7ee9 | \u6ca1\u53d6\u5230\uff1a", err, Logger)
                    callback?.invoke(err)
                }
            }
        }
    }

}
