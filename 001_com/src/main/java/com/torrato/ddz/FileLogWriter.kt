/*
 * Queues masked, time-stamped log lines for a daemon thread that writes them to the session log,
 * and uploads finished logs gzip-compressed over HTTP POST. init must run first: it moves the
 * previous session file into the upload directory, opens the new writer and starts the thread.
 * Before that, appendLine and dumpCrash do nothing. The shared lock keeps thread writes and the
 * crash dump apart, and closed stops all later logging.
 */
package com.torrato.ddz

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.GZIPOutputStream

/**
 * 文件日志与上报：日志行脱敏后带时间入队；崩溃现场直写并封停；gzip POST 上报；设备 id 持久化。
 */
object FileLogWriter {

    /** 日志目录；未设置时不记录也不上报。 */
    lateinit var logsDir: File

    /** 脱敏后带时间戳入队；崩溃封停后不再记录。 */
    fun appendLine(line: String) {
        // Lines logged before init, or after a crash dump, are dropped rather than kept.
        if (!::logsDir.isInitialized || closed) return
        val second = System.currentTimeMillis() / 1000
        // The formatted time is rebuilt only when the epoch second changes, so lines within one
        // second reuse lastTimeText.
        if (second != lastLogSecond) {
            lastLogSecond = second
            lastTimeText = timeFormat.format(Date())
        }
        val time = lastTimeText
        // offer never blocks: once 800 lines are waiting, further lines are dropped.
        logQueue.offer("$time ${mask(line)}")
    }

    /** Logger's file sink (LogSink.append). */
    fun append(line: String) = appendLine(line)

    /** 崩溃现场直写日志并关闭写出，此后不再记录。 */
    fun dumpCrash(body: String) {
        if (!::logsDir.isInitialized) return
        // Under lock, the writer thread cannot interleave a queued line with the crash text. If
        // the writer never opened or an earlier dump closed it, the text is appended to crashFile,
        // which init sets before logsDir.
        synchronized(lock) {
            runCatching {
                crashWriter?.let { writer ->
                    writer.newLine()
                    writer.write("======== 崩溃现场 ========"); writer.newLine()
                    // The text is capped at 240 * 1024 = 245760 characters before the writer is
                    // closed.
                    writer.write(body.take(240 * 1024)); writer.flush(); writer.close()
                } ?: FileWriter(crashFile, true).use { file ->
                    file.write("\n======== \u5d29\u6e83\u73b0\u573a ========\n" + body.take(240 * 1024))
                }
            }
            // Nulled even when writing failed, so the writer thread's later writes become no-ops.
            crashWriter = null
        }
        closed = true
    }

    /** writeCrashLog's CrashReporter.report: the crash text goes into the session log. */
    fun report(body: String) = dumpCrash(body)

    /**
     * Session set-up (MainActivity.onCreate): the last session's log moves into the upload directory and is
     * sent, a new session log is opened with a daemon thread writing the queued lines into it, and the
     * 3-minute snapshot check (PeriodicTask2) starts.
     */
    fun init(ctx: Context) {
        if (::logsDir.isInitialized) return
        val dir = File(ctx.filesDir, "logs").apply { mkdirs() }
        val up = File(dir, "upload").apply { mkdirs() }
        val session = File(dir, "session.log")
        // A non-empty previous session log moves into upload/ as s<lastModified>.log.
        if (session.isFile && session.length() > 0) session.renameTo(File(up, "s" + session.lastModified() + ".log"))
        // Truncates session.log; if opening fails, crashWriter stays null and queued lines are
        // dropped without error.
        crashWriter = runCatching { BufferedWriter(FileWriter(session, false)) }.getOrNull()
        crashFile = session
        uploadDir = up
        // Assigned last because appendLine and dumpCrash take it as the sign that the other fields
        // are ready.
        logsDir = dir
        val thread = Thread({
            while (!closed) {
                // take blocks until a line arrives, and an interrupt ends the loop; closed is only
                // checked between lines.
                val line = runCatching { logQueue.take() }.getOrNull() ?: break
                synchronized(lock) {
                    runCatching { crashWriter?.run { write(line); newLine(); flush() } }
                    writtenBytes += line.length + 1
                }
            }
        }, "tj-log")
        thread.isDaemon = true
        thread.start()
        // Runs PeriodicTask2(1) on the main looper after 180000 ms, i.e. 3 minutes.
        mainHandler.postDelayed(PeriodicTask2(1), 180000L)
        startUpload(ctx)
    }

    /** 在后台线程上报上报目录中的日志，只启动一次。 */
    fun startUpload(ctx: Context) {
        // The previous session's log is the newest file waiting in the upload directory.
        val file = uploadDir?.listFiles()?.filter { it.isFile }?.maxByOrNull { it.lastModified() } ?: return
        if (uploading) return
        uploading = true
        val thread = Thread(BackgroundTask(6, file), "tj-log-up")
        thread.isDaemon = true
        thread.start()
    }

    @Volatile var closed: Boolean = false
    @Volatile var uploading: Boolean = false
    @JvmField var crashFile: File? = null
    var uploadDir: File? = null
    @Volatile var devId: String? = null
    var crashWriter: BufferedWriter? = null
    @JvmField var lastFlushMillis: Long = 0L
    var writtenBytes: Long = 0L
    var lastLogSecond: Long = 0L
    var lastTimeText: String = ""

    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
    private val logQueue = LinkedBlockingQueue<String>(800)
    /** 写崩溃现场用的锁。 */
    val lock = Any()

    /** The session log's queued lines and writer, drained by TaskRunner kind 7. */
    val pending: LinkedBlockingQueue<String> get() = logQueue
    val writer: BufferedWriter? get() = crashWriter

    /** 日志脱敏规则：手机号、邮箱、12 位以上的数字串。 */
    private val phoneRegex = Regex("1[3-9]\\d{9}")


    private val emailRegex = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val digitsRegex = Regex("\\d{12,}")
    private fun mask(line: String): String {
        // The phone and long-number patterns need digits, so a line without digits only gets the
        // email placeholder.
        if (line.none { it.isDigit() }) return line.replace(emailRegex, "<\u90ae\u7bb1>")
        // Phones are replaced first: 13812345678 matches 1[3-9] plus nine digits, and digitsRegex
        // then catches any remaining runs of 12 or more digits.
        return line
            .replace(phoneRegex, PatternComparator.maskHeadAndTail)
            .replace(emailRegex, "<\u90ae\u7bb1>")
            .replace(digitsRegex, PatternComparator.maskHeadFour)
    }

    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 把 source 压缩后 POST 上报，头里带设备标识、平台、版本名、版本号与机型；
     * 压缩后过短、超上限或缺设备标识就不上传。snapshot 为快照，另加头且成功后不删源文件。
     */
    /** TaskRunner kind 6's form; its flag is runUpload's snapshot flag (false for a previous session's log). */
    fun uploadFile(file: File, retry: Boolean): Boolean = runUpload(file, retry)

    /**
     * createTempFile and reading devid.txt sit outside the try, so their IOException reaches the
     * caller; later failures return false.
     */
    @Throws(IOException::class)
    fun runUpload(source: File, snapshot: Boolean): Boolean {
        if (!source.isFile || source.length() <= 0) return false
        val dev = synchronized(FileLogWriter) {
            FileLogWriter.devId ?: run {
                if (!::logsDir.isInitialized) return@run null
                val file = File(logsDir, "devid.txt")
                val initial = if (file.isFile) file.readText(Charsets.UTF_8).trim() else null
                // A stored id is kept only if its trimmed length is 8 to 64; otherwise a
                // 32-character id from a dash-free random UUID replaces it and is written
                // best-effort.
                val value = if (initial != null && initial.length in 8..64) initial else UUID.randomUUID().toString().replace("-", "").take(32).also { id ->
                    runCatching { file.writeText(id) }
                }
                FileLogWriter.devId = value
                value
            }
        } ?: return false
        // The outer finally deletes this temp file on every later path, including the early
        // returns inside the try.
        var tmp: File = run {
            var prefix = "tjlog"
            var suffix = ".gz"
            File.createTempFile(prefix, suffix)
        }
        return try {
            GZIPOutputStream(BufferedOutputStream(FileOutputStream(tmp), 16384)).use { out -> FileInputStream(source).use {
                    input -> input.copyTo(out, 16384) } }
            // Gzip's header and trailer alone are 18 bytes, so output of 24 bytes or fewer counts
            // as empty; output over 204800 bytes is not sent.
            if (tmp.length() <= 24 || tmp.length() > 200 * 1024) return false
            var url = URL((AppSettings.parseHostPort()?.baseUrl() ?: return false) + "/api/log")
            val c = url.openConnection() as HttpURLConnection
            try {
                c.requestMethod = "POST"; c.doOutput = true; c.connectTimeout = 10000; c.readTimeout = 15000
                c.setRequestProperty("Content-Type", "application/octet-stream")
                c.setRequestProperty("Content-Encoding", "gzip")
                c.setRequestProperty("X-Dev-Id", dev)
                c.setRequestProperty("X-Plat", "android")
                c.setRequestProperty("X-App-Ver", "2.405")  // 版本名
                c.setRequestProperty("X-App-Code", "453")
                c.setRequestProperty("X-Model", Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE)
                if (snapshot) c.setRequestProperty("X-Snap", "1")
                val out = c.outputStream
                tmp.inputStream().use { it.copyTo(out, 16384) }
                val code = c.responseCode
                Logger.update("日志 | ${if (snapshot) "快照" else "上次会话"}上传：HTTP $code（明文 ${source.length()} → 压缩 ${tmp.length()} 字节）")
                val ok = code in 200..299
                // Only a successful previous-session upload deletes the source, so a failed one
                // stays for a later attempt; snapshots are kept.
                if (ok && !snapshot) source.delete()
                ok
            } finally { runCatching { c.disconnect() } }
        } catch (error: Exception) {
            false
        } finally { tmp.delete() }
    }

}

typealias LogSink = FileLogWriter
typealias LogUploader = FileLogWriter
typealias CrashReporter = FileLogWriter
