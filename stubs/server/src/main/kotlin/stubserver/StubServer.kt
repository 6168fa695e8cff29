// Stand-in for the game's server (not the real server): a plain in-memory server that answers the endpoints the
// app calls, from what the clients sent, and relays the realtime link (/ws). See README, "Stand-ins".
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URLDecoder

/** A refusal: the app reads why and code from {"ok":false,"why":…,"code":…}. */
class Refuse(val why: String, val code: String = "", val status: Int = 400) : RuntimeException(why)

/** A raw reply (a file, an image) instead of the JSON envelope. */
class Bytes(val contentType: String, val data: ByteArray)

/** One HTTP request as the routes see it. */
class Call(
    val server: StubServer,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val raw: ByteArray,
) {
    /** The JSON body as a map (empty for none or for a non-object body). */
    val body: Map<String, Any?> by lazy {
        val text = raw.toString(Charsets.UTF_8).trim()
        if (!text.startsWith("{")) emptyMap()
        else try {
            @Suppress("UNCHECKED_CAST")
            (JSON.fromJson(text, Map::class.java) as Map<String, Any?>?) ?: emptyMap()
        } catch (e: JsonParseException) {
            throw Refuse("请求内容不是 JSON", "BAD_JSON")
        }
    }

    /** The account behind the bearer token, or null. */
    val userOrNull: User? by lazy {
        val auth = headers["authorization"] ?: ""
        if (auth.startsWith("Bearer ")) server.users.byToken(auth.removePrefix("Bearer ").trim()) else null
    }

    /** The account behind the bearer token; refused with HTTP 401 when there is none. */
    val user: User get() = userOrNull ?: throw Refuse("登录失效了，重新登录一下", "AUTH", 401)

    /** A body field, else a query parameter, as text ("" when absent). */
    fun str(key: String): String = when (val v = body[key] ?: query[key]) {
        null -> ""
        is Double -> if (v == Math.floor(v)) v.toLong().toString() else v.toString()
        else -> v.toString()
    }

    fun int(key: String, def: Int = 0): Int = str(key).trim().toDoubleOrNull()?.toInt() ?: def

    fun bool(key: String): Boolean = when (val v = body[key] ?: query[key]) {
        is Boolean -> v
        is Double -> v != 0.0
        null -> false
        else -> v.toString().trim().let { it == "1" || it.equals("true", true) }
    }

    /** A list field: a JSON array, or comma-joined text. */
    fun list(key: String): List<String> = when (val v = body[key] ?: query[key]) {
        is List<*> -> v.map { if (it is Double && it == Math.floor(it)) it.toLong().toString() else it.toString() }
        null -> emptyList()
        else -> v.toString().split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** This server's address as the client reached it, e.g. http://127.0.0.1:8080. */
    fun baseUrl(): String = "http://" + (headers["host"] ?: "127.0.0.1:${server.listeningPort}")
}

val JSON = GsonBuilder().disableHtmlEscaping().create()

/** A group of endpoints and realtime handlers: each area of the app has one. */
interface Area {
    fun register(s: StubServer)
}

/**
 * The server: HTTP routes "METHOD /path" -> handler, every handler run under one lock (the state is plain
 * maps), replies in the app's envelope; /ws goes to [Realtime].
 */
class StubServer(port: Int) : NanoWSD(null, port) {
    val lock = Any()
    val users = Users()
    val realtime = Realtime(this)
    private val routes = HashMap<String, (Call) -> Any?>()
    private val prefixRoutes = ArrayList<Pair<String, (Call) -> Any?>>()
    /** Per-area state, looked up by the area's class. */
    val areas = LinkedHashMap<Class<*>, Area>()

    fun route(method: String, path: String, handler: (Call) -> Any?) {
        routes["$method $path"] = handler
    }

    /** A handler for every path under [prefix] (e.g. files by name). */
    fun routePrefix(method: String, prefix: String, handler: (Call) -> Any?) {
        prefixRoutes.add("$method $prefix" to handler)
    }

    fun install(vararg list: Area) {
        for (a in list) {
            areas[a.javaClass] = a
            a.register(this)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Area> area(c: Class<T>): T = areas[c] as T

    fun startServer(): StubServer {
        // No socket read timeout: the realtime link may stay silent between heartbeats.
        start(0, true)
        return this
    }

    override fun openWebSocket(handshake: IHTTPSession): WebSocket = realtime.open(handshake)

    override fun serve(session: IHTTPSession): Response {
        // An Upgrade without a valid token is refused with 401, which the app takes as a lost login.
        if (isWebsocketRequested(session) && !realtime.accepts(session)) {
            log("GET /ws -> 401")
            return json(401, mapOf("ok" to false, "why" to "登录失效了，重新登录一下", "code" to "AUTH"))
        }
        return super.serve(session)
    }

    override fun serveHttp(session: IHTTPSession): Response {
        val method = session.method.name
        val path = session.uri
        val query = parseQuery(session.queryParameterString)
        val headers = session.headers
        val len = headers["content-length"]?.toIntOrNull() ?: 0
        val raw = if (len > 0) readN(session.inputStream, len) else ByteArray(0)
        val call = Call(this, method, path, query, headers, raw)
        val handler = routes["$method $path"]
            ?: prefixRoutes.firstOrNull { "$method $path".startsWith(it.first) }?.second
        val out: Any? = try {
            if (handler == null) throw Refuse("没有这个接口：$method $path", "NOT_FOUND", 404)
            synchronized(lock) { handler(call) }
        } catch (e: Refuse) {
            log("$method $path -> ${e.status} ${e.code} ${e.why}")
            return json(e.status, mapOf("ok" to false, "why" to e.why, "code" to e.code))
        } catch (e: Exception) {
            log("$method $path -> 500 $e")
            return json(500, mapOf("ok" to false, "why" to "服务器出错了：${e.message}", "code" to "SERVER"))
        }
        log("$method $path -> 200")
        if (out is Bytes) {
            return newFixedLengthResponse(Response.Status.OK, out.contentType, ByteArrayInputStream(out.data), out.data.size.toLong())
        }
        return json(200, mapOf("ok" to true, "data" to (out ?: emptyMap<String, Any?>())))
    }

    private fun json(status: Int, body: Any): Response {
        val st = Response.Status.lookup(status) ?: Response.Status.INTERNAL_ERROR
        return newFixedLengthResponse(st, "application/json; charset=utf-8", JSON.toJson(body))
    }

    private fun readN(input: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = input.read(buf, off, n - off)
            if (r < 0) break
            off += r
        }
        return if (off == n) buf else buf.copyOf(off)
    }

    private fun parseQuery(q: String?): Map<String, String> {
        if (q.isNullOrEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (part in q.split('&')) {
            if (part.isEmpty()) continue
            val i = part.indexOf('=')
            val k = URLDecoder.decode(if (i < 0) part else part.substring(0, i), "UTF-8")
            out[k] = if (i < 0) "" else URLDecoder.decode(part.substring(i + 1), "UTF-8")
        }
        return out
    }

    var quiet = false

    fun log(line: String) {
        if (!quiet) println("stub-server | $line")
    }

    companion object {
        /** Every area of the stand-in; a new area is added here. */
        fun allAreas(): Array<Area> = arrayOf(ConfigArea(), AccountArea(), TtsArea(), TaoyuanArea(), RtcArea(), SocialArea(), PointsArea(), RoomArea(), UpdateArea(), MusicArea())

        /** A server on [port] (0 = a free one) with every area, started. */
        @JvmStatic
        fun launch(port: Int): StubServer = StubServer(port).apply { install(*allAreas()) }.startServer()

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("PORT")?.toIntOrNull() ?: 8080
            val s = launch(port)
            println("stub-server | listening on http://127.0.0.1:${s.listeningPort} (stand-in for the game's server)")
            Thread.currentThread().join()
        }
    }
}
