/*
 * Uploads one audio file in a single POST, either into the music library (mode 0) or as room
 * background music (any other mode), and turns the JSON reply into a result. Both branches build
 * the URL from AppSettings.parseHostPort with the encoded name and an optional duration. They send
 * the same headers and body, read the reply through HttpClient.readText, and accept it only if it
 * is one JSON value with ok set to true. Failures surface as ApiException with NO_ADDR, EMPTY,
 * BAD_JSON or the server's own code, and the connection is disconnected on every path.
 */
package com.torrato.ddz

import android.gov.nist.core.JsonScanner
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * invoke returns a list of Track2 in mode 0 and a Triple otherwise, so callers must cast according
 * to the mode they passed.
 */
class UploadCall(
    private val fileName: String,
    private val seconds: Float,
    private val contentType: String,
    private val body: ByteArray,
    private val mode: Int, // 0: upload into the music library, otherwise: upload as room BGM
) : () -> Any? {
    override fun invoke(): Any? {
        when (mode) {
            0 -> {
                // With no usable address, an ApiException with HTTP code 0 is thrown before any
                // connection is opened.
                val hostPort = AppSettings.parseHostPort()
                    ?: throw ApiException(0, "服务器地址没配好，把软件更新到最新版再试一次", "NO_ADDR")
                val pathWithName =
                    "/api/music/upload?name=" + URLEncoder.encode(fileName, "UTF-8")
                val fullPath =
                    if (seconds > 0f) "$pathWithName&sec=${"%.1f".format(seconds)}"
                    else pathWithName
                val url = URL(hostPort.baseUrl() + fullPath)
                val conn = url.openConnection() as HttpURLConnection

                try {
                    conn.apply {
                        requestMethod = "POST"
                        // Connecting gives up after 6 seconds, while waiting for the reply may
                        // take up to 120 seconds.
                        connectTimeout = 6000
                        readTimeout = 120000
                        instanceFollowRedirects = false
                        useCaches = false
                        doOutput = true
                        // An empty contentType is sent as application/octet-stream.
                        setRequestProperty("Content-Type", this@UploadCall.contentType.ifEmpty { "application/octet-stream" })
                        setRequestProperty("Accept", "application/json")
                        // Because gzip is requested, HttpClient.isGzipped tells readText whether
                        // to decompress the reply.
                        setRequestProperty("Accept-Encoding", "gzip")
                        setRequestProperty("User-Agent", "ddz-android/2.405")
                        if (AppSettings.apiToken.isNotEmpty())
                            setRequestProperty("Authorization", "Bearer ${AppSettings.apiToken}")
                    }
                    // use closes the output after the whole body is written; reading responseCode
                    // then completes the request.
                    conn.outputStream.use { it.write(body) }
                    val httpCode = conn.responseCode
                    val text = HttpClient.readText(
                        if (httpCode in 200..299) conn.inputStream else conn.errorStream,
                        HttpClient.isGzipped(conn)
                    )
                    GameLog.network("HTTP | POST /api/music/upload -> $httpCode（${body.size} 字节，$fileName）")

                    // A blank reply becomes EMPTY and carries the HTTP code.
                    if (text.isBlank())
                        throw ApiException(httpCode, "服务器没有返回内容（HTTP $httpCode）", "EMPTY")
                    val root = try {
                        val scanner = JsonScanner(text, 1)
                        val parsed = scanner.parseValue()
                        scanner.skipWhitespace()
                        // anything left after the JSON value makes the reply invalid
                        if (scanner.pos < text.length)
                            throw LoaderException("内容后面还有多余的东西", 0)
                        JsonCast.toMap(parsed)
                    } catch (e: LoaderException) {
                        throw ApiException(
                            httpCode,
                            "服务器返回的内容看不懂（HTTP $httpCode）",
                            "BAD_JSON"
                        )
                    }
                    // A missing ok counts as false; the message comes from why, with a fallback,
                    // and the code defaults to empty.
                    if (!root.getBoolean("ok", false)) {
                        throw ApiException(
                            httpCode,
                            root.getString("why", "这首存不进去"),
                            root.getString("code", "")
                        )
                    }
                    // Each entry of data.music becomes a Track2. sec is rounded to whole seconds
                    // and clamped at 0 (183.5 gives 184, -2 gives 0), bytes is also clamped at 0,
                    // and ext defaults to mp3.
                    return root.getMap("data").getMapList("music").map { item ->
                        Track2(
                            id = item.getInt(0, "id"),
                            name = item.getString("name", ""),
                            sec = Math.round(item.getFloat("sec", 0f).toDouble()).toInt().coerceAtLeast(0),
                            bytes = item.getInt(0, "bytes").coerceAtLeast(0),
                            ext = item.getString("ext", "mp3")
                        )
                    }
                } finally {
                    // Disconnect errors are swallowed so they cannot replace the returned result
                    // or an ApiException already thrown.
                    runCatching { conn.disconnect() }
                }
            }
            else -> {
                // This branch repeats the mode-0 request against /api/rooms/bgm/upload; only the
                // endpoint, the fallback refusal text and the result differ.
                val hostPort = AppSettings.parseHostPort()
                    ?: throw ApiException(0, "服务器地址没配好，把软件更新到最新版再试一次", "NO_ADDR")
                val pathWithName =
                    "/api/rooms/bgm/upload?name=" + URLEncoder.encode(fileName, "UTF-8")
                val fullPath =
                    if (seconds > 0f) "$pathWithName&sec=${"%.1f".format(seconds)}"
                    else pathWithName
                val url = URL(hostPort.baseUrl() + fullPath)
                val conn = url.openConnection() as HttpURLConnection

                try {
                    conn.apply {
                        requestMethod = "POST"
                        connectTimeout = 6000
                        readTimeout = 120000
                        instanceFollowRedirects = false
                        useCaches = false
                        doOutput = true
                        setRequestProperty("Content-Type", this@UploadCall.contentType.ifEmpty { "application/octet-stream" })
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("Accept-Encoding", "gzip")
                        setRequestProperty("User-Agent", "ddz-android/2.405")
                        if (AppSettings.apiToken.isNotEmpty())
                            setRequestProperty("Authorization", "Bearer ${AppSettings.apiToken}")
                    }
                    conn.outputStream.use { it.write(body) }
                    val httpCode = conn.responseCode
                    val text = HttpClient.readText(
                        if (httpCode in 200..299) conn.inputStream else conn.errorStream,
                        HttpClient.isGzipped(conn)
                    )
                    GameLog.network("HTTP | POST /api/rooms/bgm/upload -> $httpCode（${body.size} 字节，$fileName）")

                    if (text.isBlank())
                        throw ApiException(httpCode, "服务器没有返回内容（HTTP $httpCode）", "EMPTY")
                    val root = try {
                        val scanner = JsonScanner(text, 1)
                        val parsed = scanner.parseValue()
                        scanner.skipWhitespace()
                        // anything left after the JSON value makes the reply invalid
                        if (scanner.pos < text.length)
                            // Trailing content after the JSON value is treated as a parse failure
                            // here too.
                            throw LoaderException("内容后面还有多余的东西", 0)
                        JsonCast.toMap(parsed)
                    } catch (e: LoaderException) {
                        throw ApiException(
                            httpCode,
                            "服务器返回的内容看不懂（HTTP $httpCode）",
                            "BAD_JSON"
                        )
                    }
                    if (!root.getBoolean("ok", false)) {
                        throw ApiException(
                            httpCode,
                            root.getString("why", "这首加不进去"),
                            root.getString("code", "")
                        )
                    }
                    // The result bundles the parsed background-music state with the data's id and
                    // music_id, each read with getInt and a 0 first argument.
                    val data = root.getMap("data")
                    return Triple(
                        BgmList.parseJsonState(data.getMap("bgm")),
                        data.getInt(0, "id"),
                        data.getInt(0, "music_id")
                    )
                } finally {
                    // As in mode 0, a failure in disconnect is ignored.
                    runCatching { conn.disconnect() }
                }
            }
        }
    }
}
