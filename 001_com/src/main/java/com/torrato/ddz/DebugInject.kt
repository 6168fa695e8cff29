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
 * Commands: `tap x y`, `double x y`, `long x y`, `swipe x1 y1 x2 y2 [ms]`, `key code`, `wait ms`,
 * `tap2 x1 y1 x2 y2` and `tap3 x1 y1 x2 y2 x3 y3` (fingers together), `hold x1 y1 x2 y2` (a swipe held
 * at its end), `back x1 y1 x2 y2` (out to the second point and back), `talk x y ms` (a hold to talk),
 * `explore x1 y1 x2 y2` (one finger sliding over the screen).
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
            "tap" -> main.postAtTime(DebugTask(view, f(1), f(2), 0, now), now)
            "double" -> {
                main.postAtTime({ slowDoubleTap(now, view, 0, f(1), f(2)) }, now)
                main.postAtTime({ slowDoubleTap(now + 120, view, 0, f(1), f(2)) }, now + 120)
                return 240
            }
            "long" -> {
                main.postAtTime({ touch(view, now, MotionEvent.ACTION_DOWN, f(1), f(2), now) }, now)
                main.postAtTime(DebugTask(view, now, 0, f(1), f(2)), now + 700)
                return 760
            }
            "swipe" -> {
                val ms = (p.getOrNull(5)?.toLongOrNull() ?: 300L).coerceAtLeast(20L)
                val steps = (ms / 16).toInt().coerceAtLeast(2)
                main.postAtTime({ touch(view, now, MotionEvent.ACTION_DOWN, f(1), f(2), now) }, now)
                for (i in 1..steps) {
                    val t = now + ms * i / steps
                    main.postAtTime(DeferredEffect(view, now, ms, i, f(1), f(2), f(3), f(4), 2), t)
                }
                main.postAtTime({ touch(view, now, MotionEvent.ACTION_UP, f(3), f(4), now + ms) }, now + ms + 1)
                return ms + 40
            }
            "tap2", "tap3" -> {
                val n = if (p[0] == "tap2") 2 else 3
                val ids = IntArray(n) { it }
                val xs = FloatArray(n) { f(1 + 2 * it) }
                val ys = FloatArray(n) { f(2 + 2 * it) }
                // Each finger goes down one step apart, then each comes up: 2n steps in all.
                for (i in 0 until 2 * n) main.postAtTime(DebugInjectBatch(view, now, now + 20L * i, i, ids, xs, ys, n - 2), now + 20L * i)
                return 40L * n + 40
            }
            "hold" -> {
                main.postAtTime(DeferredEffect(view, now, 300, 0, f(1), f(2), f(3), f(4), 1), now)
                for (i in 1..12) main.postAtTime(DebugInjectTask(view, now, i, f(1), f(2), f(3), f(4), 1), now + 25L * i)
                // Held still at the end for a second, then lifted.
                main.postAtTime(DebugInjectCall(view, now, 12, 12, f(1), f(2), f(3), f(4), 1300f), now + 1300)
                return 1340
            }
            "back" -> {
                for (i in 1..10) main.postAtTime(DeferredEffect(view, now, 400, i, f(1), f(2), f(3), f(4), 0), now + 20L * i)
                for (i in 1..10) main.postAtTime(DelayedDebugInjectRunner(view, now, 400, i, 10, 1, f(3), f(4), f(1), f(2), 400f), now + 200 + 20L * i)
                main.postAtTime(DeferredEffect(view, now, 400, 10, f(1), f(2), f(3), f(4), 3), now + 401)
                return 440
            }
            "talk" -> {
                val ms = p.getOrNull(3)?.toLongOrNull() ?: 1500L
                main.postAtTime(DebugFrameTask(view, now, 0, f(1), f(2), 1f, 1), now)
                main.postAtTime(DebugFrameTask(view, now, 0, f(1), f(2), 1f, 2), now + ms)
                return ms + 40
            }
            "explore" -> {
                main.postAtTime({ touch(view, now, MotionEvent.ACTION_DOWN, f(1), f(2), now) }, now)
                for (i in 1..10) main.postAtTime(DebugInjectTask(view, now, i, f(1), f(2), f(3), f(4), 0), now + 40L * i)
                main.postAtTime(DebugFrameTask(view, now, 0, f(3), f(4), 1f, 0), now + 440)
                return 480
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

    /** The point [k] of the way (0..1) from (x1, y1) to (x2, y2). */
    private fun along(k: Float, x1: Float, y1: Float, x2: Float, y2: Float) = Pair(x1 + (x2 - x1) * k, y1 + (y2 - y1) * k)

    /** The first half of [swipeOutBackMove]'s line: out from the start; [step] of 10. */
    @JvmStatic
    fun swipeOutBackMove(view: View, start: Long, duration: Long, step: Int, x1: Float, y1: Float, x2: Float, y2: Float) {
        if (step == 1) touch(view, start, MotionEvent.ACTION_DOWN, x1, y1, SystemClock.uptimeMillis())
        val (x, y) = along(step / 10f, x1, y1, x2, y2)
        touch(view, start, MotionEvent.ACTION_MOVE, x, y, SystemClock.uptimeMillis())
    }

    /** The way back of an out-and-back swipe: step [i] of [n] from (x1, y1) back to (x2, y2). */
    @JvmStatic
    fun swipeOutBackTimed(view: View, start: Long, duration: Long, i: Int, n: Int, x1: Float, y1: Float, x2: Float, y2: Float, ms: Float) {
        val (x, y) = along(i.toFloat() / n.coerceAtLeast(1), x1, y1, x2, y2)
        touch(view, start, MotionEvent.ACTION_MOVE, x, y, SystemClock.uptimeMillis())
    }

    /** The end of an out-and-back swipe: the finger lifts where it started. */
    @JvmStatic
    fun swipeOutBackSlide(view: View, start: Long, duration: Long, step: Int, x1: Float, y1: Float, x2: Float, y2: Float) =
        touch(view, start, MotionEvent.ACTION_UP, x1, y1, SystemClock.uptimeMillis())

    /** A timed swipe's step [i] of [n] (the forward form of [swipeOutBackTimed]). */
    @JvmStatic
    fun swipeTimed(view: View, start: Long, duration: Long, i: Int, n: Int, x1: Float, y1: Float, x2: Float, y2: Float, ms: Float) =
        swipeOutBackTimed(view, start, duration, i, n, x1, y1, x2, y2, ms)

    /** The finger of a swipe-and-hold goes down. */
    @JvmStatic
    fun startSwipeHold(view: View, start: Long, duration: Long, steps: Int, x1: Float, y1: Float, x2: Float, y2: Float) =
        touch(view, start, MotionEvent.ACTION_DOWN, x1, y1, SystemClock.uptimeMillis())

    /** Frame [frame] of 12 of a swipe-and-hold's travel. */
    @JvmStatic
    fun swipeHoldMove(view: View, start: Long, frame: Int, x1: Float, y1: Float, x2: Float, y2: Float) {
        val (x, y) = along(frame / 12f, x1, y1, x2, y2)
        touch(view, start, MotionEvent.ACTION_MOVE, x, y, SystemClock.uptimeMillis())
    }

    /** After the hold: one last move at the end point, then the lift. */
    @JvmStatic
    fun swipeHoldFrames(view: View, start: Long, frame: Int, frames: Int, x1: Float, y1: Float, x2: Float, y2: Float, ms: Float) {
        val (x, y) = along(frame.toFloat() / frames.coerceAtLeast(1), x1, y1, x2, y2)
        touch(view, start, MotionEvent.ACTION_MOVE, x, y, SystemClock.uptimeMillis())
        touch(view, start, MotionEvent.ACTION_UP, x, y, SystemClock.uptimeMillis())
    }

    /** Frame [frame] of 10 of a finger sliding over the screen (touch exploration). */
    @JvmStatic
    fun exploreMove(view: View, start: Long, frame: Int, x1: Float, y1: Float, x2: Float, y2: Float) =
        swipeHoldMove(view, start, frame * 12 / 10, x1, y1, x2, y2)

    /** The exploring finger lifts at (x, y). */
    @JvmStatic
    fun exploreUp(view: View, start: Long, index: Int, x: Float, y: Float, pressure: Float) =
        touch(view, start, MotionEvent.ACTION_UP, x, y, SystemClock.uptimeMillis())

    /** A hold to talk: the finger goes down and stays. */
    @JvmStatic
    fun startHoldTalk(view: View, start: Long, index: Int, x: Float, y: Float, pressure: Float) =
        touch(view, start, MotionEvent.ACTION_DOWN, x, y, SystemClock.uptimeMillis())

    /** The end of a hold to talk. */
    @JvmStatic
    fun holdTalkUp(view: View, start: Long, index: Int, x: Float, y: Float, pressure: Float) =
        touch(view, start, MotionEvent.ACTION_UP, x, y, SystemClock.uptimeMillis())

    /** Step [step] of a two-finger tap: steps 0..1 put the fingers down, 2..3 lift them. */
    @JvmStatic
    fun twoTapStep(view: View, start: Long, at: Long, step: Int, ids: IntArray, xs: FloatArray, ys: FloatArray) =
        multiTapStep(view, start, step, ids, xs, ys)

    /** Step [step] of a three-finger tap: steps 0..2 put the fingers down, 3..5 lift them. */
    @JvmStatic
    fun threeTapStep(view: View, start: Long, at: Long, step: Int, ids: IntArray, xs: FloatArray, ys: FloatArray) =
        multiTapStep(view, start, step, ids, xs, ys)

    private fun multiTapStep(view: View, start: Long, step: Int, ids: IntArray, xs: FloatArray, ys: FloatArray) {
        val n = ids.size
        // Fingers down so far after this step (down phase), or still down before it (up phase).
        val count = if (step < n) step + 1 else 2 * n - step
        val props = Array(count) { MotionEvent.PointerProperties().apply { id = ids[it]; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { x = xs[it]; y = ys[it]; pressure = 1f; size = 1f } }
        val last = count - 1
        val action = when {
            step == 0 -> MotionEvent.ACTION_DOWN
            step < n -> MotionEvent.ACTION_POINTER_DOWN or (last shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            step == 2 * n - 1 -> MotionEvent.ACTION_UP
            else -> MotionEvent.ACTION_POINTER_UP or (last shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        }
        val e = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        try { view.dispatchTouchEvent(e) } finally { e.recycle() }
    }
}
