/*
 * When invoked, builds the request body and returns the unwrapped response from HttpClient. The
 * game, delta and cid fields are always sent; every other key is added only when it carries a
 * value.
 */
package com.torrato.ddz

import android.gov.nist.core.ChatMessageUtils

// 积分上传：把 delta / jump_best / game / cid / note / facts 以 POST 发到 /api/points。
// facts 是逗号分隔的字段，按 game 解析成对象。
internal class PointsRequest(
    private val delta: Int,
    private val jumpBest: Int,
    private val game: String,
    private val cid: String,
    private val note: String,
    private val facts: String,
    private val ddzWin: Boolean,
    private val ddzLose: Boolean
) : () -> Any? {
    override fun invoke(): Any? {
        val body: MutableMap<String, Any?> = mutableMapOf(
            "game" to game,
            "delta" to delta,
            "cid" to cid
        )
        if (facts.isNotBlank()) {
            // split always returns at least one element, so parts[0] exists for jump and bj21 even
            // without a comma.
            val parts = facts.split(",")
            val f: MutableMap<String, Any?> = mutableMapOf()
            // Any other game leaves f empty, so no facts key is sent.
            when (game) {
                "jump" -> f["score"] = ChatMessageUtils.parseIntOrNull(parts[0]) ?: -1
                "ddz3", "ddz4" -> if (parts.size >= 5) {
                    // Fewer than five parts, such as "1,2", skips every ddz field; a part parsed
                    // to null falls back to 0, or to -1 for lord and seat.
                    f["base"] = ChatMessageUtils.parseIntOrNull(parts[0]) ?: 0
                    f["mult"] = ChatMessageUtils.parseIntOrNull(parts[1]) ?: 0
                    f["win"] = ChatMessageUtils.parseIntOrNull(parts[2]) ?: 0
                    f["lord"] = ChatMessageUtils.parseIntOrNull(parts[3]) ?: -1
                    f["seat"] = ChatMessageUtils.parseIntOrNull(parts[4]) ?: -1
                }
                "bj21" -> f["result"] = parts[0].trim().lowercase()
            }
            if (f.isNotEmpty()) body["facts"] = f
        }
        // A zero or negative jumpBest, false flags and a blank note are omitted rather than sent
        // as defaults.
        if (jumpBest > 0) body["jump_best"] = jumpBest
        if (ddzWin) body["ddz_win"] = 1
        if (ddzLose) body["ddz_lose"] = 1
        if (note.isNotBlank()) body["note"] = note
        return ApiResponses.unwrap(HttpClient.request("POST", "/api/points", body))
    }
}
