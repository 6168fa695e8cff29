/*
 * Sends raw encoded audio in one HttpURLConnection request and waits for the JSON reply. Every
 * failure path throws AuthFailure with the HTTP status and a short code. These cover no address,
 * empty body, unparsable body and an ok=false reply. Success returns data.mid.
 */
package com.torrato.ddz

import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL

/**
 * 上传一条录好的语音：POST /api/rooms/voice，请求体就是编好的音频（audio/mp4）。
 * 直接等响应，成功时返回服务器给的 mid。
 *
 * 出错就直接抛 AuthFailure：消息是大白话，code 是服务器给的错误码。
 *
 * @param audioData 已经编好的音频，直接当请求体上传
 * @param seconds 时长（秒），按一位小数带在 sec 参数里
 */
class RoomVoiceUploadTask(
    val audioData: ByteArray,
    val seconds: Float
) : Function0<Int?> {
    override fun invoke(): Int? {
        // A missing address fails with status 0 and code NO_ADDR before any connection is opened.
        val hostPort = TextBundle.parseHostPort()

        if (hostPort == null) {
            throw AuthFailure(0, "服务器地址没配好，把软件更新到最新版再试一次", "NO_ADDR")
        } else {
            // One decimal place: 3.46 seconds gives "3.5", so the path becomes
            // /api/rooms/voice?sec=3.5.
            val secText = "%.1f".format(seconds)
            val path = "/api/rooms/voice?sec=$secText"
            val fullUrl = StringConcat.concat2(hostPort.baseUrl(), path)
            val conn = URL(fullUrl).openConnection() as HttpURLConnection

            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 6_000
                conn.readTimeout = 30_000
                // Redirects are not followed, so a 3xx status goes through the error-stream branch
                // below.
                conn.instanceFollowRedirects = false
                conn.useCaches = false
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "audio/mp4")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Accept-Encoding", "gzip")
                conn.setRequestProperty("User-Agent", "ddz-android/2.405")

                // The Authorization header is added only when the token is non-empty.
                if (TextBundle.getApiToken().length > 0) {
                    conn.setRequestProperty("Authorization", "Bearer ${TextBundle.getApiToken()}")
                }

                // use closes the output stream after the write, before getResponseCode sends the
                // request and waits for the status.
                conn.getOutputStream().use { it.write(audioData) }

                val statusCode = conn.getResponseCode()
                val isGzipEncoded = HttpClient.isGzipped(conn)
                // A 2xx reply is read from the input stream and anything else from the error
                // stream; both are decoded with the gzip flag.
                val stream = if (statusCode in 200..299) conn.getInputStream() else conn.getErrorStream()
                val text = HttpClient.readText(stream, isGzipEncoded)

                Logger.voice("HTTP | POST $path -> $statusCode（${audioData.size} 字节）")

                if (text.isBlank()) {
                    val why = "服务器没有返回内容（HTTP $statusCode）"

                    throw AuthFailure(statusCode, why, "EMPTY")
                } else {
                    // Only LoaderException is turned into BAD_JSON; other exceptions from parsing
                    // propagate unchanged.
                    val json = try {
                        val parser = android.gov.nist.core.u3c2(text, 1)
                        val value: Serializable = parser.ε()
                        parser.pϳχ()
                        // 读完一个值后后面还有字符，就当内容不合格
                        if (parser.іx < text.length) {
                            throw LoaderException("内容后面还有多余的东西", 0)
                        }
                        JsonConvert.toObject(value)
                    } catch (e: LoaderException) {
                        val why = "服务器返回的内容看不懂（HTTP $statusCode）"

                        throw AuthFailure(statusCode, why, "BAD_JSON")
                    }

                    // Even a 2xx reply throws when ok is false or missing; why defaults to a
                    // generic message and code to an empty string.
                    return if (json.getBoolean("ok", false)) {
                        json.getMap("data").getInt(-1, "mid")
                    } else {
                        val why = json.getString("why", "这条语音没发出去")
                        val code = json.getString("code", "")

                        throw AuthFailure(statusCode, why, code)
                    }
                }
            } finally {
                // disconnect runs on success and after every throw above, and errors from it are
                // swallowed.
                try {
                    conn.disconnect()
                } catch (_: Throwable) {}
            }
        }
    }
}
