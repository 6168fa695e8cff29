package com.torrato.ddz

import android.util.Base64
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * One realtime link ("实时通道"): a WebSocket hand-rolled over a raw socket to ws(s)://host/ws.
 * NetworkWorker mode 0 runs the connect loop (connect, startIo, backoff), mode 1 the writer;
 * HeartbeatTask pings and drops a silent link.
 */
class ConnState(val roomId: String) {
    @Volatile var running = true
    /** Bumped for every new session and every close, so a heartbeat of an old session stops. */
    @Volatile var generation = 0L
    @Volatile var connecting = false
    /** Set when the network comes back, to cut the backoff wait short. */
    @Volatile var networkRecovered = false
    /** Armed after a network change: no message by then means the link is dead. */
    @Volatile var deadline = 0L
    @Volatile var lastRecvAt = 0L
    @Volatile var connectedAt = 0L
    val sendQueue = LinkedBlockingDeque<ByteArray>()
    @Volatile var output: OutputStream? = null
    val writeLock = Any()
    /** Sessions opened so far. */
    val reconnects = AtomicInteger()

    @Volatile private var socket: Socket? = null
    @Volatile private var input: InputStream? = null
    private var loopThread: Thread? = null
    private var writerThread: Thread? = null

    fun start() {
        loopThread = Thread(NetworkWorker(this, 0), "ddz-ws").apply { isDaemon = true; start() }
        writerThread = Thread(NetworkWorker(this, 1), "ddz-ws-send").apply { isDaemon = true; start() }
    }

    /** Ends the link for good: the loops see running=false and stop. */
    fun stop() {
        running = false
        closeSocket()
        writerThread?.interrupt()
        sendQueue.clear()
    }

    /** Opens the socket and does the HTTP Upgrade handshake; throws on any failure. */
    fun connect() {
        connecting = true
        val hp = AppSettings.parseHostPort()
            ?: throw ApiException(0, "服务器地址没配好，把软件更新到最新版再试一次", "NO_ADDR")
        val s = Socket()
        try {
            s.connect(InetSocketAddress(hp.host, hp.port), 6000)
            s.soTimeout = 8000
            val sock = if (hp.secure) {
                val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(s, hp.host, hp.port, true) as SSLSocket
                // Check the certificate against the host name, as HTTPS does.
                ssl.sslParameters = ssl.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                ssl.startHandshake()
                ssl
            } else s
            val key = ByteArray(16).also { WebSocketFrames.random.nextBytes(it) }
                .let { Base64.encodeToString(it, Base64.NO_WRAP) }
            val query = "?pid=" + URLEncoder.encode(AppSettings.orCreatePlayerId(), "UTF-8") +
                if (roomId.isNotEmpty()) "&room=" + URLEncoder.encode(roomId, "UTF-8") else ""
            val req = StringBuilder()
                .append("GET /ws").append(query).append(" HTTP/1.1\r\n")
                .append("Host: ").append(hp.address()).append("\r\n")
                .append("Upgrade: websocket\r\n")
                .append("Connection: Upgrade\r\n")
                .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                .append("Sec-WebSocket-Version: 13\r\n")
                .append("User-Agent: ").append(AppSettings.appTag).append("\r\n")
            val token = AppSettings.token
            if (token.isNotEmpty()) req.append("Authorization: Bearer ").append(token).append("\r\n")
            req.append("\r\n")
            val out = sock.getOutputStream()
            out.write(req.toString().toByteArray(Charsets.UTF_8))
            out.flush()
            val inp = BufferedInputStream(sock.getInputStream())
            val status = readHeaderLine(inp)
            val code = status.split(' ').getOrNull(1)?.toIntOrNull() ?: 0
            var accept = ""
            while (true) {
                val line = readHeaderLine(inp)
                if (line.isEmpty()) break
                val i = line.indexOf(':')
                if (i > 0 && line.substring(0, i).trim().equals("Sec-WebSocket-Accept", ignoreCase = true)) {
                    accept = line.substring(i + 1).trim()
                }
            }
            if (code == 401) {
                // The token was refused: stop the link instead of retrying it forever.
                val e = ApiException(code, "登录失效了，重新登录一下", "")
                running = false
                ApiClient.checkAuthLost(e)
                throw e
            }
            if (code != 101) throw IOException("实时通道握手没成功（HTTP $code）")
            val expect = Base64.encodeToString(
                MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.UTF_8)),
                Base64.NO_WRAP,
            )
            if (accept != expect) throw IOException("实时通道握手应答不对")
            // The heartbeat watches for silence, so reads may block as long as the link lives.
            sock.soTimeout = 0
            socket = sock
            input = inp
            output = out
            val now = System.currentTimeMillis()
            connectedAt = now
            lastRecvAt = now
            generation++
            reconnects.incrementAndGet()
            connecting = false
        } catch (t: Throwable) {
            runCatching { s.close() }
            throw t
        }
    }

    /** Runs one session: reports ONLINE, starts the heartbeat and reads until the link ends. */
    fun startIo() {
        val inp = input ?: throw IOException("实时通道没有连上")
        GameLog.network("联机 | 实时通道连上了（第 ${reconnects.get()} 次）")
        onState(NetState.ONLINE, "")
        Thread(HeartbeatTask(0, generation, this), "ddz-ws-ping").apply { isDaemon = true; start() }
        val parts = java.io.ByteArrayOutputStream()
        var partOpcode = 0
        while (running) {
            val f = WebSocketFrames.readFrame(inp)
            lastRecvAt = System.currentTimeMillis()
            when (f.opcode) {
                // Continuation of a fragmented message.
                0 -> {
                    parts.write(f.payload)
                    if (f.fin) {
                        if (partOpcode == 1) onText(parts.toString("UTF-8"))
                        parts.reset()
                    }
                }
                1, 2 -> if (f.fin) {
                    if (f.opcode == 1) onText(String(f.payload, Charsets.UTF_8))
                } else {
                    partOpcode = f.opcode
                    parts.reset()
                    parts.write(f.payload)
                }
                8 -> {
                    // The server closes: answer with a close and end the session.
                    send(WebSocketFrames.encodeControl(8, f.payload.copyOf(minOf(2, f.payload.size))))
                    return
                }
                9 -> send(WebSocketFrames.encodeControl(10, f.payload))
                else -> {}
            }
        }
    }

    private fun onText(text: String) {
        val msg = parseLine(text)
        if (msg == null) {
            GameLog.network("联机 | 收到一行看不懂的消息，丢掉（${text.take(60)}）")
            return
        }
        ApiClient.dispatchMessage(msg)
    }

    /** Writes one frame at once, under writeLock. */
    private fun send(frame: ByteArray) {
        val out = output ?: return
        try {
            synchronized(writeLock) {
                out.write(frame)
                out.flush()
            }
        } catch (e: IOException) {
            closeSocket()
        }
    }

    fun closeSocket() {
        val s = socket
        socket = null
        input = null
        output = null
        generation++
        runCatching { s?.close() }
    }

    /** Drops this session; the connect loop notices and connects again. */
    fun reconnect() {
        GameLog.network("联机 | 断开重连")
        closeSocket()
    }

    fun onState(state: NetState, reason: String) {
        // A stopped link only reports OFF, and only once it was asked to stop; a link another one replaced says nothing.
        if (!running && state != NetState.OFF || ApiClient.socket.let { it != null && it !== this }) return
        ApiClient.postState(state, reason)
    }

    private fun readHeaderLine(inp: InputStream): String {
        val sb = StringBuilder()
        while (sb.length < 8192) {
            val c = inp.read()
            if (c < 0) throw IOException("实时通道握手时连接断了")
            if (c == '\n'.code) break
            if (c != '\r'.code) sb.append(c.toChar())
        }
        return sb.toString()
    }
}
