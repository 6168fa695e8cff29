/*
 * Callback that receives one Result for a local track during import and routes it by kind. Kind 0
 * takes an online fetch result, kind 1 a search result, and any other kind an upload result. Kind
 * 0 success and every kind-2 outcome update a counter on the activity and then call advanceImport,
 * so the import moves on. Kind 1 never advances by itself: it hands the track to addOnline or
 * uploadLocal, and kind-0 failure likewise falls back to uploadLocal.
 */
package com.torrato.ddz

import java.util.Locale

class ImportHandler(private val activity: MainActivity, private val item: LocalTrack, private val kind: Int) :
    Function1<Result<Any?>, Unit> {

    /**
     * Without an explicit kind the handler treats its result as a search result.
     */
    constructor(activity: MainActivity, item: LocalTrack) : this(activity, item, 1)

    override fun invoke(po: Result<Any?>) {
        // On failure value is null and e holds the cause; on success e is null.
        val value = po.getOrNull()
        val e = po.exceptionOrNull()
        when (kind) {
            0 -> {
                if (e == null) {
                    // A successful fetch must carry a BgmState, or the cast throws.
                    activity.applyBgm(value as BgmState)
                    activity.importOnline++
                    activity.advanceImport()
                } else {
                    GameLog.flow("本机音乐 | 在线抓《" + item.title + "》失败：" + e.message + "（改走上传）")
                    activity.uploadLocal(item)
                }
            }
            1 -> {
                var match: OnlineTrack? = null
                if (e == null) {
                    val candidates = (value as OnlineSearchResult).list
                    // Title and album are joined and lowercased with Locale.ROOT, so the skip test
                    // runs on one lowercase string.
                    val text = (item.title + " " + item.album).lowercase(Locale.ROOT)
                    // a local track containing any skip word is never matched to an online one
                    if (TrackMatcher.skipWords.none { text.contains(it) }) {
                        // The first candidate passing both checks wins. Normalized names must be
                        // non-empty and equal, otherwise the candidate is rejected at once.
                        match = candidates.firstOrNull { online ->
                            val title = TrackMatcher.normalize(item.title)
                            val onlineName = TrackMatcher.normalize(online.name)
                            if (title.isEmpty() || onlineName.isEmpty() || title != onlineName) {
                                return@firstOrNull false
                            }
                            val artist = TrackMatcher.normalize(item.artist)
                            val onlineArtist = TrackMatcher.normalize(online.artist)
                            // Artists only need to overlap: an empty artist on either side passes,
                            // otherwise one must contain the other, so "a" and "a b" match.
                            artist.isEmpty() || onlineArtist.isEmpty() || artist.contains(onlineArtist) ||
                                onlineArtist.contains(artist)
                        }
                    }
                } else {
                    GameLog.flow("本机音乐 | 搜《" + item.title + "》没成：" + e.message + "（改走上传）")
                }
                // Search failure, a skip word and no matching candidate all fall through to
                // uploading the local file.
                val found = match
                if (found != null) {
                    GameLog.flow("本机音乐 | 《" + item.title + "》在线有：" + found.source + "/" + found.id)
                    activity.addOnline(item, found)
                } else {
                    GameLog.flow("本机音乐 | 《" + item.title + "》在线没有，上传本机的")
                    activity.uploadLocal(item)
                }
            }
            else -> {
                if (e == null) {
                    // An upload result is a Triple whose first element is the BgmState; the other
                    // two elements are ignored here.
                    val bgm = (value as Triple<*, *, *>).first as BgmState
                    activity.applyBgm(bgm)
                    activity.importUp++
                    activity.advanceImport()
                } else {
                    GameLog.flow("本机音乐 | 传《" + item.title + "》失败：" + e.message)
                    // A failed upload is counted and still advances, so the remaining tracks keep
                    // importing.
                    activity.importFail++
                    activity.advanceImport()
                }
            }
        }
    }
}
