/*
 * A callable that does one of two unrelated jobs, chosen by kind. The constructors remap their
 * arguments. For kind 0, owner holds the track id, key the source, count the bitrate, label the
 * name and detail the artist. For kind 1, owner is the activity, count and key are the partner's
 * count and key, label is the engine and detail is the partner.
 */
package com.torrato.ddz

// 两种用法：
// kind 0：提交一首在线点播的 BGM，返回服务器给的 BGM 状态（带上 pending 标记）
// kind 1：报单时敲门提示并记一笔日志
class OnlineBgmSubmit private constructor(
    @JvmField val kind: Int,
    @JvmField val owner: Any?,
    @JvmField val count: Int,
    @JvmField val key: String,
    @JvmField val label: Any?,
    @JvmField val detail: Any?
) : () -> Any {

    constructor(
        activity: MainActivity,
        partnerCount: Int,
        partnerKey: String,
        engine: GameEngine,
        partner: PlayerState
    ) : this(1, activity, partnerCount, partnerKey, engine, partner)

    constructor(
        source: String,
        br: Int,
        id: String,
        name: String,
        artist: String
    ) : this(0, id, br, source, name, artist)

    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                // LinkedHashMap keeps the body fields in the order they are inserted.
                val body = LinkedHashMap<String, Any>()
                body["source"] = key
                body["id"] = owner as String
                body["name"] = label as String
                val artist = detail as String
                // An empty artist is left out, and a bitrate of 0 or less omits "br".
                if (artist.isNotEmpty()) {
                    body["artist"] = artist
                }
                if (count > 0) {
                    body["br"] = count
                }
                val resp = ApiClient.request("POST", "/api/rooms/bgm/online", body, 120000)
                val state = BgmList.parseJsonState(resp.optObject("bgm"))
                // pending is true for any nonzero value read from the response.
                state.copy(pending = resp.optInt(0, "pending") != 0)
            }
            else -> {
                val activity = owner as MainActivity
                val speaker = activity.speaker
                val announcer = activity.announcer
                speaker.playSound("knock")
                Haptics.playTurn()
                // Stores count under the partner key, so alarmSaid keeps the latest announced
                // count for each key.
                activity.alarmSaid[key] = count
                val who = (label as GameEngine).callNameAt((detail as PlayerState).index)
                // Only a network game on the non-host side is logged as the guest; hosts and
                // offline play share the other label.
                val side = if (activity.netGame && !activity.netHostSide) "客人" else "房主/单机"
                GameLog.log("报单 | $who 剩 $count 张，真的开口了（${side}这一侧）")
                // Kind 1 has no result to return, so it yields Unit.
                Unit
            }
        }
    }
}
