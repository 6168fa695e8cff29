package com.torrato.ddz

import android.os.Handler
import android.speech.tts.TextToSpeech
import classpath.ClassPathScanner
import classpath.EntryPredicate
import classpath.ZipHeaderReader
import classpath.ZipLocalEntry
import merge.ListMerger
import request.ZipEntryRequest
import vfs.FileSystemProvider
import vfs.PathFactory
import vfs.VfsPath
import vfs.ZipBlockReader
import vfs.ZipFileSystem
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URI
import java.security.cert.X509Certificate
import java.util.Collections
import kotlin.math.max

class LambdaTask(@JvmField val kind: Int, @JvmField val payload: Any?) : () -> Any? {

    constructor() : this(3, GameLoader.gameLoader)

    constructor(kind: Int, unused: Any?, payload: Any?) : this(kind, payload)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val failure = payload as AuthFailure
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
                    sock.soTimeout = 8000
                    val inp = sock.getInputStream()
                    val req = StringBuilder()
                    var bcode = 0
                    while (req.length < 200) {
                        val m = inp.read()
                        if (m < 0) break
                        if (m == 10 && bcode == 13) break
                        req.append(m.toChar())
                        bcode = m
                    }

                    val first = (req.toString().split(' ').getOrNull(1)?.trim()?.trimStart('/') ?: "").substringBefore('?')

                    val ctx = BgmPeerShare.appContext
                    val id = run {
                        if (ctx == null || first.length != 16 || !first.all { it in "0123456789abcdef" }) return@run null
                        val del = File(ctx.cacheDir, "")
                        listOf(File(del, "$first.opus"), File(del, "$first.flac"), File(del, first + "")).firstOrNull { it.isFile && it.length() > 0L }
                    }
                    val out = sock.getOutputStream()
                    if (id == null || !id.isFile || id.length() <= 0L) {
                        BgmPeerShare.writeHttpResponse(out, "404 Not Found", 0L, "audio/mpeg")
                    } else {
                        val sz = id.length()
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
                    Logger.network("" + e::class.java.simpleName)
                } finally {
                    runCatching { sock.close() }
                }
            }
            3 -> {
                val solver = payload as GameLoader
                return GameLoader.uiInstance ?: synchronized(GameLoader.lock) {
                    GameLoader.uiInstance ?: (solver.getGameClassLoader().loadClass("")
                        .getDeclaredField("INSTANCE").get(null) as TaoyuanUi).also { GameLoader.uiInstance = it }
                }
            }
            4 -> return payload as GestureMode == GestureMode.READER
            5 -> (payload as TouchGestureDetector).multiTouchTracker.pointerCount = 0
            6 -> return ViewAction(payload as NumberKeypadView, 0)
            7 -> return (payload as JumpBattle).let { it.size().toString() + "" + it.myRank() }
            8 -> return (payload as MenuCommand).state().value
            9 -> return if (SoundSettings.isEnabled(payload as SoundCategory)) "" else ""
            10 -> (payload as TextToSpeech).apply { runCatching { stop() } }
            11 -> return ViewAction(payload as InputKeyboardView, 4)
            12 -> {
                val ctx = Haptics.appContext ?: return Unit
                val tm = Haptics.feedback ?: return Unit
                val target = payload as TtsEngine
                val pkg = target.builtinAsset ?: run { tm.enqueueBroadcast(ChatMessageUtils.textOf("没有找到这个语音库的安装包。"), true); return Unit }
                val ready = hasBundledApk(ctx)
                tm.enqueueBroadcast(listOf(TextLine(TextFormat.Formatter.format(if (ready) "正在准备安装" else "这个包装的是省流包，没有带语音库。现在从服务器下载", target.label, if (ready) "，安装包比较大，请稍等一会儿。" else "，大约 27 兆，请稍等一会儿。"))), true)
                Thread(TtsDownloadTask(ctx, pkg, ready, tm, target)).apply { isDaemon = true; start() }
            }
            13 -> {
                val ins = payload as VoiceRecorder
                return Handler(ins.recorderLazy.value.getLooper())
            }
            14 -> return (payload as CertHolder).chainSource!!.certificates().map { it as X509Certificate }
            15 -> return payload as List<*>
            16 -> return ListMerger.merge(payload as ZipEntryRequest, payload.payload)
            else -> {
                val scanner = payload as ClassPathScanner
                val loader = scanner.loader
                val roots = ArrayList<Pair<FileSystemProvider, VfsPath>>()
                for (url in Collections.list(loader.getResources(""))) {
                    val pair = if (url.protocol == "file") scanner.provider to PathFactory.fromFile(File(url.toURI())) else null
                    if (pair != null) roots.add(pair)
                }
                val index = ArrayList<Pair<ZipFileSystem, VfsPath>>()
                for (url in Collections.list(loader.getResources("META-INF/MANIFEST.MF"))) {
                    val jarUrl = url.toString()
                    var pair: Pair<ZipFileSystem, VfsPath>? = null
                    if (jarUrl.startsWith("jar:file:")) {
                        val idx = jarUrl.indexOf("!")
                        if (idx != -1) {
                            val zipPath = PathFactory.fromFile(File(URI.create(jarUrl.substring(4, idx))))
                            val fileSystem = scanner.provider
                            val predicate = EntryPredicate.DEFAULT
                            val handle = fileSystem.openReadOnly(zipPath)
                            val zip = handle.use {
                                // Scan backwards for the end of central directory record
                                var scanOffset = handle.size() - 22
                                if (scanOffset < 0L) throw IOException("not a zip: size=" + handle.size())
                                val stopOffset = max(scanOffset - 65536L, 0L)
                                val eocd = run {
                                    do {
                                        val candidate = ZipBlockReader.buffer(handle.source(scanOffset))
                                        val found = try {
                                            candidate.readIntLe() == 101010256
                                        } catch (e: Throwable) {
                                            candidate.close()
                                            throw e
                                        }
                                        if (found) return@run candidate
                                        candidate.close()
                                        scanOffset--
                                    } while (scanOffset >= stopOffset)
                                    throw IOException("not a zip: end of central directory signature not found")
                                }
                                var record: ZipEndRecord
                                val commentByteCount: Int
                                try {
                                    val diskNumber = eocd.readShortLe().toInt() and 0xffff
                                    val diskWithCentralDir = eocd.readShortLe().toInt() and 0xffff
                                    val entryCount = (eocd.readShortLe().toInt() and 0xffff).toLong()
                                    val totalEntryCount = (eocd.readShortLe().toInt() and 0xffff).toLong()
                                    if (entryCount != totalEntryCount || diskNumber != 0 || diskWithCentralDir != 0) {
                                        throw IOException("unsupported zip: spanned")
                                    }
                                    eocd.skip(4L)
                                    val centralDirectoryOffset = eocd.readIntLe().toLong() and 0xffffffffL
                                    commentByteCount = eocd.readShortLe().toInt() and 0xffff
                                    record = ZipEndRecord(entryCount, commentByteCount, centralDirectoryOffset)
                                    eocd.readUtf8(commentByteCount)
                                } catch (e: Throwable) {
                                    eocd.close()
                                    throw e
                                }
                                eocd.close()

                                // Zip64 end of central directory locator
                                val locatorOffset = scanOffset - 20
                                if (locatorOffset > 0L) {
                                    ZipBlockReader.buffer(handle.source(locatorOffset)).use { locator ->
                                        if (locator.readIntLe() == 117853008) {
                                            val diskWithZip64 = locator.readIntLe()
                                            val zip64EocdOffset = locator.readLongLe()
                                            if (locator.readIntLe() != 1 || diskWithZip64 != 0) {
                                                throw IOException("unsupported zip: spanned")
                                            }
                                            ZipBlockReader.buffer(handle.source(zip64EocdOffset)).use { zip64 ->
                                                val signature = zip64.readIntLe()
                                                if (signature != 101075792) {
                                                    throw IOException("bad zip: expected " + ZipHeaderReader.hex(101075792) + " but was " + ZipHeaderReader.hex(signature))
                                                }
                                                zip64.skip(12L)
                                                val diskNumber = zip64.readIntLe()
                                                val diskWithCentralDir = zip64.readIntLe()
                                                val entryCount = zip64.readLongLe()
                                                if (entryCount != zip64.readLongLe() || diskNumber != 0 || diskWithCentralDir != 0) {
                                                    throw IOException("unsupported zip: spanned")
                                                }
                                                zip64.skip(8L)
                                                val centralDirectoryOffset = zip64.readLongLe()
                                                record = ZipEndRecord(entryCount, commentByteCount, centralDirectoryOffset)
                                            }
                                        }
                                    }
                                }

                                val centralDirectoryOffset = record.centralDirectoryOffset
                                val entries = ArrayList<ZipLocalEntry>()
                                ZipBlockReader.buffer(handle.source(centralDirectoryOffset)).use { directory ->
                                    val entryCount = record.entryCount
                                    var i = 0L
                                    while (i < entryCount) {
                                        val entry = ZipHeaderReader.readEntry(directory)
                                        if (entry.localHeaderOffset >= centralDirectoryOffset) {
                                            throw IOException("bad zip: local file header offset >= central directory offset")
                                        }
                                        if (predicate(entry)) entries.add(entry)
                                        i++
                                    }
                                }
                                ZipFileSystem(zipPath, fileSystem, ZipHeaderReader.buildIndex(entries))
                            }
                            pair = zip to ClassPathScanner.rootPath
                        }
                    }
                    if (pair != null) index.add(pair)
                }
                return roots + index
            }
        }
        return Unit
    }
}
