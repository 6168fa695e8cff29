/*
 * Routes the result of one asynchronous call back into MainActivity, choosing the handling by the
 * integer kind given at construction and using target as the key the call was about. Most kinds
 * split on Result success or failure. The success side casts the value to the type that kind
 * expects and updates fields on the activity or on AppSettings, ThemeConfig or MusicSearchState,
 * then gives a sound, haptic and spoken feedback and refreshes the affected page. The failure side
 * passes the exception through AccessibilityHelper.describe into speech or a log line. Kinds 4 and
 * 5 ignore failures and only forward a string reply.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Lambda

/**
 * Extends kotlin.jvm.internal.Lambda with arity 1 and also implements the one-argument function
 * type, so an instance can be passed wherever a (Result<Any?>) -> Unit callback is expected.
 */
class LambdaResultHandler(
    val activity: MainActivity,
    val target: String,
    val kind: Int
) : Lambda<Unit>(1), (Result<Any?>) -> Unit {

    /**
     * Same object with target and activity given in the other order; it only forwards to the
     * primary constructor.
     */
    constructor(target: String, activity: MainActivity, kind: Int) : this(activity, target, kind)

    /**
     * Each successful branch casts getOrNull() without a check, so a kind paired with a value of
     * another type throws ClassCastException here rather than reaching the failure path.
     */
    override fun invoke(result: Result<Any?>) {
        // Kinds 0 through 10 have explicit branches; every other value, negative ones included,
        // falls to the else branch that applies a room background state.
        when (kind) {
            0 -> {
                val error = result.exceptionOrNull()
                if (error == null) {
                    // A null success value would fail this non-null String cast.
                    val reply = result.getOrNull() as String
                    activity.speaker.playSound("enter")
                    Haptics.playConfirm()
                    // The uid is trimmed before removal, so a target of " 42 " removes "42"; a
                    // blank target skips the settings write but still runs the navigation and
                    // speech below.
                    val uid = target.trim()
                    if (uid.isNotEmpty()) {
                        // Writes back the stored admins minus this uid; if the uid is absent the
                        // written value equals the old one.
                        AppSettings.setRoomAdmins(AppSettings.getRoomAdmins() - uid)
                    }
                    // Navigation happens before the reply is spoken, and the reply gets a trailing
                    // full stop.
                    activity.menu.goBack(false, MenuCallback(7, activity))
                    activity.speak(reply + "\u3002")
                } else {
                    activity.speaker.playSound("GiveError")
                    Haptics.playError()
                    val msg = "\u6ca1\u6539\u6210\uff0c" + AccessibilityHelper.describe(error)
                    activity.speak(msg)
                }
            }
            // Fills in a display name for one admin uid. On failure only a log line is written, so
            // the admin page keeps whatever name it had.
            1 -> {
                val error = result.exceptionOrNull()
                if (error == null) {
                    val user = result.getOrNull() as UserProfile2
                    val nick = user.nick
                    // Falls back to username when nick is blank, e.g. nick "" and username "bob"
                    // gives "bob". If both are blank nothing is stored and the page is not
                    // refreshed.
                    val name = if (nick.isBlank()) user.username else nick
                    if (!name.isBlank()) {
                        activity.adminNicks[target] = name
                        Logger.flow("\u623f\u95f4 | \u7ba1\u7406\u5458\u540d\u5355\u8865\u540d\u5b57\uff1a" + target + " -> " + name)
                        activity.refreshAdminPage(false)
                    }
                } else {
                    Logger.flow("\u623f\u95f4 | \u7ba1\u7406\u5458\u540d\u5355\u8865\u540d\u5b57\u5931\u8d25\uff1a" + target + "\uff08" + AccessibilityHelper.describe(error) + "\uff09")
                }
            }
            // Handles a fetched ranking page whose title is target. The log line records the total
            // count, the rows returned in this batch and the player's own rank and score.
            2 -> {
                val error = result.exceptionOrNull()
                if (error == null) {
                    val ranking = result.getOrNull() as GameSummary
                    val log = "\u6392\u884c\u699c | \u300c" + target + "\u300d\u56de\u6765\u4e86\uff1a\u699c\u4e0a " + ranking.count +
                        " \u4eba\uff0c\u8fd9\u6b21\u7ed9\u4e86 " + ranking.rows.size + " \u884c\uff0c\u6211\u662f\u7b2c " + ranking.myRank +
                        " \u540d\uff08" + ranking.myScore + " \u5206\uff09"
                    Logger.flow(log)

                    // Drops stale results: if the user has navigated away, the top title no longer
                    // equals target, so the server data is logged and the menu is left untouched.
                    if (activity.menu.topTitle() != target) {
                        Logger.flow("\u6392\u884c\u699c | \u7528\u6237\u5df2\u7ecf\u79bb\u5f00\u8fd9\u4e00\u9875\uff0c\u670d\u52a1\u5668\u90a3\u4efd\u53ea\u8bb0\u65e5\u5fd7\u3001\u4e0d\u66ff\u6362")
                    } else {
                        // Rebuilds the items of the still-open page in place and announces a ready
                        // line built from the same ranking.
                        val menuItems = activity.rankItems(ranking)
                        activity.menu.updatePage(target, menuItems, false)
                        val readyLine = activity.rankReadyLine(ranking)
                        activity.hostAnnounce(listOf(TextPayload(readyLine)), false)
                    }
                } else {
                    // Failure is logged as an error and also spoken, unlike kind 1, which only
                    // logs.
                    Logger.error("\u6392\u884c\u699c | \u300c" + target + "\u300d\u6ca1\u53d6\u5230\uff1a" + AccessibilityHelper.describe(error))
                    activity.speaker.playSound("GiveError")
                    activity.speak("\u8fd9\u4e2a\u6392\u884c\u699c\u6682\u65f6\u53d6\u4e0d\u5230\uff0c\u7f51\u7edc\u597d\u4e00\u70b9\u7684\u65f6\u5019\u518d\u70b9\u4e00\u4e0b\u3002")
                }
            }
            // Switches the room background to the picture keyed by target after the server accepts
            // the change.
            3 -> {
                val error = result.exceptionOrNull()
                if (error == null) {
                    activity.menuSfx("enter")
                    Haptics.playConfirm()
                    activity.speak("\u6362\u6210\u8fd9\u4e00\u5f20\u4e86\u3002")
                    val str = target
                    Logger.flow("\u623f\u95f4\u80cc\u666f | \u623f\u4e3b\u5207\u5230\u7f16\u53f7 $str")
                    // The stored background mode becomes "image" before the library copy and the
                    // download are made.
                    ThemeConfig.setRoomBackground("image")
                    val roomBgLib2 = activity.roomBgLib
                    // Same library, with the chosen picture as the current one
                    val updatedLib = if (roomBgLib2 != null) {
                        // Mode, enabled and count carry over, and the items are copied into a new
                        // ArrayList, so the new object does not share the old list instance.
                        RoomOptions2(
                            roomBgLib2.mode,
                            roomBgLib2.enabled,
                            target,
                            ArrayList(roomBgLib2.items),
                            roomBgLib2.count
                        )
                    } else {
                        // With no library loaded yet, roomBgLib stays null, but the download and
                        // page refresh below still run.
                        null
                    }
                    activity.roomBgLib = updatedLib
                    // Downloads using the current server room id together with the chosen picture
                    // key.
                    activity.downloadRoomBg(activity.srvRoomId, target)
                    activity.refreshRoomBgPage()
                } else {
                    val describe = AccessibilityHelper.describe(error)
                    Logger.error("\u623f\u95f4\u80cc\u666f | \u5207\u56fe\u6ca1\u6210\u529f\uff1a$describe")
                    val msg = "\u6ca1\u80fd\u6362\u6210\u8fd9\u4e00\u5f20\uff1a$describe"
                    activity.speak(msg)
                }
            }
            // Failures are dropped silently here: getOrNull() is null then, so the String check
            // fails and nothing happens.
            4 -> {
                val reply = result.getOrNull()
                if (reply is String) {
                    if (activity.taoyuanOn && !reply.isBlank() && !reply.equals("ok")) {
                        // Forwarded only when taoyuanOn is set and the reply is neither blank nor
                        // exactly "ok". For target "u1" and reply "done" the command is
                        // "water|u1|done".
                        val cmd = "water|" + target + "|" + reply
                        val tv = activity.taoyuanView
                        tv?.socialResult(cmd)
                    }
                }
            }
            5 -> {
                val reply = result.getOrNull()
                if (reply is String) {
                    if (activity.taoyuanOn && !reply.isBlank() && !reply.equals("ok")) {
                        val cmd = "gift|" + target + "|" + reply
                        val tv = activity.taoyuanView
                        tv?.socialResult(cmd)
                    }
                }
            }
            // Same rule as kind 4, but the command is prefixed with "gift" instead of "water".
            6 -> {
                val error = result.exceptionOrNull()
                if (error == null) {
                    val str = result.getOrNull() as String
                    Logger.flow("房间 | 管理员记忆：$target 已恢复（$str）")
                    activity.refreshAdminPage(false)
                } else {
                    val describe = AccessibilityHelper.describe(error)
                    Logger.error("房间 | 管理员记忆：$target 没恢复（$describe）")
                }
            }
            // Handles a nickname search for admins. hits and found are always reset here, so the
            // page never shows results from an earlier search.
            7 -> {
                val error = result.exceptionOrNull()
                if (error == null) {
                    // Unchecked generic cast: only the list itself is checked at runtime, so a
                    // wrong element type would fail later where an element is read.
                    val list = result.getOrNull() as List<UserProfile2>
                    activity.adminHits = list
                    // An empty hit list clears adminFound and refreshes the page with false,
                    // matching the failure branch.
                    if (list.isEmpty()) {
                        activity.adminFound = null
                        activity.menuSfx("GiveError")
                        Haptics.playError()
                        val msg = "\u6ca1\u627e\u5230\u6635\u79f0\u91cc\u5e26 $target \u7684\u4eba\u3002"
                        activity.speak(msg)
                        activity.refreshAdminPage(false)
                    } else {
                        // Every hit gets a display name entry, blank ones included, unlike kind 1,
                        // which skips blank names.
                        for (up in list) {
                            val nick2 = up.nick
                            val name2 = if (nick2.isBlank()) up.username else nick2
                            activity.adminNicks[up.uid] = name2
                        }
                        val uids = list.map { it.uid }
                        AvatarCache.prefetchAvatars(uids, true)
                        // Exactly one hit becomes adminFound and the page is refreshed with true.
                        // Two or more open a pick list instead and leave adminFound as it was.
                        if (list.size == 1) {
                            val up = list.first()
                            activity.adminFound = up
                            activity.menuSfx("enter")
                            Haptics.playConfirm()
                            val msg = "\u641c\u5230\u4e86 ${up.nick.ifBlank { up.username }}\uff0c\u7f16\u53f7 ${up.uid}\u3002\u5f80\u4e0b\u6ed1\u5c31\u80fd\u770b\u5230\u4ed6\u3002"
                            activity.speak(msg)
                            activity.refreshAdminPage(true)
                        } else {
                            activity.menuSfx("enter")
                            Haptics.playConfirm()
                            val msg = "\u627e\u5230 ${list.size} \u4e2a\u4eba\uff0c\u8fdb\u53bb\u6311\u4e00\u4e2a\u3002"
                            activity.speak(msg)
                            val title = "\u641c\u5230 ${list.size} \u4e2a\u4eba"
                            activity.menu.showList(title, activity.adminHitItems())
                        }
                    }
                } else {
                    activity.adminHits = emptyList()
                    activity.adminFound = null
                    activity.menuSfx("GiveError")
                    Haptics.playError()
                    val describe = AccessibilityHelper.describe(error)
                    val msg = "\u6ca1\u641c\u5230\uff0c$describe"
                    activity.speak(msg)
                    activity.refreshAdminPage(false)
                }
            }
            // Lookup by exact uid: a hit always becomes the single entry in adminHits and also
            // adminFound.
            8 -> {
                val error = result.exceptionOrNull()
                if (error == null) {
                    val user = result.getOrNull() as UserProfile2
                    activity.adminFound = user
                    activity.adminHits = listOf(user)
                    val name3 = user.nick
                    val name4 = if (name3.isBlank()) user.username else name3
                    activity.adminNicks[user.uid] = name4
                    AvatarCache.prefetchAvatars(listOf(user.uid), true)
                    val srvRoom = activity.srvRoom
                    // With no server room loaded the reserved list is empty, so isAdmin is false
                    // and the spoken hint offers to add the user.
                    val reservedUids = srvRoom?.reservedUids ?: emptyList<String>()
                    val isAdmin = reservedUids.contains(user.uid)
                    activity.menuSfx("enter")
                    Haptics.playConfirm()
                    // Which hint is spoken depends on whether the uid is already among the room's
                    // reserved uids.
                    val hint = if (isAdmin) "\u4ed6\u5df2\u7ecf\u662f\u7ba1\u7406\u5458\u4e86\uff0c\u5f80\u4e0b\u6ed1\u5c31\u80fd\u770b\u5230\u4ed6\u3002" else "\u5f80\u4e0b\u6ed1\u5c31\u80fd\u770b\u5230\u4ed6\uff0c\u53cc\u51fb\u90a3\u4e2a\u4eba\u5c31\u628a\u4ed6\u52a0\u4e3a\u7ba1\u7406\u5458\u3002"
                    val msg = "\u641c\u5230\u4e86 $name4\uff0c\u7f16\u53f7 ${user.uid}\u3002$hint"
                    activity.speak(msg)
                    val logMsg = "\u623f\u95f4 | \u7ba1\u7406\u5458\u641c\u7d22\u547d\u4e2d\uff1a$name3\uff08\u7f16\u53f7 ${user.uid}\uff09"
                    Logger.flow(logMsg)
                    activity.refreshAdminPage(true)
                } else {
                    activity.adminFound = null
                    activity.adminHits = emptyList()
                    activity.menuSfx("GiveError")
                    Haptics.playError()
                    val describe = AccessibilityHelper.describe(error)
                    val msg = "\u6ca1\u641c\u5230\u7f16\u53f7 $target \u7684\u4eba\uff0c$describe"
                    activity.speak(msg)
                    val logMsg = "房间 | 管理员搜索没命中：编号 $target（$describe）"
                    Logger.flow(logMsg)
                    activity.refreshAdminPage(false)
                }
            }
            // Finishes an online music search. searching and searched are set on both branches,
            // and the page is refreshed after either one.
            9 -> {
                val error = result.exceptionOrNull()
                if (error == null) {
                    val online = result.getOrNull() as OnlineSearchResult
                    activity.speaker.playSound("enter")
                    Haptics.playConfirm()
                    MusicSearchState.searching = false
                    MusicSearchState.searched = true
                    MusicSearchState.errorMessage = ""
                    // Stores at most 50 results, so 80 returned songs leave 50 in the list.
                    MusicSearchState.results = online.list.take(50)
                    // keyword and suggestions are replaced only when the response carries
                    // non-empty values; otherwise the previous ones stay.
                    if (online.source.length > 0) {
                        MusicSearchState.keyword = online.source
                    }
                    if (!online.sources.isEmpty()) {
                        MusicSearchState.suggestions = online.sources
                    }
                    // The spoken text uses MusicSearchState.query, not target, and names the first
                    // stored result by getDisplayName().
                    val msg = if (MusicSearchState.results.isEmpty()) {
                        "\u6ca1\u641c\u5230\u300a${MusicSearchState.query}\u300b\uff0c\u6362\u4e2a\u8bcd\u6216\u8005\u6362\u4e00\u5bb6\u6e90\u8bd5\u8bd5\u3002"
                    } else {
                        "\u641c\u5230 ${MusicSearchState.results.size} \u9996\uff0c\u7b2c\u4e00\u9996\u662f\u300a${MusicSearchState.results.first().getDisplayName()}\u300b\u3002"
                    }
                    // The log reports the full returned count, which can be above the 50 kept.
                    val logMsg = "在线音乐 | 搜「$target」，回来 ${online.list.size} 首（${online.source}）"
                    Logger.network(logMsg)
                    activity.speak(msg)
                } else {
                    activity.speaker.playSound("GiveError")
                    Haptics.playError()
                    val describe = AccessibilityHelper.describe(error)
                    MusicSearchState.searching = false
                    MusicSearchState.searched = true
                    MusicSearchState.results = emptyList()
                    MusicSearchState.errorMessage = describe
                    val msg = "没搜上，$describe"
                    Logger.network("在线音乐 | 搜「$target」没搜上：$msg")
                    activity.speak(msg)
                }
                // Runs after both the success and the failure branch, so the search page shows the
                // new state either way.
                activity.refreshIfOn("在线搜索歌曲")
            }
            // Reports a seat arrangement for target. The server's reply string is spoken as given,
            // with a full stop added.
            10 -> {
                val error = result.exceptionOrNull()
                if (error == null) {
                    val str = result.getOrNull() as String
                    activity.menuSfx("enter")
                    Haptics.playConfirm()
                    activity.speak("$str。")
                    val logMsg = "房间 | 座位安排成功：$str"
                    Logger.flow(logMsg)
                } else {
                    activity.menuSfx("GiveError")
                    Haptics.playError()
                    val describe = AccessibilityHelper.describe(error)
                    val msg = "没安排成：$describe"
                    activity.speak(msg)
                    val describe2 = AccessibilityHelper.describe(error)
                    val logMsg = "房间 | 安排 $target 的位子失败：$describe2"
                    Logger.error(logMsg)
                }
            }
            else -> {
                // Applies the server's background state for room target and warms the image cache
                // for its pictures. Failure is only logged.
                val error = result.exceptionOrNull()
                if (error == null) {
                    // The object is stored on the activity whole, replacing any library built by
                    // kind 3.
                    val result2 = result.getOrNull() as RoomOptions2
                    val mode = if (result2.mode.isEmpty()) "\u6ca1\u610f\u89c1" else result2.mode
                    val items = result2.items
                    val list = items.size
                    val current = result2.current
                    val currentText = if (current.isEmpty()) "\u65e0" else current
                    val logMsg = "\u623f\u95f4\u80cc\u666f | $target \u670d\u52a1\u5668\u8bf4\u300c${mode}\u300d\uff0c\u6709\u56fe=${result2.enabled}\uff0c\u5e93\u91cc\u6709 ${list} \u5f20\uff0c\u5f53\u524d=${currentText}\uff0c\u5f85\u5ba1 ${result2.count} \u5f20"
                    Logger.flow(logMsg)
                    activity.roomBgLib = result2
                    val bgKeys = items
                    // Fetch at most 12 pictures whose cached file is missing or too small
                    if (target.isNotBlank() && bgKeys.isNotEmpty()) {
                        // Keys of length 1 or less are skipped and duplicates removed before the
                        // cap. For 20 pictures, at most the first 12 distinct keys are checked.
                        val keysToUpload = bgKeys.map { ImageCache.cacheKey(target, it) }
                            .filter { it.length > 1 }
                            .distinct()
                            .take(12)
                        for (bgKey in keysToUpload) {
                            val oldCache = ImageCache.cacheFileFor(bgKey)
                            // A key is scheduled when its cache file is missing or under 512
                            // bytes, e.g. a 300-byte file. A null cache file is skipped.
                            if (oldCache != null && (!oldCache.exists() || oldCache.length() < 512)) {
                                ImageCache.scheduleUpload(bgKey)
                            }
                        }
                    }
                    // Mode is passed raw here; the fallback text built above only goes into the
                    // log.
                    activity.applyRoomBgMode(target, result2.mode, result2.enabled, current)
                    activity.refreshRoomBgPage()
                } else {
                    val describe = AccessibilityHelper.describe(error)
                    val logMsg = "房间背景 | 状态没取到：$describe"
                    Logger.error(logMsg)
                }
            }
        }
    }
}
