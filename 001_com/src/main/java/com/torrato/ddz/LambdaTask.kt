/*
 * LambdaTask works as one callable object that branches on an integer kind and casts its payload
 * to the type that kind expects, so a single class can take the place of many small closures.
 * Kinds 0 and 1 send events to the HttpClient listeners, and kind 2 serves a cached audio file
 * over a raw socket. Kind 3 lazily finds the shared TaoyuanUi instance, and kind 12 starts a TTS
 * install or download thread. If the kind and payload do not match, invoke throws
 * ClassCastException, and a kind with no branch returns Unit.
 */
package com.torrato.ddz

import android.os.Handler
import android.speech.tts.TextToSpeech
import java.io.File
import java.net.Socket

class LambdaTask(@JvmField val kind: Int, @JvmField val payload: Any?) : () -> Any? {

    /**
     * The no-argument form builds kind 3 around GameLoader.gameLoader.
     */
    constructor() : this(3, GameLoader.gameLoader)

    /**
     * The middle argument is dropped, and only kind and payload are kept.
     */
    constructor(kind: Int, unused: Any?, payload: Any?) : this(kind, payload)

    /**
     * A branch that does not return a value falls through to the final Unit.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val failure = payload as AuthFailure
                // Each registered listener gets the failure reason, in list order.
                for (bu in HttpClient.stateListeners) bu.onAuthLost(failure.reason)
            }
            1 -> {
                val message = payload as NetMessage
                for (bu in HttpClient.stateListeners) bu.onNetMsg(message)
            }
            2 -> {
                // Minimal HTTP handler that serves a cached audio file named by a 16-digit hex id
                val sock = payload as Socket
                try {
                    // The 8-second read timeout stops a stalled client from holding this thread
                    // forever.
                    sock.soTimeout = 8000
                    val inp = sock.getInputStream()
                    val req = StringBuilder()
                    var bcode = 0
                    // Only the request line is read, one byte at a time, and headers are never
                    // read. The loop stops at CR then LF (13, 10), at end of stream, or at 200
                    // characters.
                    while (req.length < 200) {
                        val m = inp.read()
                        if (m < 0) break
                        if (m == 10 && bcode == 13) break
                        req.append(m.toChar())
                        bcode = m
                    }

                    // For example, "GET /0123456789abcdef?x=1 HTTP/1.1" gives
                    // "/0123456789abcdef?x=1". The slash and query are removed, which leaves the
                    // 16-character id. A missing token becomes empty and later gets a 404.
                    val first = (req.toString().split(' ').getOrNull(1)?.trim()?.trimStart('/') ?: "").substringBefore('?')

                    val ctx = BgmPeerShare.appContext
                    val id = run {
                        // Only exactly 16 lowercase hex characters pass, so the name can never
                        // contain path separators or dots.
                        if (ctx == null || first.length != 16 || !first.all { it in "0123456789abcdef" }) return@run null
                        val del = File(ctx.cacheDir, "")
                        // The lookup tries .opus, then .flac, then the bare name, and the first
                        // non-empty regular file wins.
                        listOf(File(del, "$first.opus"), File(del, "$first.flac"), File(del, first + "")).firstOrNull { it.isFile && it.length() > 0L }
                    }
                    val out = sock.getOutputStream()
                    // A missing context, a bad id or no matching file all produce a 404 with a
                    // length of zero.
                    if (id == null || !id.isFile || id.length() <= 0L) {
                        BgmPeerShare.writeHttpResponse(out, "404 Not Found", 0L, "audio/mpeg")
                    } else {
                        val sz = id.length()
                        // The MIME type follows the matched file's extension, and the bare name
                        // falls back to audio/mpeg.
                        val mime = when {
                            id.name.endsWith(".opus") -> "audio/ogg"
                            id.name.endsWith(".flac") -> "audio/flac"
                            else -> "audio/mpeg"
                        }
                        BgmPeerShare.writeHttpResponse(out, "", sz, mime)
                        val buf = ByteArray(16384)
                        var sent = 0L
                        id.inputStream().buffered().use { s ->
                            while (sent < sz) {
                                val n = s.read(buf); if (n <= 0) break
                                out.write(buf, 0, n); sent += n
                            }
                        }
                        out.flush()
                        Logger.network("" + first + "" + sz / 1024 + "")
                    }
                } catch (e: Exception) {
                    // Errors are only logged by class name, and the finally block still closes the
                    // socket.
                    Logger.network("" + e::class.java.simpleName)
                } finally {
                    runCatching { sock.close() }
                }
            }
            3 -> {
                val solver = payload as GameLoader
                // This is a double-checked lookup. A cached uiInstance returns without locking.
                // Otherwise the lock lets only one thread read the INSTANCE field and cache it.
                return GameLoader.uiInstance ?: synchronized(GameLoader.lock) {
                    GameLoader.uiInstance ?: (solver.getGameClassLoader().loadClass("")
                        .getDeclaredField("INSTANCE").get(null) as TaoyuanUi).also { GameLoader.uiInstance = it }
                }
            }
            4 -> return payload as GestureMode == GestureMode.READER
            // Sets the maximum pointers to 0 and returns Unit.
            5 -> (payload as TouchGestureDetector).multiTouchTracker.maxPointers = 0
            6 -> return ViewAction(payload as NumberKeypadView, 0)
            7 -> return (payload as JumpBattle).let { it.size().toString() + "" + it.myRank() }
            8 -> return (payload as MenuCommand).state().value
            9 -> return if (AppSettings.isChannelEnabled(payload as SoundCategory)) "" else ""
            // Any failure from stop() is swallowed.
            10 -> (payload as TextToSpeech).apply { runCatching { stop() } }
            11 -> return ViewAction(payload as InputKeyboardView, 4)
            12 -> {
                // Without an app context or a feedback sink, this branch does nothing.
                val ctx = Haptics.appContext ?: return Unit
                val tm = Haptics.feedback ?: return Unit
                val target = payload as TtsEngine
                // With no built-in asset, the user hears a not-found message and nothing is
                // installed.
                val pkg = target.builtinAsset ?: run { tm.enqueueBroadcast(ChatMessageUtils.textOf("没有找到这个语音库的安装包。"), true); return Unit }
                // ready chooses between installing the bundled APK and downloading. Both the
                // spoken message and TtsDownloadTask get this choice.
                val ready = hasBundledApk(ctx)
                tm.enqueueBroadcast(listOf(TextLine(TextFormat.Formatter.format(if (ready) "正在准备安装" else "这个包装的是省流包，没有带语音库。现在从服务器下载", target.label, if (ready) "，安装包比较大，请稍等一会儿。" else "，大约 27 兆，请稍等一会儿。"))), true)
                Thread(TtsDownloadTask(ctx, pkg, ready, tm, target)).apply { isDaemon = true; start() }
            }
            13 -> {
                val ins = payload as VoiceRecorder
                // Reading .value creates the recorder on first use, and the Handler is bound to
                // its looper.
                return Handler(ins.recorderLazy.value.getLooper())
            }
            // kinds 14-16 and the rest were merged-in library lambdas (certificate chain, zip/class-path scanning); no app code builds them
        }
        return Unit
    }
}
