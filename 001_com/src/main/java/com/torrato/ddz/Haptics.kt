package com.torrato.ddz

import android.os.Handler
import android.os.Looper

object Haptics {
    var appContext: android.content.Context? = null
    var feedback: com.torrato.ddz.Speaker? = null

    val mainHandler: Handler = Handler(Looper.getMainLooper())

    @Volatile var running: Boolean = false
    @Volatile var cancelled: Boolean = false
    var pattern: VoiceChatManager? = null
    var onCancel: (() -> Unit)? = null

    @JvmField var vibrator: android.os.Vibrator? = null
    var lastVibrateAt: Long = 0L
    var enabled: Boolean = false

    /**
     * A successful lookup is cached. With no context it returns null without caching, and a failed
     * lookup caches null, so later calls look it up again.
     */
    fun getVibrator(): android.os.Vibrator? {
        val cached = vibrator
        if (cached != null) {
            return cached
        }
        val ctx = appContext ?: return null
        val res = runCatching {
            // API 31+ gets the default vibrator through VibratorManager. Older versions use
            // VIBRATOR_SERVICE.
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
        // Skips only when not forced and both the enabled flag and the setting are off.
        if (!force && !enabled && !AppSettings.isVibrate) {
            return
        }
        val v = getVibrator() ?: return
        val hasHw = runCatching { v.hasVibrator() }.getOrDefault(false)
        if (!hasHw) {
            return
        }
        val now = System.currentTimeMillis()
        // Drops calls within 25 ms of the last accepted one; for example, calls at 1000 and 1020
        // ms keep only the first. A dropped call does not move the timestamp.
        if (now - lastVibrateAt < 25) {
            return
        }
        lastVibrateAt = now
        GameLog.flow("震动 ${if (tag.isBlank()) pairs.joinToString(",") else tag}")
        runCatching {
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                // Amplitudes apply only when their length matches pairs; otherwise the default
                // amplitude is used. -1 means no repeat.
                val effect = if (amps != null && amps.size == pairs.size) {
                    android.os.VibrationEffect.createWaveform(pairs, amps, -1)
                } else {
                    android.os.VibrationEffect.createWaveform(pairs, -1)
                }
                v.vibrate(effect)
            } else {
                // Only the total is used here, so pauses are lost; for example, playPutDown buzzes
                // 22+30+12 = 64 ms without a break.
                @Suppress("DEPRECATION")
                v.vibrate(pairs.sum())
            }
        }
    }

    fun vibrateFor(ms: Long) {
        vibrate(longArrayOf(ms))
    }

    /** 从任意线程安全地投到主线程执行。 */
    fun postOnMain(what: () -> Unit) {
        mainHandler.post(what)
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
     * force makes the turn cue vibrate even when vibration is switched off.
     */
    fun playTurn() { vibrate(longArrayOf(45, 40, 45), intArrayOf(180, 0, 180), "轮到你", force = true) }
    fun playRemind() { vibrate(longArrayOf(12, 40, 12, 40, 26), intArrayOf(90, 0, 120, 0, 180), "提醒") }
    fun playOutCard() { vibrate(longArrayOf(30), intArrayOf(150), "出牌") }
    fun playBack() { vibrate(longArrayOf(28), intArrayOf(90), "返回") }
}
