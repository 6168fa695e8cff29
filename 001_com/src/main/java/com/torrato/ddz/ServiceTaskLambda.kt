/*
 * Runs many small jobs that take no arguments from one class: the kind fixed at construction picks
 * the branch that invoke runs, and the companion holds one shared instance per kind. The branches
 * cover server requests through ApiClient, a local song-sharing server and its refresh loop, lazy
 * loading of implementations through CacheStore's class loader, and text suppliers that read
 * AppSettings or MusicSearchState. Results come back as Any?, so each caller must cast to the type
 * its kind produces. Kinds 8 and 9 loop for a long time, 9 without end, so they need a background
 * thread.
 */
package com.torrato.ddz

import android.os.SystemClock
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.jvm.internal.Lambda

// Shared body for small background tasks and menu-text suppliers, picked by kind.
class ServiceTaskLambda(arity: Int, @JvmField val kind: Int) : Lambda<Any?>(arity), Function0<Any?> {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // Integer division turns nanoseconds into microseconds, e.g. 2,500,000 ns gives
                // 2,500.
                SystemClock.elapsedRealtimeNanos() / 1000L
            }
            1 -> {
                val response = ApiClient.request("GET", "/api/stats", null)
                // Each stats row becomes a BattleRow, and a blank name falls back to the name of
                // the preset resolved from the game id.
                val rows = response.getMapList("rows").map { config ->
                    val id = config.getString("game", "")
                    var gameName = config.getString("name", "")
                    if (gameName.isBlank()) {
                        gameName = GameModes.resolvePreset(config.getString("game", "")).name
                    }
                    // last_at is an Int multiplied by the Long 1000L, so the product is a Long and
                    // cannot overflow Int, e.g. 1,700 becomes 1,700,000.
                    BattleRow(id, gameName, config.getInt(0, "rounds"), config.getInt(0, "wins"), config.getInt(0, "losses"), config.getInt(0, "best"), config.getInt(0, "score"), config.getInt(0, "last_at") * 1000L)
                }
                BattleSnapshot(rows, response.getInt(0, "total_score"), response.getInt(0, "rounds"))
            }
            2 -> {
                // Posts an empty map as the body and returns the unread count from the reply,
                // passing -1 where the other reads pass 0.
                ApiClient.request("POST", "/api/syschat/read", LinkedHashMap<String, Any?>()).getInt(-1, "unread")
            }
            3 -> {
                // Joins one formatted line per friend with newlines, and an empty list gives an
                // empty string.
                ApiClient.request("GET", "/api/taoyuan/friends", null).getMapList("friends")
                    .joinToString("\n", transform = RowTextFormats.JOIN_USER_ROW)
            }
            4 -> {
                ApiClient.request("GET", "/api/taoyuan/inbox", null).getMapList("items")
                    .joinToString("\n", transform = RowTextFormats.LINE_TEXT)
            }
            5 -> {
                ApiClient.request("GET", "/api/taoyuan/load", null).getString("save", "")
            }
            6 -> {
                false
            }
            7 -> {
                try {
                    // A failure is kept as a failed Result instead of escaping, and the result is always
                    // Unit.
                    BgmPeerShare.reportCachedHashes()
                } catch (e: Throwable) {
                    Result.failure<Unit>(e)
                }
                Unit
            }
            8 -> {
                // Opens the local song-sharing port and serves each peer on its own task.
                val socket = try {
                    // The socket is created unbound so that reuseAddress can be set before bind.
                    val server = ServerSocket()
                    try {
                        server.reuseAddress = true
                    } catch (e: Throwable) {
                        Result.failure<Unit>(e)
                    }
                    // Port 0 lets the system choose a free port, and socket.localPort reads it
                    // back below.
                    server.bind(InetSocketAddress(0))
                    server
                } catch (e: Exception) {
                    GameLog.error("P2P | 发歌端口开不起来：" + e.javaClass.simpleName)
                    // If opening or binding fails, the task ends here, localPort is never set and
                    // no hashes are reported.
                    return Unit
                }
                // The port is published before the first announcement, and kind 9 only
                // re-announces while this value is above zero.
                BgmPeerShare.localPort = socket.localPort
                GameLog.flow("P2P | 本机发歌端口 " + BgmPeerShare.localPort + "（同房的人可以从这儿直连拿歌）")
                BgmPeerShare.reportCachedHashes()
                while (true) {
                    val client = try {
                        // accept blocks until a peer connects, and any exception, such as a closed
                        // socket, ends the loop.
                        socket.accept()
                    } catch (e: Exception) {
                        GameLog.error("P2P | 发歌端口不再接收：" + e.javaClass.simpleName)
                        break
                    }
                    // Each connection is handled on its own thread, so a slow peer does not stop
                    // the loop from accepting the next one.
                    thread { ActionCallback2(2, client)() }
                }
                Unit
            }
            9 -> {
                // Re-announces the cached songs every four minutes while the port is open.
                while (true) {
                    // Sleeping comes first, so the first re-announcement waits a full interval
                    // after the loop starts.
                    Thread.sleep(240000L)
                    if (BgmPeerShare.localPort > 0) {
                        BgmPeerShare.reportCachedHashes()
                    }
                }
            }
            10 -> {
                false
            }
            11 -> {
                false
            }
            12 -> {
                GameLog.flow("自检 | 下载还在继续（超过 8 秒）")
                Unit
            }
            13 -> {
                Unit
            }
            14 -> {
                // Double-checked lazy load: the unlocked read skips the lock once the object is
                // cached, and the second read under CacheStore.lock stops two threads from both
                // loading it. The object is the static INSTANCE field of a class loaded through
                // the game class loader.
                var api = CacheStore.bjMathApi
                if (api == null) {
                    synchronized(CacheStore.lock) {
                        var loaded: Any? = CacheStore.bjMathApi
                        if (loaded == null) {
                            loaded = CacheStore.getGameClassLoader().loadClass("com.torrato.ddz.BjImpl").getDeclaredField("INSTANCE").get(null)
                        }
                        api = loaded as BjMathApi
                        CacheStore.bjMathApi = api
                    }
                }
                api
            }
            15 -> {
                // reset runs on every call before the lookup, and only the constructor is cached.
                CacheStore.reset()
                var ctor = CacheStore.engineCtor
                if (ctor == null) {
                    synchronized(CacheStore.lock) {
                        ctor = CacheStore.engineCtor
                        if (ctor == null) {
                            ctor = CacheStore.getGameClassLoader().loadClass("com.torrato.ddz.TaoyuanImpl").getDeclaredConstructor()
                            CacheStore.engineCtor = ctor
                        }
                    }
                }
                // A new instance is built on each call, unlike kinds 14 and 16, which return one
                // shared object.
                ctor!!.newInstance() as TaoyuanApi
            }
            16 -> {
                // Uses the same double-checked load as kind 14, against timeoutApi.
                var api = CacheStore.timeoutApi
                if (api == null) {
                    synchronized(CacheStore.lock) {
                        var loaded: Any? = CacheStore.timeoutApi
                        if (loaded == null) {
                            loaded = CacheStore.getGameClassLoader().loadClass("com.torrato.ddz.TimeoutPolicyImpl").getDeclaredField("INSTANCE").get(null)
                        }
                        api = loaded as TimeoutApi
                        CacheStore.timeoutApi = api
                    }
                }
                api
            }
            17 -> {
                null
            }
            18 -> {
                AppSettings.defaultLimit
            }
            19 -> {
                MusicSearchState.statusText()
            }
            20 -> {
                Unit
            }
            21 -> {
                MusicSearchState.statusText()
            }
            22 -> {
                Unit
            }
            23 -> {
                TextFormat.Formatter.formatWithAffixes(AppSettings.totalScore, "积分 ", " 分")
            }
            24 -> {
                // When the turn timeout is off, fixed text replaces the seconds value.
                if (AppSettings.isTurnTimeoutOn) TextFormat.Formatter.formatSeconds(AppSettings.turnTimeout, " 秒") else "已关闭"
            }
            25 -> {
                if (AppSettings.isJumpSlow) "开着" else "关着"
            }
            26 -> {
                if (AppSettings.isJumpVibrate) "开着" else "关着"
            }
            27 -> {
                Unit
            }
            28 -> {
                // The keep-alive state is shown only while auto-networking is on, and otherwise
                // one fixed message is returned.
                if (AppSettings.isNetAuto) (if (AppSettings.isKeepAlive) "开" else "关") else "自动联网已关"
            }
            else -> Unit
        }
    }

    companion object {
        /**
         * All instances take no arguments, and each kind number matches its branch in invoke.
         */
        @JvmField val ELAPSED_MICROS = ServiceTaskLambda(0, 0)
        @JvmField val LOAD_STATS = ServiceTaskLambda(0, 1)
        @JvmField val MARK_SYSCHAT_READ = ServiceTaskLambda(0, 2)
        @JvmField val TAOYUAN_FRIENDS = ServiceTaskLambda(0, 3)
        @JvmField val TAOYUAN_INBOX = ServiceTaskLambda(0, 4)
        @JvmField val TAOYUAN_SAVE = ServiceTaskLambda(0, 5)
        @JvmField val FALSE_RESULT = ServiceTaskLambda(0, 6)
        @JvmField val REPORT_CACHED_HASHES = ServiceTaskLambda(0, 7)
        @JvmField val P2P_SERVER = ServiceTaskLambda(0, 8)
        @JvmField val P2P_REFRESH_LOOP = ServiceTaskLambda(0, 9)
        @JvmField val FALSE_RESULT_2 = ServiceTaskLambda(0, 10)
        @JvmField val FALSE_RESULT_3 = ServiceTaskLambda(0, 11)
        @JvmField val DOWNLOAD_SLOW_NOTICE = ServiceTaskLambda(0, 12)
        @JvmField val NO_OP = ServiceTaskLambda(0, 13)
        @JvmField val BJ_MATH_API = ServiceTaskLambda(0, 14)
        @JvmField val NEW_TAOYUAN = ServiceTaskLambda(0, 15)
        @JvmField val TIMEOUT_API = ServiceTaskLambda(0, 16)
        @JvmField val NULL_RESULT = ServiceTaskLambda(0, 17)
        @JvmField val DEFAULT_LIMIT = ServiceTaskLambda(0, 18)
        @JvmField val MUSIC_STATUS = ServiceTaskLambda(0, 19)
        @JvmField val NO_OP_2 = ServiceTaskLambda(0, 20)
        @JvmField val MUSIC_STATUS_2 = ServiceTaskLambda(0, 21)
        @JvmField val NO_OP_3 = ServiceTaskLambda(0, 22)
        @JvmField val TOTAL_SCORE_TEXT = ServiceTaskLambda(0, 23)
        @JvmField val TURN_TIMEOUT_TEXT = ServiceTaskLambda(0, 24)
        @JvmField val JUMP_SLOW_TEXT = ServiceTaskLambda(0, 25)
        @JvmField val JUMP_VIBRATE_TEXT = ServiceTaskLambda(0, 26)
        @JvmField val NO_OP_4 = ServiceTaskLambda(0, 27)
        @JvmField val KEEP_ALIVE_TEXT = ServiceTaskLambda(0, 28)
        /**
         * Kind 29 has no branch of its own and falls to else, returning Unit.
         */
        @JvmField val NO_OP_5 = ServiceTaskLambda(0, 29)
    }
}
