/*
 * Background job whose work depends on caseId. Case 0 fetches one page of the points log and wraps
 * it as a SearchPage. Any other case treats limit and offset as a play sequence and track id, and
 * reports whether that track is still playing after a short wait.
 */
package com.torrato.ddz

class PointsLogLoader(private val limit: Int, private val offset: Int, private val caseId: Int) : () -> Any {

    override fun invoke(): Any {
        when (caseId) {
            0 -> {
                val j = ApiClient.instance.request("GET", "/api/points/log?limit=$limit&offset=$offset", null)
                val count = j.getInt(0, "count")
                j.getBoolean("has_more", false)
                val log = j.getMapList("log")
                val rows = mutableListOf<GameRecord>()
                // Each log entry becomes a GameRecord, and seconds become milliseconds, so a
                // "when" of 1700 becomes 1700000.
                for (e in log) rows.add(GameRecord(tableId = e.getInt(0, "id"), createdAt = e.getInt(0, "when") * 1000L, game = e.getString("game", ""), gameId = e.getString("game_id", ""), round = e.getInt(0, "delta"), seatCount = e.getInt(0, "total"), note = e.getString("note", "")))
                return SearchPage(count, rows)
            }
            else -> {
                // True only while the same track is still the current one.
                if (limit == BgmPlayer.playSeq && BgmPlayer.playingId == offset) {
                    val cur = BgmPlayer.playlist.current()
                    // The playlist is checked again, so a matching playingId alone does not return
                    // true.
                    if (cur?.id == offset) {
                        val fatDrop = BgmPlayer.dropThreshold < 3000
                        if (fatDrop) Thread.sleep(250L)
                        val gain = P2pSeeder.voiceGain
                        // A gain of 0 or below waits 2000 ms, a gain of 1 or above does not wait,
                        // and anything between waits 250 ms.
                        val grace = if (gain <= 0.0) 2000L else if (gain >= 1.0) 0L else 250L
                        if (grace > 0) Thread.sleep(grace)
                        return true
                    }
                }
                return false
            }
        }
    }
}
