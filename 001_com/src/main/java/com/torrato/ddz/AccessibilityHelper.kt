package com.torrato.ddz

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException

/**
 * Shared helpers that R8 merged into one class: the system screen-reader checks, the global gesture
 * hooks MainActivity sets, the frame counters FrameRateMonitor keeps, error and JSON text, text
 * fitting and the shared text-entry popups. Callers also reach it as ErrorText and GestureHooks.
 */
object AccessibilityHelper {

    // ---- System screen reader ----

    /** True while a system screen reader (TalkBack and the like) explores the screen by touch. */
    @JvmStatic
    fun isAccessibilityActive(view: View): Boolean {
        val am = view.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?: return false
        return am.isEnabled && am.isTouchExplorationEnabled
    }

    @JvmStatic
    fun isActive(view: View): Boolean = isAccessibilityActive(view)

    @JvmStatic
    fun isAccessibilityOn(view: View): Boolean = isAccessibilityActive(view)

    @JvmStatic
    fun isEnabled(view: View): Boolean = isAccessibilityActive(view)

    /** Sends an accessibility event from a view; nothing is sent while no accessibility service runs. */
    @JvmStatic
    fun sendEvent(view: View, event: AccessibilityEvent) {
        val am = view.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager ?: return
        if (!am.isEnabled) return
        val parent = view.parent ?: return
        parent.requestSendAccessibilityEvent(view, event)
    }

    /** Whether this app's own accessibility service (the auto-install clicker) is switched on in the system settings. */
    @JvmStatic
    fun isServiceOn(context: Context): Boolean {
        val list = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        return list.split(':').any { it.startsWith(context.packageName + "/") }
    }

    /** Set by the accessibility service: switched on in the settings, and bound by the system. */
    @JvmField @Volatile var serviceEnabled = false
    @JvmField @Volatile var serviceBound = false

    // ---- Global gesture hooks (set by MainActivity) ----

    /** Top-right corner long press and release: turn the app's own screen reading on or off. */
    @JvmField @Volatile var onToggleReader: (() -> Unit)? = null
    /** Two-finger long press then swipe up: turn the microphone on or off. */
    @JvmField @Volatile var onToggleMic: (() -> Unit)? = null
    /** Edge swipe back. */
    @JvmField @Volatile var onBack: (() -> Unit)? = null
    /** An edge swipe has started. */
    @JvmField @Volatile var onEdgeStart: (() -> Unit)? = null
    /** Top-right corner held for 2 s: the speech engine list. */
    @JvmField @Volatile var showEngineList: (() -> Unit)? = null
    /** Top-left corner long press: the global gesture (realtime voice on/off). */
    @JvmField @Volatile var globalGesture: (() -> Unit)? = null

    var readerToggle: (() -> Unit)?
        get() = onToggleReader
        set(value) { onToggleReader = value }

    var micSwitch: (() -> Unit)?
        get() = onToggleMic
        set(value) { onToggleMic = value }

    /** The gesture help page of the card table. */
    @JvmStatic
    fun gestureHelp(): List<String> = listOf(
        "【牌桌手势】",
        "叫牌时：上半屏上下滑动选分数，双击确认，双指双击不叫。",
        "出牌时：左右滑动按组浏览手牌；上滑拿一张，连着划就连着拿；下滑放下最后拿的一张。",
        "双击出牌，双指双击过牌。出的是你已经拿起的牌，跟手指按在哪里无关。",
        "屏幕下三分之一双指下滑：放下全部；上面双指下滑：报上家还剩几张。",
        "三指长按：整组拿起或放下。",
        "按住屏幕不放可以摸到哪读到哪；轻点一下只是查看，不会动牌。",
        "顶栏四个圆钮从左到右是：" + controlRoles.joinToString("、") + "。底牌框双击听底牌。",
        "想打开菜单，连按两次返回键，弹出来的窗口里选「游戏设置」。",
    )

    // ---- Card table top buttons ----

    /** Names of the four round buttons on the table's top bar (back, voice emote, realtime voice, room chat). */
    @JvmField val controlRoles = arrayOf("返回", "语音表情", "实时语音", "房间聊天")

    /** What a double tap on each button does; button 2 speaks its live on/off state instead. */
    @JvmField val controlHints = arrayOf("双击返回。", "双击挑一句语音表情发出去。", "双击开关实时语音。", "双击打开房间聊天。")

    val labels: Array<String> get() = controlRoles
    val hints: Array<String> get() = controlHints

    // ---- Frame counters (FrameRateMonitor.java) ----

    @JvmField @Volatile var paused = false
    @JvmField var lastFrameNanos = 0L
    @JvmField var lastReportNanos = 0L
    /** Frame intervals in ms: bins 0..39, and 40 for 40 ms and above. */
    @JvmField val histogram = IntArray(41)
    @JvmField var framesInWindow = 0
    @JvmField var totalFrames = 0L
    @JvmField var peakMemoryMb = 0

    // ---- Error text ----

    /** The short Chinese line the app speaks for a failure. */
    @JvmStatic
    fun describe(e: Throwable?): String {
        if (e == null) return "不知道哪里出了问题"
        // The first cause that says something more specific than a wrapper wins.
        var t: Throwable? = e
        var depth = 0
        while (t != null && depth < 8) {
            when (t) {
                is ApiException -> return t.why.ifBlank { "服务器拒绝了（HTTP ${t.httpStatus}）" }
                is SocketTimeoutException, is TimeoutException -> return "等了太久没有回应，网络可能不太好"
                is UnknownHostException -> return "找不到服务器，看看网络连上没有"
                is ConnectException, is NoRouteToHostException -> return "连不上服务器"
                is SSLException -> return "安全连接没建立起来"
                is InterruptedIOException -> return "网络等待被打断了"
                is SocketException, is EOFException -> return "网络断了一下"
            }
            if (t.cause === t) break
            t = t.cause
            depth++
        }
        if (e is IOException) return "网络出错了"
        val msg = e.message?.trim().orEmpty()
        return if (msg.isEmpty()) e.javaClass.simpleName else sanitize(msg)
    }

    /** A config map read back as JSON text. */
    @JvmStatic
    fun describe(map: Map<*, *>): String = toJson(map)

    @JvmStatic
    fun describeError(e: Throwable?): String = describe(e)

    @JvmStatic
    fun of(e: Throwable?): String = describe(e)

    /** One line for the log: line breaks and tabs become spaces, runs of spaces collapse, at most 120 characters. */
    @JvmStatic
    fun sanitize(s: String): String {
        val oneLine = s.replace(Regex("[\\r\\n\\t]+"), " ").replace(Regex(" {2,}"), " ").trim()
        return if (oneLine.length > 120) oneLine.take(119) + "…" else oneLine
    }

    /** A speaker-route reason tag as it appears in the log. */
    @JvmStatic
    fun displayTag(tag: String): String = when (tag) {
        "watch" -> "看守"
        "OnModeChanged" -> "通话模式变了"
        "bt_changed" -> "蓝牙变了"
        "mic_track_live" -> "麦克风起来了"
        "becoming_noisy" -> "耳机拔了"
        "poll_quick" -> "快速复查"
        else -> sanitize(tag)
    }

    /** The four speaker-press beats after a route change, in ms. */
    @JvmField val PRESS_DELAYS = longArrayOf(0L, 300L, 800L, 1500L)

    // ---- Speech rate steps ----

    /** The seven speech rate steps the voice settings cycle through. */
    @JvmField val speechRates = listOf(0.8f, 1.0f, 1.2f, 1.4f, 1.6f, 1.8f, 2.0f)

    /** A stored rate brought into the range of the steps. */
    @JvmStatic
    fun normalizeRate(rate: Float): Float =
        if (rate.isNaN()) speechRates[1] else rate.coerceIn(speechRates.first(), speechRates.last())

    // ---- Text fitting ----

    /** Cuts [s] with "…" so it fits in [maxW]: the longest prefix plus "…" that fits, else "…" alone. */
    @JvmStatic
    fun ellipsize(s: String, paint: Paint, maxW: Float): String {
        if (paint.measureText(s) <= maxW) return s
        for (end in s.length - 1 downTo 1) {
            val cut = s.substring(0, end) + "…"
            if (paint.measureText(cut) <= maxW) return cut
        }
        return "…"
    }

    @JvmStatic
    fun fit(s: String, paint: Paint, maxW: Float): String = ellipsize(s, paint, maxW)

    /** The draft as one line of the input box (used when it fits without wrapping). */
    @JvmStatic
    fun wrapLines(s: String, paint: Paint, maxW: Float): String = ellipsize(s, paint, maxW)

    // ---- JSON ----

    /** A parsed JSON value as a config map; anything that is not an object gives an empty map. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun toConfigMap(v: Any?): ConfigMap = when (v) {
        is ConfigMap -> v
        is Map<*, *> -> ConfigMap(v as Map<String, Any?>)
        else -> ConfigMap.EMPTY
    }

    @JvmStatic
    fun parseJson(v: Any?): ConfigMap = toConfigMap(v)

    /** JSON text of maps, lists, arrays, strings, numbers, booleans and null; any other value is written as its string. */
    @JvmStatic
    fun toJson(v: Any?): String = StringBuilder().also { writeJson(it, v) }.toString()

    private fun writeJson(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is ConfigMap -> writeJson(sb, v.map)
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, value) in v) {
                    if (!first) sb.append(',')
                    first = false
                    writeString(sb, k.toString())
                    sb.append(':')
                    writeJson(sb, value)
                }
                sb.append('}')
            }
            is Iterable<*> -> writeArray(sb, v)
            is Array<*> -> writeArray(sb, v.asIterable())
            is IntArray -> writeArray(sb, v.asIterable())
            is LongArray -> writeArray(sb, v.asIterable())
            is FloatArray -> writeArray(sb, v.asIterable())
            is DoubleArray -> writeArray(sb, v.asIterable())
            is Boolean -> sb.append(v)
            is Double -> if (v.isFinite()) sb.append(if (v == Math.floor(v) && Math.abs(v) < 1e15) v.toLong().toString() else v.toString()) else sb.append("null")
            is Float -> writeJson(sb, v.toDouble())
            is Number -> sb.append(v.toString())
            else -> writeString(sb, v.toString())
        }
    }

    private fun writeArray(sb: StringBuilder, items: Iterable<*>) {
        sb.append('[')
        var first = true
        for (item in items) {
            if (!first) sb.append(',')
            first = false
            writeJson(sb, item)
        }
        sb.append(']')
    }

    private fun writeString(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        sb.append('"')
    }

    // ---- Shared text entry ----

    /** Opens the shared text entry of the account screens; [callback] gets the text when it is confirmed. */
    @JvmStatic
    fun showInput(owner: AccountView, title: String, hint: String, value: String, kind: InputKind, prompt: String, callback: (String) -> Unit) {
        owner.acctText(title, hint, value, kind, prompt, null, callback)
    }

    @JvmStatic
    fun showTextInput(host: AccountView, title: String, hint: String, value: String, kind: InputKind, placeholder: String = "", back: (String) -> Unit) {
        showInput(host, title, hint, value, kind, placeholder, back)
    }

    @JvmStatic
    fun show(host: AccountView, title: String, hint: String, draft: String, kind: InputKind, prompt: String = "", onResult: (String) -> Unit) {
        showInput(host, title, hint, draft, kind, prompt, onResult)
    }

    // ---- Background running ----

    /**
     * Asks the system to let the app run in the background (the battery optimisation exemption
     * dialog). False when this phone has no such dialog, so the caller points to the app info page.
     */
    @JvmStatic
    fun canRequestIgnoreBattery(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < 23) return false
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName))
        return try {
            activity.startActivity(intent)
            true
        } catch (e: Throwable) {
            false
        }
    }
}

/** The same helpers under the name the error-text callers use. */
typealias ErrorText = AccessibilityHelper

/** The same object under the name the gesture detector uses for its hooks. */
typealias GestureHooks = AccessibilityHelper
