package com.torrato.ddz

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 桃园清城的联网世界：游戏照旧在本地模块里跑（[currentApi]），这个客户端把对时、存档、翻页、问邻家和
 * 集市/兑换交给世界主机 [base]（每次带上 [key]）。网络活儿都在 [executor] 的单线程里按顺序做（SyncTask、
 * PeekTask、MultiTaskRunnable 25），回来的话排进 [messages]，先于模块自己的话被取走念出。
 */
class TaoyuanSyncClient private constructor(val base: String, val key: String, private val local: TaoyuanApi) : TaoyuanApi by guarded(local) {

    constructor(base: String, key: String, factory: () -> TaoyuanApi) : this(base, key, factory())

    /** The local module while the client is open. */
    val currentApi: TaoyuanApi? get() = if (closed) null else local

    /** Which world the player picked (sent with every request). */
    @Volatile var variant = 0

    /** Connect and read timeout of one request. */
    val timeoutMs = 8000

    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Set once by the view's release; no new work is queued after that. */
    @Volatile var closed = false

    /** Guards [messages] and every module call: the worker's, and the main thread's through [guarded] (the module is the lock). */
    val lock: Any = local

    /** Lines from the world host, spoken before the module's own. */
    val messages = ArrayDeque<String>()

    @Volatile var userId = 0

    /** The first row of the page last pulled. */
    @Volatile var fromIndex = 0

    private var offline = false

    override fun start(uid: Int, name: String, content: String, save: String): String {
        userId = uid
        local.setWorldMode(true)
        val reply = local.start(uid, name, content, save)
        post(SyncTask(this, 2))
        post(SyncTask(this, 3))
        return reply
    }

    override fun takeSpeech(): String = synchronized(lock) { messages.removeFirstOrNull() ?: local.takeSpeech() }

    /** A save also goes up to the world; a resync pulls the page again. */
    override fun takeCommand(): String {
        val cmd = synchronized(lock) { local.takeCommand() }
        when (cmd) {
            "save" -> post(SyncTask(this, 0))
            "resync" -> post(SyncTask(this, 5))
        }
        return cmd
    }

    /** In the world the social requests go to the world host: a neighbour's yard through PeekTask, the rest through handleCommand (MultiTaskRunnable 25). */
    override fun takeSocial(): String {
        val s = synchronized(lock) { local.takeSocial() }
        if (s.startsWith("peek|")) post(PeekTask(this, s.substringAfter('|').toIntOrNull() ?: 0, 1))
        else if (s.isNotEmpty()) post(MultiTaskRunnable(25, this, s))
        return ""
    }

    private fun post(task: Runnable) {
        if (closed) return
        try { executor.execute(task) } catch (e: Throwable) { logMessage("任务没排上：" + e.javaClass.simpleName) }
    }

    /** POSTs [fields] (plus key and variant) as a form to base + [path]; the reply body, or an exception. */
    fun postForm(path: String, fields: Map<String, String>): String {
        val all = LinkedHashMap(fields)
        all["key"] = key
        all["variant"] = variant.toString()
        val body = all.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
        val conn = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (code !in 200..299) throw java.io.IOException("HTTP $code $path")
            return text
        } finally {
            conn.disconnect()
        }
    }

    /** The first failure after being online says so once; [notifyOnline] clears it. Call under [lock]. */
    fun queueOfflineNotice(what: String) {
        if (offline) return
        offline = true
        messages.addLast("${what}没连上桃园世界，先接着在本地玩。")
        logMessage("$what 连不上 $base")
    }

    /** A request got through. Call under [lock]. */
    fun notifyOnline() {
        if (!offline) return
        offline = false
        messages.addLast("又连上桃园世界了。")
    }

    /** Uploads the save and its snapshot. */
    fun pushSave() {
        val (save, snap) = synchronized(lock) { local.saveText() to local.snapshotText() }
        if (save.isEmpty()) return
        val r = try {
            postForm("/save", mapOf("uid" to userId.toString(), "save" to save, "snap" to snap))
        } catch (e: Throwable) {
            synchronized(lock) { queueOfflineNotice("存档") }
            return
        }
        synchronized(lock) {
            notifyOnline()
            extractField(r, "err").takeIf { it.isNotBlank() }?.let { messages.addLast(it) }
        }
    }

    /** Pulls the world's page from [index] (market rows, points, friends) into the module; [full] from the start. */
    fun pull(index: Int, full: Boolean) {
        val r = try {
            postForm("/pull", mapOf("uid" to userId.toString(), "from" to index.toString(), "full" to if (full) "1" else "0"))
        } catch (e: Throwable) {
            synchronized(lock) { queueOfflineNotice("翻页") }
            return
        }
        synchronized(lock) {
            notifyOnline()
            fromIndex = index
            val a = currentApi ?: return
            extractField(r, "market").takeIf { it.isNotEmpty() }?.let { a.marketLoad(it) }
            extractField(r, "points").toIntOrNull()?.let { a.pointsLoad(it) }
            extractField(r, "friends").takeIf { it.isNotEmpty() }?.let { a.socialLoad(it) }
            extractField(r, "say").takeIf { it.isNotBlank() }?.let { messages.addLast(it) }
        }
    }

    /** Asks the world about neighbour [index]'s yard; the brief goes to the module as a peek result. */
    fun pullNeighbour(index: Int) {
        val r = postForm("/peek", mapOf("uid" to userId.toString(), "who" to index.toString()))
        synchronized(lock) {
            notifyOnline()
            val said = currentApi?.socialResult("peek|" + extractField(r, "brief")) ?: ""
            if (said.isNotEmpty()) messages.addLast(said)
        }
    }

    /** One market or exchange request of the module; the host's result line goes back to the module. */
    fun handleCommand(ev: String) {
        val r = postForm("/cmd", mapOf("uid" to userId.toString(), "cmd" to ev))
        synchronized(lock) {
            notifyOnline()
            val result = extractField(r, "result").ifBlank { extractField(r, "err").let { if (it.isBlank()) "" else "error|$it" } }
            val said = if (result.isEmpty()) "" else currentApi?.socialResult(result) ?: ""
            if (said.isNotEmpty()) messages.addLast(said)
        }
    }

    companion object {
        /** Where the client's log lines go (the view logs them). */
        @Volatile var logListener: ((String) -> Unit)? = null

        fun logMessage(s: String) {
            logListener?.invoke("桃园世界 | $s")
        }

        /** [api] with each call made under its own lock, so the main thread's calls wait for the worker's. */
        private fun guarded(api: TaoyuanApi): TaoyuanApi = java.lang.reflect.Proxy.newProxyInstance(TaoyuanApi::class.java.classLoader, arrayOf(TaoyuanApi::class.java)) { _, m, args ->
            synchronized(api) { try { m.invoke(api, *(args ?: emptyArray())) } catch (e: java.lang.reflect.InvocationTargetException) { throw e.targetException } }
        } as TaoyuanApi

        /** One field of a JSON reply as text; blank when the reply or the field is missing. */
        fun extractField(r: String, name: String): String =
            runCatching { JSONObject(r).optString(name, "") }.getOrDefault("")
    }
}
