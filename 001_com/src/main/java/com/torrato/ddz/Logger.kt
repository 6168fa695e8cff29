/*
 * Keeps an in-memory ring of the latest 240 timestamped log lines and mirrors each one to LogSink
 * and to logcat under the tag DDZ. Every category helper funnels into write, which stamps, appends
 * and trims under the object's lock. recentLines copies the lines under that same lock for
 * display. The type aliases let callers reach this single logger by other names, including calling
 * it like a function.
 */
package com.torrato.ddz

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** 操作日志：内存里保留最近 240 条，同时写进 logcat（tag=DDZ）。
 */
object Logger {
    /** The kept lines; the settings page clears them under synchronized(Logger). */
    val entries = ArrayDeque<String>()

    val lines: ArrayDeque<String> get() = entries

    /** The logger itself, for callers that hold it as a value. */
    val instance: Logger get() = this

    var enabled: Boolean = true

    /** 记录。cat：流程/音效/联机/语音/错误/手势/更新 */
    fun write(cat: String, msg: String) {
        if (!enabled) return
        // Appending, trimming and formatTime's cache all run under this lock. enabled is read
        // again inside, so a logger switched off after the first check skips LogSink.
        synchronized(this) {
            entries.addLast("${formatTime(System.currentTimeMillis())} [$cat] $msg")
            // Removes from the front, so the 241st line pushes out the oldest and the size stays
            // at 240.
            while (entries.size > LOG_CAPACITY) entries.removeFirst()
            if (enabled) LogSink.append("[$cat] $msg")
        }
        // Logcat is written outside the lock, and any throwable from it goes to ErrorHandler
        // instead of the caller.
        try {
            Log.i("DDZ", "$cat | $msg")
        } catch (e: Throwable) {
            ErrorHandler.handle(e)
        }
    }

    fun flow(msg: String) = write("流程", msg)

    fun sound(name: String, asset: String, extra: String) =
        write("音效", if (extra.isBlank()) "$name -> $asset" else "$name -> $asset $extra")

    @Synchronized
    fun logSize() = entries.size

    fun network(msg: String) = write("联机", msg)

    /** 最近 80 条，最早的在上。没有记录时提示「还没有记录」 */
    fun recentLines(): List<String> {
        // The copy is taken under the lock so a concurrent write cannot change it mid-read. With
        // 240 lines kept, only the newest 80 are returned, after two header lines.
        val snapshot = synchronized(this) { entries.toList().takeLast(80) }
        if (snapshot.isEmpty()) return listOf("【操作日志】", "还没有记录。")
        return listOf("【操作日志】", "最近 ${snapshot.size} 条，最早的在上：") + snapshot
    }

    fun voice(msg: String) = write("语音", msg)

    fun error(msg: String) = write("错误", msg)

    fun gesture(where: String, what: String) = write("手势", "$where $what")

    fun update(msg: String) = write("更新", msg)

    fun network(tag: String, msg: String) = write("联机", "$tag | $msg")

    fun log(msg: String) = write("记录", msg)

    /** The logger called as a function, as in `GameLog("...")`. */
    operator fun invoke(msg: String) = log(msg)

    fun log(tag: String, msg: String) = write("记录", "$tag | $msg")

    fun logTagged(tag: String, msg: String) = log(tag, msg)

    fun add(msg: String) = log(msg)

    fun e(msg: String) = error(msg)

    fun e(msg: String, detail: String) = error(msg + detail)

    fun logError(msg: String) = error(msg)

    /** A caught throwable that is only logged. */
    fun searchField(e: Throwable) = error("${e.javaClass.simpleName}: ${e.message}")

    fun warn(msg: String) = write("警告", msg)

    fun info(msg: String) = write("信息", msg)

    fun i(msg: String) = info(msg)

    fun debug(msg: String) = write("调试", msg)

    fun detail(msg: String) = write("细节", msg)

    fun system(msg: String) = write("系统", msg)

    fun account(msg: String) = write("账号", msg)

    fun perf(msg: String) = write("性能", msg)

    fun op(msg: String) = write("操作", msg)

    fun note(msg: String) = write("备注", msg)

    fun bgm(msg: String) = write("音乐", msg)


    private const val LOG_CAPACITY = 240


    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)


    private var lastSecond = -1L

    private var lastTimeText = ""

    /** 格式为「HH:mm:ss.SSS」；同一秒内复用已格式化的「HH:mm:ss」，少调 SimpleDateFormat */
    private fun formatTime(millis: Long): String {
        val second = millis / 1000
        // The cached HH:mm:ss text is reused until millis crosses into another second.
        if (second != lastSecond) {
            lastSecond = second
            lastTimeText = timeFormat.format(Date(millis))
        }
        val ms = (millis % 1000).toInt()
        // Each millisecond digit is written separately to pad the field to three places: 12:00:05
        // with 7 ms gives 12:00:05.007.
        return "$lastTimeText.${ms / 100}${ms % 100 / 10}${ms % 10}"
    }
}

typealias GameLog = Logger
typealias DebugLog = Logger
typealias AppLog = Logger
typealias EventLog = Logger
typealias Report = Logger
typealias LogManager = Logger
