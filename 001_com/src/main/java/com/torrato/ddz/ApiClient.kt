package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.u3c2
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

/** The same client under the names other call sites use. */
typealias HttpClient = ApiClient
typealias ServerLink = ApiClient
typealias HttpUtil = ApiClient

/**
 * The server client: JSON requests over HTTP(S) to AppSettings.parseHostPort() with the account's
 * bearer token, the background runner that hands results back to the main thread, downloads, and
 * the realtime link (a hand-rolled WebSocket, see ConnState) with its listeners.
 *
 * Replies are {"ok":true,"data":{…}} or {"ok":false,"why":"…","code":"…"}; request() returns
 * data (or the whole object when there is no data) and throws ApiException otherwise. Local
 * codes: NO_ADDR (no server address), EMPTY (blank reply), BAD_JSON (unreadable reply), NET (the
 * network failed).
 */
object ApiClient {
    const val USER_AGENT = "ddz-android/2.405"

    /** The object itself, for the call sites that write ApiClient.instance or ApiClient(). */
    @JvmStatic
    val instance: ApiClient get() = this

    operator fun invoke(): ApiClient = this

    @Volatile var appContext: Context? = null

    @JvmStatic
    fun init(ctx: Context) {
        if (appContext == null) appContext = ctx.applicationContext ?: ctx
    }

    // ---- Threads ----

    @JvmStatic
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private val threadNo = AtomicInteger()
    private val executor: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "ddz-api-" + threadNo.incrementAndGet()).apply { isDaemon = true }
    }

    @JvmStatic
    fun runOnMain(r: Runnable) {
        mainHandler.post(r)
    }

    @JvmStatic
    fun runOnMain(f: () -> Any?) {
        mainHandler.post { f() }
    }

    /**
     * Runs [io] on a background thread and hands its result, or what it threw, to [ui] on the main
     * thread. A refused login (HTTP 401, or code BANNED; not BAD_CRED / BAD_OLD, which only mean a
     * wrong password) clears the stored account and tells the listeners first.
     */
    fun <T> runAsync(io: () -> T, ui: (Result<T>) -> Unit) {
        executor.execute {
            try {
                val data = io()
                mainHandler.post { ui(Result.success(data)) }
            } catch (e: Throwable) {
                if (e is ApiException) checkAuthLost(e)
                Logger.error("接口 | " + e.message)
                mainHandler.post { ui(Result.failure(e)) }
            }
        }
    }

    /** The request objects of the friends / chat pages, run like runAsync. */
    fun <T> enqueue(work: () -> Any?, cb: (Result<T>) -> Unit) = runAsyncAny(work, cb)

    fun <T> call(work: () -> Any?, cb: (Result<T>) -> Unit) = runAsyncAny(work, cb)

    fun <T> serverTalk(work: () -> Any?, cb: (Result<T>) -> Unit) = runAsyncAny(work, cb)

    @Suppress("UNCHECKED_CAST")
    internal fun <T> runAsyncAny(work: () -> Any?, cb: (Result<T>) -> Unit) =
        runAsync(work) { r -> cb(r as Result<T>) }

    /** Clears the account and reports onAuthLost when [e] means the login is no longer valid. */
    fun checkAuthLost(e: ApiException) {
        val code = e.code
        if (code != "BAD_CRED" && code != "BAD_OLD" && (e.httpStatus == 401 || code == "BANNED")) {
            AppSettings.clearAccount()
            runOnMain { for (l in stateListeners) l.onAuthLost(e.why) }
        }
    }

    // ---- HTTP ----

    /** Server clock minus ours in ms, from the Date header of the last reply; null before any. */
    @Volatile private var clockOffsetMs: Long? = null

    /**
     * One JSON request. [body] is a Map (sent as JSON), a JSON string, or null for none. [timeoutMs]
     * 0 means the usual read timeout (15 s). [authed] false leaves out the token (login).
     */
    @JvmStatic
    @JvmOverloads
    fun request(method: String, path: String, body: Any? = null, timeoutMs: Int = 0, authed: Boolean = true): ConfigMap {
        val base = AppSettings.parseHostPort()?.baseUrl()
            ?: throw ApiException(0, "服务器地址没配好，把软件更新到最新版再试一次", "NO_ADDR")
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(base + path).openConnection() as HttpURLConnection)
            conn.requestMethod = method
            conn.connectTimeout = 6000
            conn.readTimeout = if (timeoutMs > 0) timeoutMs else 15000
            conn.useCaches = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Accept-Encoding", "gzip")
            conn.setRequestProperty("User-Agent", USER_AGENT)
            val token = AppSettings.apiToken
            if (authed && token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
            val text = when (body) {
                null -> null
                is String -> body
                else -> AccessibilityHelper.toJson(body)
            }
            if (text != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val reply = readText(if (code in 200..299) conn.inputStream else conn.errorStream, isGzipped(conn))
            if (conn.date > 0L) clockOffsetMs = conn.date - System.currentTimeMillis()
            GameLog.network("HTTP | $method ${path.substringBefore('?')} -> $code")
            return parseReply(reply, code)
        } catch (e: ApiException) {
            throw e
        } catch (e: IOException) {
            GameLog.network("HTTP | $method ${path.substringBefore('?')} 失败：${e.javaClass.simpleName} ${e.message ?: ""}")
            throw ApiException(0, AccessibilityHelper.describe(e), "NET")
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    /** request() that tries again (twice, 0.8 s then 1.6 s later) while the network fails. */
    @JvmStatic
    @JvmOverloads
    fun requestWithRetry(method: String, path: String, body: Any? = null, timeoutMs: Int = 0): ConfigMap {
        var wait = 800L
        var attempt = 0
        while (true) {
            try {
                return request(method, path, body, timeoutMs)
            } catch (e: ApiException) {
                if (e.code != "NET" || attempt >= 2) throw e
            }
            attempt++
            Thread.sleep(wait)
            wait *= 2
        }
    }

    @JvmStatic
    fun requestJson(method: String, path: String, body: Any?, timeoutMs: Int): ConfigMap = request(method, path, body, timeoutMs)

    @JvmStatic
    @JvmOverloads
    fun sendRequest(method: String, path: String, body: Any?, timeoutMs: Int = 0): ConfigMap = request(method, path, body, timeoutMs)

    fun get(method: String, path: String, body: Any?, timeoutMs: Int): ConfigMap = request(method, path, body, timeoutMs)

    /** The envelope: data (or the whole object) when ok is true, else ApiException. */
    private fun parseReply(text: String, code: Int): ConfigMap {
        if (text.isBlank()) throw ApiException(code, "服务器没有返回内容（HTTP $code）", "EMPTY")
        val root = try {
            val p = u3c2(text, 1)
            val v = p.ε()
            p.γ()
            AccessibilityHelper.toConfigMap(v)
        } catch (e: LoaderException) {
            throw ApiException(code, "服务器返回的内容看不懂（HTTP $code）", "BAD_JSON")
        }
        // Success is decided by ok, not by the HTTP status.
        if (!root.getBoolean("ok", false)) {
            throw ApiException(code, root.getString("why", ""), root.getString("code", ""))
        }
        return if (root.map["data"] is Map<*, *>) root.getMap("data") else root
    }

    @JvmStatic
    fun isGzipped(conn: HttpURLConnection): Boolean = "gzip".equals(conn.contentEncoding, ignoreCase = true)

    /** The whole body as UTF-8 text; a null stream reads as "". */
    @JvmStatic
    fun readText(stream: InputStream?, gzip: Boolean): String {
        if (stream == null) return ""
        val s = if (gzip) GZIPInputStream(stream) else stream
        return s.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    @JvmStatic
    fun isGzip(conn: HttpURLConnection): Boolean = isGzipped(conn)

    @JvmStatic
    fun readBody(stream: InputStream?, gzip: Boolean): String = readText(stream, gzip)

    /** The server's clock in epoch seconds, or 0 before any reply told it. */
    @JvmStatic
    fun serverTimeSeconds(): Long {
        val off = clockOffsetMs ?: return 0L
        return (System.currentTimeMillis() + off) / 1000L
    }

    // ---- Downloads ----

    /**
     * Downloads [url] (a full URL, or a path on our server, which then carries the token) into
     * [file]. [progress] gets the bytes written so far. Returns the file, or null on any failure
     * (the partial file is deleted).
     */
    @JvmStatic
    fun downloadFromPath(url: String, file: File, label: String, progress: ((Long) -> Unit)?): File? {
        val full = if (url.startsWith("http://") || url.startsWith("https://")) url
            else (AppSettings.parseHostPort()?.baseUrl() ?: run {
                GameLog.network("下载 | $label：服务器地址没配好")
                return null
            }) + url
        val ours = AppSettings.parseHostPort()?.let { full.startsWith(it.baseUrl()) } ?: false
        var conn: HttpURLConnection? = null
        try {
            conn = URL(full).openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 30000
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", USER_AGENT)
            val token = AppSettings.apiToken
            if (ours && token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
            val code = conn.responseCode
            if (code !in 200..299) {
                GameLog.network("下载 | $label -> HTTP $code")
                return null
            }
            file.parentFile?.mkdirs()
            var done = 0L
            conn.inputStream.use { input ->
                FileOutputStream(file).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        progress?.invoke(done)
                    }
                }
            }
            GameLog.network("下载 | $label 完成（$done 字节）")
            return file
        } catch (e: Throwable) {
            GameLog.network("下载 | $label 没下下来：${AccessibilityHelper.describe(e)}")
            runCatching { file.delete() }
            return null
        } finally {
            runCatching { conn?.disconnect() }
        }
    }

    @JvmStatic
    fun download(path: String, file: File, label: String, progress: ((Long) -> Unit)?): File? =
        downloadFromPath(path, file, label, progress)

    /**
     * The approved avatar of account [uid] into [file], our own when it is blank (the callers pass a uid:
     * AvatarCache's prefetch, or "" for our own). The ?uid= form of the path is a guess: the code doesn't hold it.
     */
    fun downloadAvatar(file: File, uid: String): Boolean =
        downloadFromPath("/api/account/avatar" + if (uid.isBlank()) "" else "?uid=" + URLEncoder.encode(uid.trim(), "UTF-8"),
            file, "头像", null) != null

    /** Background image [id] of room [roomId] into [file]. */
    fun downloadRoomBg(roomId: String, file: File, id: String): Boolean =
        downloadFromPath(
            "/api/rooms/bg/get?room=" + URLEncoder.encode(roomId, "UTF-8") + "&id=" + URLEncoder.encode(id, "UTF-8"),
            file, "房间背景", null,
        ) != null

    // ---- Voice messages and voice libraries (these server paths and fields are guessed: not in the code) ----

    /** Room voice message [id] into the cache (cacheDir/voicemsg/<id>.m4a, kept once downloaded); null on failure. */
    fun getVoiceFile(id: Int): File? {
        val ctx = Haptics.appContext ?: return null
        val file = File(File(ctx.cacheDir, "voicemsg"), "$id.m4a")
        if (file.isFile && file.length() > 0L) return file
        return downloadFromPath("/api/rooms/voice/get?id=$id", file, "语音消息 $id", null)
    }

    /** The neural voice models the server offers (one is fetched by /api/tts/model/get?name=). */
    internal fun listTtsModels(): List<TtsModel> =
        request("GET", "/api/tts/models").getMapList("models").map { m ->
            TtsModel(m.getString("id", ""), m.getString("label", m.getString("id", "")), m.getStringArray("previews"))
        }.filter { it.id.isNotEmpty() }

    /** The engine voice packs the server offers. */
    fun listVoicePacks(): List<VoicePack> =
        request("GET", "/api/tts/packs").getMapList("packs").map { m ->
            VoicePack(
                m.getString("id", ""), m.getString("label", m.getString("id", "")), m.getString("engine", ""),
                m.getString("engine_key", ""), m.getLong("size", 0L), m.getString("note", ""), m.getStringArray("voices"),
            )
        }.filter { it.id.isNotEmpty() }

    // ---- Updates ----

    /** The newest app build on [channel] (slim / full); null when the server offers none. */
    @JvmStatic
    fun checkVersion(channel: String): UpdateInfo? {
        val r = request("GET", "/api/app/version?channel=" + URLEncoder.encode(channel, "UTF-8"), null)
        if (!r.has("code") && !r.has("latest")) return null
        return UpdateInfo(
            enabled = r.getBoolean("enabled", true),
            push = r.getBoolean("push", false),
            latest = r.getString("latest", ""),
            code = r.getInt(0, "code"),
            notes = r.getString("notes", ""),
            force = r.getBoolean("force", false),
            channel = r.getString("channel", channel),
            size = r.getLong("size", 0L),
            sha256 = r.getString("sha256", ""),
            sig = r.getString("sig", ""),
            pubkeyVer = r.getInt(0, "pubkey_ver"),
            url = r.getString("url", ""),
            minCode = r.getInt(0, "min_code"),
        )
    }

    /** What the server offers over text revision [rev]: a new text table and/or a code patch. */
    fun fetchHotUpdate(rev: Int): HotUpdateResponse? {
        val r = request("GET", "/api/hot/check?rev=$rev&code=453", null)
        val t = r.getMap("text")
        val c = r.getMap("code")
        return HotUpdateResponse(
            enabled = r.getBoolean("enabled", false),
            text = if (t.map.isEmpty()) null else HotTextInfo(
                t.getInt(0, "rev"), t.getLong("size", 0L), t.getString("sha256", ""),
                t.getString("notes", ""), t.getInt(0, "min_code"), t.getString("url", ""),
            ),
            code = if (c.map.isEmpty()) null else HotPatchInfo(
                c.getInt(0, "rev"), c.getInt(0, "for_code"), c.getString("kind", ""), c.getString("mode", ""),
                c.getLong("size", 0L), c.getString("sha256", ""), c.getString("notes", ""), c.getString("url", ""),
            ),
            skip = r.getString("skip", ""),
        )
    }

    // ---- Server settings ----

    /** The mail settings once /api/mail/status answered; null before. */
    @Volatile var cachedSettings: VerifyConfig? = null

    val settings: VerifyConfig @JvmName("settingsNow") get() = cachedSettings ?: VerifyConfig.DEFAULT

    fun settings(): VerifyConfig = settings

    @JvmStatic
    fun getSettings(): VerifyConfig = settings

    @JvmStatic
    fun config(): VerifyConfig = settings

    // ---- Account, points, room ----

    /** A new session token; a blank one ends the session (logout): the realtime link goes down. */
    fun setSession(token: String) {
        if (token.isBlank()) {
            disconnect("已退出登录")
            currentRoomId = ""
        }
    }

    /** Uploads one game result (PointsRequest); [cb] gets Pair(total, per-game stats). */
    fun reportGameResult(
        game: String, delta: Int, cid: String, jumpBest: Int, ddzWin: Boolean, ddzLose: Boolean,
        note: String, facts: String, cb: (Result<Any?>) -> Unit,
    ) = runAsync(PointsRequest(delta, jumpBest, game, cid, note, facts, ddzWin, ddzLose), cb)

    /** The account's points total from the server. */
    fun fetchPoints(): Int = requestWithRetry("GET", "/api/points", null).getInt(AppSettings.getTotalScore(), "total")

    /** Resets the account's points on the server; returns the new total. */
    fun resetPoints(): Int = requestWithRetry("POST", "/api/points/reset", LinkedHashMap<String, Any?>()).getInt(0, "total")

    /** Marks the system messages read; returns how many stay unread. */
    fun syschatMarkRead(): Int = request("POST", "/api/syschat/read", LinkedHashMap<String, Any?>()).getInt(-1, "unread")

    /**
     * Changes room settings; only the non-null ones are sent. [cb] gets the line to speak: what
     * changed, or the server's reason.
     */
    fun <T> saveSettings(name: String?, timeout: Int?, voice: Boolean?, lock: String?, cb: (Result<T>) -> Unit) =
        runAsyncAny({
            val body = LinkedHashMap<String, Any?>()
            if (name != null) body["name"] = name
            if (timeout != null) body["timeout"] = timeout
            if (voice != null) body["voice"] = if (voice) 1 else 0
            if (lock != null) body["lock"] = lock
            val resp = request("POST", "/api/rooms/settings", body)
            val changed = resp.getStringArray("changed")
            if (changed.isEmpty()) resp.getString("why", "设置没变") else "已经改好了：" + changed.joinToString("，")
        }, cb)

    /** Adds an online track to the room's play list; [cb] gets the reply (bgm, pending). */
    fun <T> saveTrack(source: String, id: String, name: String, artist: String, cb: (Result<T>) -> Unit) =
        runAsyncAny({
            val body = LinkedHashMap<String, Any?>()
            body["source"] = source
            body["id"] = id
            body["name"] = name
            if (artist.isNotEmpty()) body["artist"] = artist
            request("POST", "/api/rooms/bgm/online", body, 120000).let { BgmList.parseJsonState(it.getMap("bgm")).copy(pending = it.getInt(0, "pending") != 0) }
        }, cb)

    // ---- Realtime link ----

    /** The room the realtime link belongs to ("" in the lobby). */
    @Volatile var currentRoomId: String = ""

    @JvmField
    val stateListeners = CopyOnWriteArrayList<NetListener>()

    @Volatile var connectionState: NetState = NetState.OFF
    /** Why the link is not online, as said to the user; "" when nothing to say. */
    @Volatile var stateReason: String = ""

    /** The link in use, or null when none was started. */
    @Volatile var socket: ConnState? = null

    val isOnline: Boolean @JvmName("isOnlineNow") get() = connectionState == NetState.ONLINE

    /** Sets the room permissions of admin [uid] to [features], or ([remove]) takes the admin away; [onResult] gets the
     *  reply text. The path and keys are not in the code and are guessed. */
    fun <T> checkPermissions(uid: String, features: List<String>, remove: Boolean, onResult: (Result<T>) -> Unit) =
        runAsyncAny({ request("POST", "/api/rooms/admins", linkedMapOf("uid" to uid, "features" to features, "remove" to remove)).toString() }, onResult)

    @JvmStatic
    fun isOnline(): Boolean = isOnline

    /** Opens (or keeps) the realtime link for [roomId]. */
    @Synchronized
    fun startRealtime(roomId: String) {
        currentRoomId = roomId
        val cur = socket
        if (cur != null && cur.running && cur.roomId == roomId) return
        cur?.stop()
        val s = ConnState(roomId)
        socket = s
        s.start()
    }

    /** Closes the realtime link for good; [reason] is kept as the state reason. */
    @Synchronized
    fun disconnect(reason: String) {
        val cur = socket ?: return
        socket = null
        cur.stop()
        GameLog.network("联机 | 断开实时通道：$reason")
        postState(NetState.OFF, reason)
    }

    /** Records the link state and tells every listener on the main thread. */
    fun postState(state: NetState, reason: String) {
        connectionState = state
        stateReason = reason
        runOnMain { for (l in stateListeners) l.onNetState(state, reason) }
    }

    /** A message from the server, to every listener on the main thread. */
    fun dispatchMessage(msg: NetMessage) {
        runOnMain { for (l in stateListeners) l.onNetMsg(msg) }
    }

    /** Queues [msg] on the realtime link; false when the link is not online. */
    @JvmStatic
    fun sendMessage(msg: NetMessage): Boolean {
        val s = socket ?: return false
        if (!isOnline || s.output == null) return false
        return s.sendQueue.offer(WebSocketFrames.encodeText(compressLine(msg)))
    }

    /**
     * A room chat line over the realtime link: the text, and for a voice emote its id and voice
     * ("f" / "m"). False when the link is not online.
     */
    @JvmStatic
    fun sendChat(text: String, emoteId: String, voice: String): Boolean {
        val fields = LinkedHashMap<String, String>()
        fields["text"] = text
        if (emoteId.isNotEmpty()) fields["emote"] = emoteId
        if (voice.isNotEmpty()) fields["voice"] = voice
        return sendMessage(NetMessage("CHAT", fields))
    }
}

/**
 * runAsync for work typed () -> Any? whose callback takes a narrower Result (a callback class):
 * the member runAsync is chosen whenever the types line up, this one otherwise.
 */
fun <T> ApiClient.runAsync(work: () -> Any?, cb: (Result<T>) -> Unit) = runAsyncAny(work, cb)
