/*
 * Turns saved key-value data or a JSON object into a BgmState, and gives the spoken Chinese
 * wording for play mode, volume difference and duration. Both parsers use the same fallbacks: an
 * unknown mode becomes "seq", volume is held in 0..200 with a default of 50, negative counters
 * rise to 0, idx is clamped into the track list, and receivedAt is stamped with the wall clock at
 * parse time. The volume helpers share the 0..200 range, and computeGain maps a volume and three
 * factors to a gain in 0..1.
 */
package com.torrato.ddz

import android.gov.nist.core.u3c2

/**
 * 伴奏播放列表的状态解析与人话说法。
 */
object BgmList {
    /**
     * 支持的播放方式：顺序、随机、单曲循环。
     */
    val modes: List<String> = listOf("seq", "shuffle", "one")

    val speedSteps = SpeedSteps.STEPS

    /**方式的人话说法。**/
    fun modeLabel(mode: String): String = when (mode) {
        "shuffle" -> "随机播放"
        "one" -> "单曲循环"
        else -> "顺序播放"
    }

    /**
     * 音量限制在 [0,200]。
     */
    fun clampVolume(value: Int): Int = value.coerceIn(0, 200)

    /**和房间同步音量的差值说成一句话：大 N / 一样 / 小 N 个百分点。**/
    fun describeDiff(diff: Int): String {
        // Two volumes in 0..200 differ by at most 200, so larger inputs are capped; 350 reads as
        // "比房间同步大 200 个百分点".
        val d = diff.coerceIn(-200, 200)
        return if (d == 0) "和房间同步一样"
        else if (d > 0) "比房间同步大 $d 个百分点"
        else "比房间同步小 ${-d} 个百分点"
    }

    /**时长 ms 的人话说法。< 60 秒返回「37 秒」，分钟级返回「X 分」或「X 分 Y 秒」。**/
    fun formatDuration(ms: Int): String {
        // Negative input counts as 0 and integer division drops the sub-second part, so 999 gives
        // "0 秒", 61500 gives total 61 and "1 分 1 秒", and 120000 gives "2 分".
        val total = (ms.coerceAtLeast(0)) / 1000
        if (total <= 0) return "0 秒"
        if (total < 60) return "$total 秒"
        val sec = total % 60
        val min = total / 60
        return if (sec == 0) "$min 分"
        else "$min 分 $sec 秒"
    }

    /**在当前音量上加差值，结果限制在 [0,200]。**/
    fun adjustVolume(current: Int, delta: Int): Int =
        (clampVolume(current) + delta.coerceIn(-200, 200)).coerceIn(0, 200)

    /**从保存的键值里读出播放状态；列表解析失败时当作空列表，mode 不在 [modes] 表里回 "seq"。**/
    fun parseSavedState(m: KeyValueStore): BgmState {
        // A missing key yields the empty default, which the blank check turns into an empty track
        // list.
        val text = m.getString("list", "")
        val raw = if (text.isBlank()) {
            emptyList()
        } else {
            // Any exception, including the trailing-content check below, becomes null through
            // getOrNull; a result that is not a List then gives an empty list, and only Map
            // elements are kept, so [1, {…}] yields one track.
            val parsed = runCatching {
                val parser = u3c2(text, 1)
                val value = parser.ε()
                parser.pϳχ()
                // 整段读完后不允许还有剩余内容
                if (parser.іx < text.length) {
                    throw JsonParseException("内容后面还有多余的东西", 0)
                }
                value
            }.getOrNull()
            (parsed as? List<*>)
                ?.filterIsInstance<Map<*, *>>()
                ?.map { it.toJsonReader().toTextMessage() }
                ?: emptyList()
        }
        val mode = m.getString("mode", "").let { if (it in modes) it else "seq" }
        // getInt takes the default first and the key second; a missing "vol" gives 50.
        val vol = clampVolume(m.getInt(50, "vol"))
        val playing = m.getBoolean("playing", false)
        val rev = m.getInt(0, "rev").coerceAtLeast(0)
        val pos = m.getInt(0, "pos").coerceAtLeast(0)
        // "at" is stored as text, so non-numeric or blank text gives 0 and negative values rise to
        // 0.
        val at = m.getString("at", "").trim().toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        // With 3 tracks, idx 7 becomes 2; with no tracks the upper bound is max(-1, 0) = 0, so idx
        // is 0.
        val idx = m.getInt(0, "idx").coerceIn(0, (raw.size - 1).coerceAtLeast(0))
        return BgmState(mode, vol, playing, rev, idx, pos, at, raw, receivedAt = System.currentTimeMillis())
    }

    /**从 JSON 读出播放状态；mode 不在 [modes] 表里回 "seq"。**/
    fun parseJsonState(j: JsonReader): BgmState {
        // Unlike the saved-state path, the track list and "at" come straight from typed reader
        // calls, with no text parsing.
        val raw = j.getMapList("list").map { it.toTextMessage() }
        val mode = j.getString("mode", "").let { if (it in modes) it else "seq" }
        val vol = clampVolume(j.getInt(50, "vol"))
        val playing = j.getBoolean("playing", false)
        val rev = j.getInt(0, "rev").coerceAtLeast(0)
        val pos = j.getInt(0, "pos").coerceAtLeast(0)
        val at = j.getLong("at", 0L).coerceAtLeast(0L)
        val idx = j.getInt(0, "idx").coerceIn(0, (raw.size - 1).coerceAtLeast(0))
        return BgmState(mode, vol, playing, rev, idx, pos, at, raw, receivedAt = System.currentTimeMillis())
    }

    /**由音量和各系数算出 [0,1] 的实际增益；NaN、无穷或非正的系数按默认值处理。**/
    fun computeGain(baseVol: Int, curve: Float, late: Float, anchor: Float): Float {
        // Late is clamped, not defaulted, when infinite, so +∞ acts as 1 and -∞ as 0; only NaN
        // becomes 1.
        val l = if (late.isNaN()) 1f else late.coerceIn(0f, 1f)
        val p = baseVol.coerceIn(0, 200)
        val pNorm = p / 100f
        val c = if (curve.isNaN() || curve.isInfinite()) 0f else curve.coerceIn(0f, 2f)
        val cg = if (anchor.isNaN() || anchor <= 0f) 1f else anchor.coerceIn(0.25f, 2f)
        // At volume 100, curve 1, anchor 1 and late 1 this gives 1 × 1 × 0.5 × 1 × 0.72 = 0.36;
        // the largest raw value, 2 × 2 × 0.5 × 2 × 0.72 = 2.88, is cut to 1 before late scales it.
        val raw = pNorm * c * 0.5f * cg * 0.72f
        return raw.coerceIn(0f, 1f) * l
    }
}

/** A JSON object (a parsed Map) as the reader the parsers use. */
@Suppress("UNCHECKED_CAST")
internal fun Map<*, *>.toJsonReader(): JsonReader = ConfigMap(this as Map<String, Any?>)

/** One playlist entry of the room's music state: id, name, artist, sec, hash, fmt. */
internal fun JsonReader.toTextMessage(): BgmTrack = BgmTrack(
    getInt(0, "id"),
    getInt(0, "sec").coerceAtLeast(0),
    getString("name", ""),
    getString("artist", ""),
    getString("hash", ""),
    getString("fmt", getString("ext", "")),
)
