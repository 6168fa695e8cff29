/*
 * Uploads a byte payload to the server in one blocking POST and turns the JSON reply into a
 * result. Kind 0 sends to the avatar endpoint and any other kind to the room-background endpoint.
 * invoke resolves the base address from AppSettings and writes the whole payload as
 * application/octet-stream, adding a bearer token when one is stored. It then reads the reply
 * body, which must parse as one JSON value with nothing after it and must carry ok=true. Any other
 * reply raises JsonFormatException or ApiException, and the calling thread waits for up to the
 * connect and read timeouts.
 */
package com.torrato.ddz

import android.gov.nist.core.u3c2
import java.net.HttpURLConnection
import java.net.URL

// 头像（kind 0）与房间背景的二进制上传：整包 application/octet-stream，同步阻塞。
class BinaryPostTask(
        private val kind: Int,
        private val payload: ByteArray
) : () -> Any? {

    /**
     * The return type depends on kind: kind 0 returns a String state and other kinds return a Pair
     * of Boolean and String, so callers must cast to match the kind they built.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // A missing host address fails before any connection is opened, with status 0 and
                // code NO_ADDR.
                val base = AppSettings.parseHostPort()?.baseUrl()
                        ?: throw ApiException(0, "服务器地址没配好，把软件更新到最新版再试一次", "NO_ADDR")
                val url = URL(base + "/api/account/avatar")
                val conn = url.openConnection() as HttpURLConnection
                try {
                    conn.setRequestMethod("POST")
                    conn.setConnectTimeout(6000)
                    // Connecting gives up after 6 s, and each read of the reply waits up to 30 s.
                    conn.setReadTimeout(30000)
                    conn.setDoOutput(true)
                    conn.setUseCaches(false)
                    conn.setRequestProperty("Content-Type", "application/octet-stream")
                    conn.setRequestProperty("User-Agent", "ddz-android/2.405")
                    // The Authorization header is sent only when a token is stored; with an empty
                    // token the upload goes out with no credentials.
                    if (AppSettings.getApiToken().length > 0) {
                        conn.setRequestProperty("Authorization", "Bearer " + AppSettings.getApiToken())
                    }
                    // use closes the output stream after the whole payload is written, and only
                    // then is the response code requested.
                    conn.getOutputStream().use { it.write(payload) }
                    val code = conn.getResponseCode()
                    // For non-2xx codes the error stream is read, so the server's why and code
                    // fields in an error body can reach ApiException.
                    val stream = if (code !in 200..299) conn.getErrorStream() else conn.getInputStream()
                    val text = HttpClient.readText(stream, HttpClient.isGzipped(conn))
                    GameLog.network("HTTP | POST /api/account/avatar -> " + code + "（" + payload.size + " 字节）")
                    // A blank body becomes "{}", which yields an empty map, so ok defaults to
                    // false and ApiException carries the HTTP code, the default message and an
                    // empty code.
                    val json = if (text.isBlank()) "{}" else text
                    val parser = u3c2(json, 1)
                    val value = parser.ε()
                    parser.pϳχ()
                    // 解析完后还有剩余字符，视为格式错误
                    if (parser.іx < json.length) {
                        throw JsonFormatException("内容后面还有多余的东西", 0)
                    }
                    val body = JsonMaps.asMap(value)
                    // Example: a reply of 413 with {"ok":false,"why":"X"} throws ApiException(413,
                    // "X", "").
                    if (!body.getBoolean("ok", false)) {
                        throw ApiException(code, body.getString("why", "头像没能传上去"), body.getString("code", ""))
                    }
                    val data = body.getMap("data")
                    // If the server sends no state, the result is "pending".
                    return data.getString("state", "pending")
                } finally {
                    // Failures in disconnect are swallowed, so they cannot replace the value
                    // returned or the exception already thrown inside try.
                    runCatching { conn.disconnect() }
                }
            }
            else -> {
                // This branch repeats kind 0 step for step, except for the path, the failure
                // message and the result shape.
                val base = AppSettings.parseHostPort()?.baseUrl()
                        ?: throw ApiException(0, "服务器地址没配好，把软件更新到最新版再试一次", "NO_ADDR")
                val url = URL(base + "/api/rooms/bg")
                val conn = url.openConnection() as HttpURLConnection
                try {
                    conn.setRequestMethod("POST")
                    conn.setConnectTimeout(6000)
                    conn.setReadTimeout(30000)
                    conn.setDoOutput(true)
                    conn.setUseCaches(false)
                    conn.setRequestProperty("Content-Type", "application/octet-stream")
                    conn.setRequestProperty("User-Agent", "ddz-android/2.405")
                    if (AppSettings.getApiToken().length > 0) {
                        conn.setRequestProperty("Authorization", "Bearer " + AppSettings.getApiToken())
                    }
                    conn.getOutputStream().use { it.write(payload) }
                    val code = conn.getResponseCode()
                    val stream = if (code !in 200..299) conn.getErrorStream() else conn.getInputStream()
                    val text = HttpClient.readText(stream, HttpClient.isGzipped(conn))
                    GameLog.network("HTTP | POST /api/rooms/bg -> " + code + "（" + payload.size + " 字节）")
                    val json = if (text.isBlank()) "{}" else text
                    val parser = u3c2(json, 1)
                    val value = parser.ε()
                    parser.pϳχ()
                    // 解析完后还有剩余字符，视为格式错误
                    if (parser.іx < json.length) {
                        throw JsonFormatException("内容后面还有多余的东西", 0)
                    }
                    val body = JsonMaps.asMap(value)
                    if (!body.getBoolean("ok", false)) {
                        throw ApiException(code, body.getString("why", "背景没能存到服务器"), body.getString("code", ""))
                    }
                    val data = body.getMap("data")
                    // If the fields are missing, the result is (false, "").
                    return Pair(data.getBoolean("pending", false), data.getString("msg", ""))
                } finally {
                    runCatching { conn.disconnect() }
                }
            }
        }
    }
}
