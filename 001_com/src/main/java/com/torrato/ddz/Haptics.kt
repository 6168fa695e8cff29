/*
 * Process-wide holder for the app context, the speaker, the voice chat session, a main-thread
 * handler and all vibration cues. Every named cue goes through vibrate, which plays only if
 * forced, enabled or allowed by AppSettings.isVibrate, and only if a vibrator exists. It also
 * drops calls within 25 ms of the last accepted one, then builds a one-shot waveform. getVibrator
 * looks up the system vibrator lazily and caches it, so appContext must be set before any cue can
 * play. The alias functions and properties only forward to these members.
 */
package com.torrato.ddz

import android.os.Handler
import android.os.Looper

object Haptics {
    var appContext: android.content.Context? = null
    @JvmField var feedback: com.torrato.ddz.Speaker? = null

    /** The same speaker under the names its callers use. */
    val tts: Speaker? get() = feedback
    val speaker: Speaker? get() = feedback
    val currentSpeaker: Speaker? get() = feedback
    val context: android.content.Context? get() = appContext

    /** The object itself, for callers that reach it through `.instance`. */
    val instance: Haptics get() = this

    /**
     * Bound to the main looper when the object is first used, so postOnMain and post always run on
     * the UI thread.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    @Volatile var running: Boolean = false
    @Volatile var cancelled: Boolean = false
    var pattern: VoiceChatManager? = null
    /** The live voice session (the same one as pattern); null outside voice chat. */
    val rtc: VoiceChatManager? get() = pattern
    var onCancel: (() -> Unit)? = null

    @JvmField var vibrator: android.os.Vibrator? = null
    var lastVibrateAt: Long = 0L
    /**
     * When true, vibrate ignores the user's AppSettings.isVibrate. forced reads and writes this
     * same field.
     */
    var enabled: Boolean = false
    /** Set around a cue that must vibrate whatever the app's setting (the jump game's own switch). */
    var forced: Boolean
        get() = enabled
        set(value) { enabled = value }

    fun getVibrator(): android.os.Vibrator? {
        val cached = vibrator
        if (cached != null) {
            return cached
        }
        // With no context this returns null and caches nothing, so a later call tries again.
        val ctx = appContext ?: return null
        val res = runCatching {
            // On API 31 and up the default vibrator comes from VibratorManager, on older versions
            // from VIBRATOR_SERVICE. Any exception yields null, which leaves the cache empty.
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                val vm = ctx.getSystemService(android.content.Context.VIBRATOR_MANAGER_SERVICE) as? android.os.VibratorManager
                vm?.getDefaultVibrator()
            } else {
                ctx.getSystemService(android.content.Context.VIBRATOR_SERVICE) as? android.os.Vibrator
            }
        }.getOrNull()
        vibrator = res
        return res
    }

    /** 通用震动入口；amps 为各段强度（0..255，与 pairs 等长），全零段为停顿 */
    fun vibrate(pairs: LongArray, amps: IntArray? = null, tag: String = "", force: Boolean = false) {
        // Any one of force, enabled or the app setting lets the cue through.
        if (!force && !enabled && !AppSettings.isVibrate) {
            return
        }
        val v = getVibrator() ?: return
        val hasHw = runCatching { v.hasVibrator() }.getOrDefault(false)
        if (!hasHw) {
            return
        }
        val now = System.currentTimeMillis()
        // Only accepted cues move lastVibrateAt. With a cue at 1000 ms, a call at 1020 is dropped
        // and a call at 1026 plays.
        if (now - lastVibrateAt < 25) {
            return
        }
        lastVibrateAt = now
        GameLog.flow("震动 ${if (tag.isBlank()) pairs.joinToString(",") else tag}")
        runCatching {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // With amplitudes of matching length, each entry is a segment. playPutDown is 22
                // ms at 110, 30 ms silent, then 12 ms at 70. Otherwise a leading 0 is added so the
                // off/on alternation starts with vibration: [0,22,30,12] gives buzz 22, pause 30,
                // buzz 12. -1 means no repeat.
                val effect = if (amps != null && amps.size == pairs.size) {
                    android.os.VibrationEffect.createWaveform(pairs, amps, -1)
                } else {
                    android.os.VibrationEffect.createWaveform(longArrayOf(0L) + pairs, -1)
                }
                v.vibrate(effect)
            } else {
                // Before API 26 the pattern becomes one continuous buzz of the summed length, e.g.
                // 64 ms for playPutDown, with no pauses or amplitudes.
                @Suppress("DEPRECATION")
                v.vibrate(pairs.sum())
            }
        }
    }

    fun vibrator(): android.os.Vibrator? = getVibrator()

    /** Clears the 25 ms guard, so the cue right after a double tap is not dropped. */
    fun resetState() {
        lastVibrateAt = 0L
    }

    fun vibrateFor(ms: Long) {
        vibrate(longArrayOf(ms))
    }

    /** 从任意线程安全地投到主线程执行。 */
    fun postOnMain(what: () -> Any?) {
        // Whatever the lambda returns is discarded.
        mainHandler.post { what() }
    }

    fun post(r: Runnable) {
        mainHandler.post(r)
    }

    fun playPickUp() { vibrate(longArrayOf(22), intArrayOf(120), "拿起") }
    fun playPutDown() { vibrate(longArrayOf(22, 30, 12), intArrayOf(110, 0, 70), "放下") }
    fun playConfirm() { vibrate(longArrayOf(16, 30, 16), intArrayOf(110, 0, 110), "确认") }
    fun playPosition() { vibrate(longArrayOf(7), intArrayOf(45), "位置") }
    fun playEdge() { vibrate(longArrayOf(14, 45, 20), intArrayOf(80, 0, 130), "到边") }
    fun playFocus() { vibrate(longArrayOf(10, 40, 6), intArrayOf(70, 0, 45), "焦点") }
    fun playMultiSelect() { vibrate(longArrayOf(12, 40, 12), intArrayOf(100, 0, 100), "多指") }
    fun playError() { vibrate(longArrayOf(18, 55, 18, 55, 18), intArrayOf(160, 0, 160, 0, 160), "错误") }
    /**
     * force = true makes the turn cue vibrate even when vibration is switched off.
     */
    fun playTurn() { vibrate(longArrayOf(45, 40, 45), intArrayOf(180, 0, 180), "轮到你", force = true) }
    fun playRemind() { vibrate(longArrayOf(12, 40, 12, 40, 26), intArrayOf(90, 0, 120, 0, 180), "提醒") }
    fun playOutCard() { vibrate(longArrayOf(30), intArrayOf(150), "出牌") }
    fun playBack() { vibrate(longArrayOf(28), intArrayOf(90), "返回") }

    fun playTouch() { vibrate(longArrayOf(9), intArrayOf(70), "触摸") }
    fun playEmpty() { vibrate(longArrayOf(10, 60, 10), intArrayOf(60, 0, 60), "空") }

    // Other names of the cues above, as their callers use them.
    fun tap() = playTouch()
    fun tick() = playPosition()
    fun step() = playPosition()
    fun confirm() = playConfirm()
    fun invalid() = playError()
    fun fail() = playError()
    fun signalError() = playError()
    fun edge() = playEdge()
    fun playBorder() = playEdge()
    fun pickUp() = playPickUp()
    fun playDrop() = playPutDown()
    fun playButtonReturned() = playBack()

    // The jump game's cues (JumpView wraps them in its own vibration switch through forced).
    fun border() = playEdge()
    fun charge() { vibrate(longArrayOf(12), intArrayOf(60), "蓄力") }
    /** t is the charge in 0..1; stronger as it fills. */
    fun meter(t: Float) { vibrate(longArrayOf(8), intArrayOf((40 + 200 * t.coerceIn(0f, 1f)).toInt()), "蓄力档") }
    fun jump() { vibrate(longArrayOf(18), intArrayOf(110), "起跳") }
    fun cancel() { vibrate(longArrayOf(10, 40, 10), intArrayOf(70, 0, 40), "取消") }
    fun land() { vibrate(longArrayOf(25), intArrayOf(140), "落地") }
    fun perfect() { vibrate(longArrayOf(15, 30, 15, 30, 15), intArrayOf(150, 0, 200, 0, 255), "完美") }
    fun fall() { vibrate(longArrayOf(60, 40, 120), intArrayOf(200, 0, 120), "掉落") }
    fun success() { vibrate(longArrayOf(20, 40, 20, 40, 40), intArrayOf(120, 0, 150, 0, 200), "成功") }
}

typealias Feedback = Haptics
