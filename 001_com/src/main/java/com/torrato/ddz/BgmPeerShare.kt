/*
 * Shares cached background-music files with others in the same room, and fetches music from them.
 * scanCacheDir and onHashAnnounced fill the shared sharedHashes set. reportCachedHashes posts the
 * newest 110 of those hashes, with localPort, to the server, and onHashAnnounced starts that
 * report on a daemon thread. fetchFromPeers asks the server which peers hold a hash and downloads
 * from up to three of them through downloadFile, returning null so callers fall back to the
 * server. writeHttpResponse writes the header block for a plain HTTP/1.1 reply.
 */
package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.u3c2
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import kotlin.concurrent.thread

internal object BgmPeerShare {
    /**
     * 已经在磁盘上缓存的 bgm 的 hash 集合（16 位小写 hex，即缓存文件名去掉扩展名）。
     * 供本机向 server 报"我有什么"用。容量不限。
     *
     * 读取点：[reportCachedHashes]。
     */
    val sharedHashes: MutableSet<String> = Collections
        .synchronizedSet(LinkedHashSet())

    /** 本机对外共享的端口；<=0 表示还没就绪，不上报。 */
    @Volatile
    var localPort: Int = 0

    var shareEnabled: Boolean = false

    /** 用来找缓存目录的 Context；为空时不扫描。 */
    var appContext: Context? = null

    /** 上次上报的时间（毫秒），[onHashAnnounced] 用它做 20 秒节流。 */
    var lastReportTime: Long = 0L

    /**
     * 把当前缓存的 hash 列表报给服务端，让服务端知道『这人有这几首歌』。
     * 端口没就绪 / 没有 token / 列表为空 都会早退不报。
     *
     * 失败不会无声吞掉：HTTP 非 2xx 记一条；连接 / 写 body / 关流 任何一处抛也记一条。
     */
    fun reportCachedHashes() {
        val port = localPort
        if (port <= 0) return
        if (!AppSettings.hasApiToken) return
        // The copy is taken under the set's own lock because iterating a synchronizedSet is not
        // otherwise guarded. LinkedHashSet keeps insertion order, so with 150 hashes cached only
        // entries 41 to 150 are sent.
        val hashes = synchronized(sharedHashes) { sharedHashes.toList().takeLast(110) }  // 单次最多报 110 条
        if (hashes.isEmpty()) return
        // The time is set before the request, so a failed report still holds off the 20-second
        // re-report in onHashAnnounced.
        lastReportTime = System.currentTimeMillis()
        try {
            // A missing host/port returns from inside the try without any log line.
            val server = AppSettings.parseHostPort() ?: return
            val url = URL("${server.baseUrl()}/api/rooms/bgm/peer")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 4000
                readTimeout = 6000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "ddz-android/2.405")
                if (AppSettings.apiToken.isNotEmpty()) {
                    setRequestProperty("Authorization", "Bearer ${AppSettings.apiToken}")
                }
            }
            // The map keeps port before has in insertion order when handed to toJson.
            val body = linkedMapOf<String, Any?>("port" to port, "has" to hashes)
            val bytes = AccessibilityHelper.toJson(body).toByteArray(Charsets.UTF_8)
            conn.outputStream.use { it.write(bytes) }
            val code = conn.responseCode
            if (code !in 200..299) {
                GameLog.network("P2P | 报缓存清单回了 HTTP $code")
            }
            (if (code in 200..299) conn.inputStream else conn.errorStream)?.close()
            conn.disconnect()
        } catch (t: Throwable) {
            // Catching Throwable also covers a failing cast, write or close; only the exception's
            // class name is logged.
            GameLog.network("P2P | 报缓存清单没成：${t.javaClass.simpleName}")
        }
    }

    /**
     * 扫一遍本地缓存目录（cacheDir/tjbgm/），把已有的 bgm hash 全列出来灌进 sharedHashes。
     * 只认 .mp3 / .flac / .opus 且去掉扩展名后是 16 位小写 hex 的文件。
     */
    fun scanCacheDir() {
        val ctx = appContext ?: return
        val dir = File(ctx.cacheDir, "tjbgm")
        try {
            // list() gives null when the directory is missing or unreadable, ending the scan with
            // nothing added; only direct entries are examined.
            val entries = dir.list() ?: return
            for (name in entries) {
                val ext = when {
                    name.endsWith(".mp3") -> ".mp3"
                    name.endsWith(".flac") -> ".flac"
                    name.endsWith(".opus") -> ".opus"
                    else -> continue
                }
                val hex = name.removeSuffix(ext)
                // For example 0123456789abcdef.flac is accepted, while an uppercase stem or a
                // 15-character stem is skipped.
                if (hex.length != 16 || hex.any { it !in "0123456789abcdef" }) continue
                // Adding is idempotent, so rescans add no duplicates; this scan only adds and
                // never removes.
                sharedHashes.add(hex)
            }
        } catch (_: Throwable) {
            // 目录 list 失败就不共享，吞掉。
        }
    }

    /**
     * 按 HTTP/1.1 格式写响应头：状态行 + Content-Type + Content-Length + Connection: close + 空行。
     * length <= 0 时写 Content-Length: 0。
     *
     * @param status HTTP 状态行的状态码加短语（"200 OK" / "404 Not Found" 那种）。
     */
    @Throws(IOException::class)
    fun writeHttpResponse(out: OutputStream, status: String, length: Long, contentType: String) {
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(status).append("\r\n")
        sb.append("Content-Type: ").append(contentType).append("\r\n")
        if (length > 0) sb.append("Content-Length: ").append(length).append("\r\n")
        else sb.append("Content-Length: 0\r\n")
        sb.append("Connection: close\r\n\r\n")
        out.write(sb.toString().toByteArray(Charsets.UTF_8))
        out.flush()
    }

    /**
     * 外部可调用的"刚拿到这首歌的 hash 了，帮我报上去"入口。
     * 把 hash 加进 sharedHashes；是新加的，或者离上次上报已超过 20 秒，就在后台线程立刻报一次。
     */
    fun onHashAnnounced(hash: String) {
        // Same 16-character lowercase hex rule as scanCacheDir, so an announced hash matches a
        // cache filename stem.
        if (hash.length != 16 || hash.any { it !in "0123456789abcdef" }) return
        val added = sharedHashes.add(hash)
        // A new hash always triggers a report. A known hash announced 15 s after the last report
        // does nothing, and at 25 s it reports. The report may still return early on port, token
        // or an empty list.
        if (added || System.currentTimeMillis() - lastReportTime > 20_000) {
            thread(isDaemon = true, name = "ddz-bgm-share-ann") { reportCachedHashes() }
        }
    }

    /**
     * 去问服务器要这首歌在同房成员那儿的播源，有就拉下来放到 dest。任何环节失败都吞掉，返回 null，
     * 调用方改从服务器取。
     *
     * 先写到同目录的 dest.name + ".part"，下载成功后再改名成 dest。
     *
     * @param dest 本地落点文件。
     * @param hash 16 位 hash。
     * @return 下载成功时返回 dest；任何失败 null。
     */
    fun fetchFromPeers(dest: File, hash: String): File? {
        // Only the length is checked here; the hash is URL-encoded for the query below.
        if (hash.length != 16) return null
        // 1) 找播源列表
        val base = AppSettings.parseHostPort()?.baseUrl() ?: return null
        // Any lookup failure, including a non-2xx reply mapped to null, ends in an empty peer list
        // through getOrNull and the trailing elvis.
        val peers = runCatching {
            val url = URL("$base/api/rooms/bgm/peers?h=${URLEncoder.encode(hash, "UTF-8")}")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3000
                readTimeout = 5000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "ddz-android/2.405")
                if (AppSettings.apiToken.isNotEmpty()) {
                    setRequestProperty("Authorization", "Bearer ${AppSettings.apiToken}")
                }
            }
            val code = conn.responseCode
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText()
            } ?: ""
            conn.disconnect()
            if (code in 200..299) text else null
        }.getOrNull()?.let { raw ->
            // 简单 JSON 取 data.peers，取不出来别的都不管；整段解析完后面还有多余内容也算失败
            val root = runCatching {
                val parser = u3c2(raw, 1)
                val value = parser.ε()
                parser.pϳχ()
                // If parser.іx stops short of raw.length, the thrown JsonParseException becomes
                // null through runCatching, so the whole reply yields no peers.
                if (parser.іx < raw.length) throw JsonParseException("内容后面还有多余的东西", 0)
                value
            }.getOrNull() as? Map<*, *> ?: return@let emptyList()
            val data = root["data"] as? Map<*, *> ?: return@let emptyList()
            val list = data["peers"] as? List<*> ?: return@let emptyList()
            buildList {
                for (item in list) {
                    val m = item as? Map<*, *> ?: continue
                    val ip = m["ip"] as? String ?: continue
                    // Port may be a JSON number or a numeric string. For example "8080" becomes
                    // 8080, while "abc", null or any other type becomes 0 and the entry is
                    // dropped.
                    val pt = when (val v = m["port"]) {
                        is Number -> v.toInt()
                        is String -> v.toIntOrNull() ?: 0
                        else -> 0
                    }
                    if (pt > 0) add(ip to pt)
                }
            }
        } ?: emptyList<Pair<String, Int>>()
        if (peers.isEmpty()) return null
        // 2) 最多试 3 个，失败换下一个；都失败 null（调用方自己走服务器）
        for ((pIp, pPt) in peers.take(3)) {
            if (pPt <= 0 || pIp.isBlank()) continue
            // The same .part file is reused for each peer and deleted after each failed attempt.
            val part = File(dest.parentFile, dest.name + ".part")
            val t0 = System.currentTimeMillis()
            // downloadFile already turns errors inside its try into false. getOrDefault also
            // covers anything thrown before that try, such as a malformed URL from a bad ip.
            val ok = runCatching { downloadFile(part, "http://$pIp:$pPt/$hash") }.getOrDefault(false)
            // A zero-byte .part counts as a failure even when downloadFile reported success.
            if (ok && part.isFile && part.length() > 0) {
                // 把 .part 改名成 dest；改名失败也不抛，下面按 dest 是否可用决定返回值。
                runCatching {
                    if (dest.exists()) dest.delete()
                    part.renameTo(dest)
                }
                GameLog.network("P2P | 从同房的人 $pIp 那儿拿到了（${System.currentTimeMillis() - t0} 毫秒）")
                // Once a download succeeds no further peer is tried, whatever the rename outcome.
                return if (dest.isFile && dest.length() > 0) dest else null
            }
            runCatching { part.delete() }
        }
        GameLog.network("P2P | $hash 在别人那儿没拿到，改从服务器取")
        return null
    }

    /* 走 HttpURLConnection 把对端的字节流塞进本地文件，超时都是 2.5s，不跟随重定向。
     * 非 2xx、下载中出异常、或有 Content-Length 但长度对不上都返回 false。 */
    @Throws(IOException::class)
    fun downloadFile(dest: File, url: String): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 2500
                readTimeout = 2500
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "ddz-android/2.405")
            }
            val code = conn.responseCode
            if (code !in 200..299) return false
            // The mkdirs result is ignored; a missing directory shows up as an exception from
            // FileOutputStream, caught below as false.
            dest.parentFile?.mkdirs()
            conn.inputStream.use { inp ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(32 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        // read returns -1 at end of stream; 0 is treated the same way and ends the
                        // copy.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                    }
                }
            }
            // 长度对账：有 Content-Length 就校验，没有就直接算成功
            val cl = conn.contentLengthLong
            // For example, Content-Length 5000 with 4800 bytes written returns false; an absent
            // header (-1) accepts any length, including zero.
            return cl <= 0 || dest.length() == cl
        } catch (_: Exception) {
            return false
        } finally {
            runCatching { conn.disconnect() }
        }
    }
}
