package com.torrato.ddz

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import java.io.File
import java.lang.ref.WeakReference

/**
 * Debug injection of touches and keys into a view: a command arrives as the "cmd" extra of a
 * broadcast (ViewIntentReceiver → MultiTaskRunnable 4 → [inject]) or as the lines of a script file
 * ([injectPath]). The steps of a gesture are posted one by one (DebugTask, DebugFrameTask ...), so
 * the view sees the same timing a finger gives (the Debug*.java steps post the same calls).
 *
 * Commands: `tap x y`, `double x y`, `long x y`, `swipe x1 y1 x2 y2 [ms]`, `key code`, `wait ms`.
 */
object DebugInject {

    private val main = Handler(Looper.getMainLooper())

    /** The view the last broadcast was aimed at; script lines go to it. */
    @Volatile private var lastView: WeakReference<View>? = null

    /** Runs the broadcast's "cmd" extra against [view]. */
    @JvmStatic
    fun inject(view: View, intent: Intent) {
        lastView = WeakReference(view)
        val cmd = intent.getStringExtra("cmd")?.trim().orEmpty()
        if (cmd.isEmpty()) {
            Logger.error("调试注入 | 广播里没有 cmd")
            return
        }
        Logger.gesture("调试注入", cmd)
        run(view, cmd, 0L)
    }

    /** Runs a script file, one command per line, against the view of the last broadcast. */
    @JvmStatic
    fun injectPath(path: String) {
        val view = lastView?.get()
        if (view == null) {
            Logger.error("调试注入 | 还没有目标视图，先发一条广播：$path")
            return
        }
        val lines = runCatching { File(path).readLines() }.getOrElse {
            Logger.error("调试注入 | 脚本读不出来：$path ${it.message}")
            return
        }
        var at = 0L
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            at += run(view, line, at)
        }
        Logger.flow("调试注入 | 脚本 $path 共 ${lines.size} 行，约 ${at}ms")
    }

    /** Logs the installed speech engines (packages answering TTS_SERVICE). */
    @JvmStatic
    fun logVoices(activity: Activity) {
        val pm = activity.packageManager
        val engines = runCatching {
            pm.queryIntentServices(Intent("android.intent.action.TTS_SERVICE"), 0)
        }.getOrDefault(emptyList())
        if (engines.isEmpty()) Logger.voice("调试 | 没有找到语音引擎")
        for (info in engines) {
            val si = info.serviceInfo ?: continue
            Logger.voice("调试 | 语音引擎 ${si.packageName}（${info.loadLabel(pm)}）")
        }
    }

    // ---- Debug injections into the speaker (DelayedTask 0-2) ----

    /** Speaks a test line; it goes through the built-in neural engine when that is in use. */
    @JvmStatic
    fun injectNeural(owner: AudioTrackManager) {
        Logger.voice("调试注入 | 测试句走${if (owner.useBuiltin()) "内置语音" else "系统引擎"}")
        owner.speak("调试：语音测试。")
    }

    /** Wakes the engine with a silent utterance before an injection. */
    @JvmStatic
    fun prepareInject(owner: AudioTrackManager) {
        Logger.voice("调试注入 | 预热引擎")
        AudioTrackManager.speakWarmup(owner, true)
    }

    /** Queues a test line behind what is playing, without cutting in. */
    @JvmStatic
    fun injectSession(owner: AudioTrackManager) {
        Logger.voice("调试注入 | 排队测试句")
        owner.enqueueBroadcast(listOf(TextPayload("调试：排队测试。")), false)
    }

    /** Schedules one command [delay] ms from now; returns how long it takes. */
    private fun run(view: View, cmd: String, delay: Long): Long {
        val p = cmd.split(Regex("\\s+"))
        val f = { i: Int -> p.getOrNull(i)?.toFloatOrNull() ?: 0f }
        val now = SystemClock.uptimeMillis() + delay
        when (p[0]) {
            "tap" -> main.postAtTime({ injectTap(now, view, 0, f(1), f(2)) }, now)
            "double" -> {
                main.postAtTime({ slowDoubleTap(now, view, 0, f(1), f(2)) }, now)
                main.postAtTime({ slowDoubleTap(now + 120, view, 0, f(1), f(2)) }, now + 120)
                return 240
            }
            "long" -> {
                main.postAtTime({ touch(view, now, MotionEvent.ACTION_DOWN, f(1), f(2), now) }, now)
                main.postAtTime({ longPressUp(now, view, 0, f(1), f(2)) }, now + 700)
                return 760
            }
            "swipe" -> {
                val ms = (p.getOrNull(5)?.toLongOrNull() ?: 300L).coerceAtLeast(20L)
                val steps = (ms / 16).toInt().coerceAtLeast(2)
                main.postAtTime({ touch(view, now, MotionEvent.ACTION_DOWN, f(1), f(2), now) }, now)
                for (i in 1..steps) {
                    val t = now + ms * i / steps
                    main.postAtTime({ swipeMove(view, now, ms, i, f(1), f(2), f(3), f(4)) }, t)
                }
                main.postAtTime({ touch(view, now, MotionEvent.ACTION_UP, f(3), f(4), now + ms) }, now + ms + 1)
                return ms + 40
            }
            "key" -> {
                val code = p.getOrNull(1)?.toIntOrNull() ?: return 0
                main.postAtTime({
                    view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }, now)
            }
            "wait" -> return p.getOrNull(1)?.toLongOrNull() ?: 0L
            else -> Logger.error("调试注入 | 不认识的命令：$cmd")
        }
        return 80
    }

    /** Dispatches one single-finger event to [view]. */
    private fun touch(view: View, downTime: Long, action: Int, x: Float, y: Float, at: Long) {
        val e = MotionEvent.obtain(downTime, at, action, x, y, 0)
        try { view.dispatchTouchEvent(e) } finally { e.recycle() }
    }

    // ---- Steps posted by DebugTask (time, view, pointer index, x, y) ----

    /** A whole tap: down and up at (x, y). */
    @JvmStatic
    fun injectTap(time: Long, view: View, index: Int, x: Float, y: Float) {
        touch(view, time, MotionEvent.ACTION_DOWN, x, y, SystemClock.uptimeMillis())
        touch(view, time, MotionEvent.ACTION_UP, x, y, SystemClock.uptimeMillis())
    }

    /** One tap of a slow double tap (the caller posts two of them). */
    @JvmStatic
    fun slowDoubleTap(time: Long, view: View, index: Int, x: Float, y: Float) =
        injectTap(SystemClock.uptimeMillis(), view, index, x, y)

    @JvmStatic
    fun slowDoubleTapAlt(time: Long, view: View, index: Int, x: Float, y: Float) =
        injectTap(SystemClock.uptimeMillis(), view, index, x, y)

    /** The release of a long press that went down at [time]. */
    @JvmStatic
    fun longPressUp(time: Long, view: View, index: Int, x: Float, y: Float) =
        touch(view, time, MotionEvent.ACTION_UP, x, y, SystemClock.uptimeMillis())

    // ---- Steps posted by DeferredEffect (view, down time, duration, step, from, to) ----

    /** Step [step] of a straight swipe: a move to its point on the line from (x1, y1) to (x2, y2). */
    @JvmStatic
    fun swipeMove(view: View, start: Long, duration: Long, step: Int, x1: Float, y1: Float, x2: Float, y2: Float) {
        val t = SystemClock.uptimeMillis()
        val k = if (duration <= 0) 1f else ((t - start).toFloat() / duration).coerceIn(0f, 1f)
        touch(view, start, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * k, y1 + (y2 - y1) * k, t)
    }
}
