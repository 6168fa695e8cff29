/*
 * Turns the search arguments into a request body, posts it to the BGM search endpoint with a
 * 120_000 timeout argument, and maps the reply into an OnlineSearchResult.
 */
package com.torrato.ddz

/**
 * 点歌搜索：投 POST /api/rooms/bgm/search，解析返回的候选列表
 *
 * @param query 搜索关键词
 * @param page 页码，最小按 1 补
 * @param count 单页条数
 * @param source 音源偏好，非空才加进请求
 * @return 候选列表、这次用的音源、可用音源、credit 说明，还有 left 剩余次数，一并打包返回
 */
internal class BgmSearchTask(
    val query: String,
    val page: Int,
    val count: Int,
    val source: String
) : Function0<OnlineSearchResult?> {
    override fun invoke(): OnlineSearchResult {
        val body = LinkedHashMap<String, Any>()
        body["q"] = query
        // A page below 1 is raised to 1, so page 0 or -3 goes out as 1; count is sent unchanged.
        body["page"] = page.coerceAtLeast(1)
        body["count"] = count

        if (source.length > 0) {
            body["source"] = source
        }

        val json = HttpClient.request("POST", "/api/rooms/bgm/search", body, 120_000)
        // Each entry in "list" becomes one OnlineTrack; artist falls back to the "artists" string
        // when "artist" is absent, and every other field falls back to an empty string.
        val tracks = json.getMapList("list").map { item ->
            OnlineTrack(
                id = item.getString("id", ""),
                name = item.getString("name", ""),
                artist = item.getString("artist", item.getString("artists", "")),
                album = item.getString("album", ""),
                source = item.getString("source", "")
            )
        }
        val respSource = json.getString("source", "")
        val sources = json.getStringArray("sources")
        val credit = json.getString("credit", "")
        val left = json.getInt(-1, "left")

        return OnlineSearchResult(tracks, respSource, sources, credit, left)
    }
}
