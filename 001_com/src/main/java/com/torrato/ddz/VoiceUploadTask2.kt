/*
 * Uploads one voice message as a single blocking POST of the raw audio bytes, then parses the JSON
 * reply and returns the message id. The server address and bearer token come from Prefs. A missing
 * server, an empty body, unparseable JSON or ok=false each surface as ApiError, carrying the HTTP
 * code once one exists.
 */
package com.torrato.ddz

import android.gov.nist.core.u3c2
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.jvm.internal.Lambda

/** 把一段录音（audio/mp4）作为语音私信发给 [to]，返回服务器给的消息 id（mid）。 */
class VoiceUploadTask(
    @JvmField val to: String,
    @JvmField val audio: ByteArray,
    @JvmField val seconds: Float,
) : Lambda<Int>(0), () -> Int {

    override fun invoke(): Int {
        val data = audio
        val server = Prefs.server()
            ?: throw ApiError(0, "服务器地址没配好，把软件更新到最新版再试一次", "NO_ADDR")
        // The recipient is URL-encoded. sec carries one decimal, so 3.46 seconds is sent as 3.5.
        val path = "/api/dm/voice?to=" + URLEncoder.encode(to, "UTF-8") + "&sec=" + "%.1f".format(seconds)
        val conn = URL(UrlUtil.join(server.baseUrl(), path)).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 6000
            conn.readTimeout = 30000
            // Redirects are not followed, so a 3xx code is handled as the final response and read
            // from the error stream.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "audio/mp4")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Accept-Encoding", "gzip")
            conn.setRequestProperty("User-Agent", "ddz-android/2.405")
            // The Authorization header is sent only when a token is stored.
            if (Prefs.authToken().isNotEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + Prefs.authToken())
            }
            // Writes the whole array and closes the stream before the response code is read.
            conn.outputStream.use { it.write(data) }

            val code = conn.responseCode
            val gzip = HttpUtil.isGzip(conn)
            // Codes 200 to 299 read the normal stream and all others read the error stream, so
            // error bodies still reach the JSON check.
            val body = HttpUtil.readBody(if (code in 200..299) conn.inputStream else conn.errorStream, gzip)
            DebugLog.add("HTTP | POST /api/dm/voice?to=$to -> $code（${data.size} 字节）")
            if (body.isBlank()) {
                throw ApiError(code, "服务器没有返回内容（HTTP $code）", "EMPTY")
            }

            // 整段文本必须恰好是一个 JSON 值，后面只允许空白
            val json = try {
                val parser = u3c2(body, 1)
                val value = parser.ε()
                parser.pϳχ()
                // Content left after the value, with іx still short of body.length, counts as a
                // syntax error and turns into BAD_JSON below.
                if (parser.іx < body.length) {
                    throw JsonSyntaxError("内容后面还有多余的东西", 0)
                }
                JsonValues.toObj(value)
            } catch (e: JsonSyntaxError) {
                throw ApiError(code, "服务器返回的内容看不懂（HTTP $code）", "BAD_JSON")
            }
            // A missing or false ok raises ApiError with the server's why and code, or with
            // default text and an empty code.
            if (!json.getBool("ok", false)) {
                throw ApiError(code, json.getString("why", "这条语音没发出去"), json.getString("code", ""))
            }
            // Returns mid from the data object, with -1 passed as the fallback argument.
            return json.getObj("data").getInt(-1, "mid")
        } finally {
            // Runs in finally on both success and throw, and any error from disconnect itself is
            // dropped.
            runCatching { conn.disconnect() }
        }
    }
}

/** The upload URL is built with the app's text joiner under this name. */
typealias UrlUtil = Texts
