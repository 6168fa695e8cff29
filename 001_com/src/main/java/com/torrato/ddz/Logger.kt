package com.torrato.ddz

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** 操作日志：内存里保留最近 240 条，同时写进 logcat（tag=DDZ）。
 */
object Logger {
    private val entries = ArrayDeque<String>()

    var enabled: Boolean = true

    /** 记录。cat：流程/音效/联机/语音/错误/手势/更新 */
    fun write(cat: String, msg: String) {
        if (!enabled) return
        synchronized(this) {
            entries.addLast("${formatTime(System.currentTimeMillis())} [$cat] $msg")
            // Drop the oldest entries so at most 240 are kept, with the newest at the tail.
            while (entries.size > LOG_CAPACITY) entries.removeFirst()
            if (enabled) LogSink.append("[$cat] $msg")
        }
        // Logcat is written outside the lock, and anything it throws goes to ErrorHandler instead
        // of the caller.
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
        // Copy under the lock so a concurrent write cannot change the list while it is read.
        val snapshot = synchronized(this) { entries.toList().takeLast(80) }
        if (snapshot.isEmpty()) return listOf("【操作日志】", "还没有记录。")
        return listOf("【操作日志】", "最近 ${snapshot.size} 条，最早的在上：") + snapshot
    }

    fun voice(msg: String) = write("语音", msg)

    fun error(msg: String) = write("错误", msg)

    fun gesture(where: String, what: String) = write("手势", "$where $what")

    fun update(msg: String) = write("更新", msg)


    private const val LOG_CAPACITY = 240


    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)


    private var lastSecond = -1L

    private var lastTimeText = ""

    /** 格式为「HH:mm:ss.SSS」；同一秒内复用已格式化的「HH:mm:ss」，少调 SimpleDateFormat */
    private fun formatTime(millis: Long): String {
        val second = millis / 1000
        if (second != lastSecond) {
            lastSecond = second
            lastTimeText = timeFormat.format(Date(millis))
        }
        // Millis are zero-padded to three digits, e.g. 5 ms gives ".005" and 567 ms gives ".567".
        val ms = (millis % 1000).toInt()
        return "$lastTimeText.${ms / 100}${ms % 100 / 10}${ms % 10}"
    }
}
