package com.torrato.ddz

import android.content.BroadcastReceiver
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.Executor

/**
 * Keeps the call audio on the built-in speaker, unless the user chose the earpiece or a headset is
 * connected.
 */
class AudioController(
    val context: Context,
    val log: (String) -> Unit,
    val hasHeadset: () -> Boolean
) {
    /** RtcClient's name for [log]. */
    val logSink: (String) -> Unit get() = log

    // Huawei/Honor devices are driven through the legacy speakerphone switch.
    val isHuawei: Boolean = (Build.MANUFACTURER ?: "")
        .plus(" ").plus(Build.BRAND ?: "")
        .lowercase()
        .let { it.contains("huawei") || it.contains("honor") }

    /**
     * Null if the service lookup throws or returns another type; every routing method then returns
     * early and does nothing.
     */
    val audioManager: AudioManager? =
        runCatching { context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }
            .getOrNull()

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    val handler: Handler get() = mainHandler
    /**
     * Listener callbacks run on the main looper, the same thread as every posted press, so the
     * unmarked fields are only touched there.
     */
    private val mainExecutor = Executor(mainHandler::post)

    @JvmField var earpieceChosen = false

    /**
     * Bumped by each schedule; TaskRunner kind 0 records it in [pendingGeneration] so that the
     * RouteCheckTask 800 ms later can tell whether the route changed again in between.
     */
    @JvmField var routeGeneration = 0
    @JvmField var pendingGeneration = 0

    /** While set, NoisyAudioReceiver kind 0 schedules no route task. */
    @JvmField @Volatile var routingPaused = false

    /** When the route was last taken over by Bluetooth; CommDeviceListener waits 350 ms after it. */
    @JvmField @Volatile var userRoutedBtAt: Long = 0

    /** Speaker reclaims by CommDeviceListener in this room (it stops at 12); cleared by release. */
    @JvmField var sessionAudioMode = 0

    // RtcClient's join state: the route is re-applied for each room, the watchers registered once.
    @JvmField var routeApplied = false
    @JvmField var routeAttempts = 0
    @JvmField var watching = false

    /**
     * Bumped by each schedule and by stop; a queued beat fires only if it still holds the current
     * value.
     */
    private var pressSeq = 0

    @Volatile private var lastPressTime: Long = 0

    private var pressIndex: Int = -1

    private var warnedNotInCall = false

    private var retryCount = 0

    @JvmField var watchToken = 0

    /**
     * Zero means never confirmed; describeRoute relies on that.
     */
    @JvmField @Volatile var lastConfirmTime: Long = 0

    private var lastAudioMode = 0

    var forcePending = false

    @Volatile private var routeLabel: String = "?"

    var running = false

    /** Registered by RtcClient (Bluetooth changes, NoisyAudioReceiver kind 0). */
    @JvmField var bluetoothReceiver: BroadcastReceiver? = null

    /** Registered by RtcClient (AUDIO_BECOMING_NOISY, NoisyAudioReceiver kind 1). */
    @JvmField var noisyReceiver: BroadcastReceiver? = null

    private var commDeviceListener: AudioManager.OnCommunicationDeviceChangedListener? = null

    /**
     * Does nothing if the speaker is already on, so device-change callbacks cannot cause repeated
     * presses.
     */
    private val fallbackTask = Runnable {
        if (isSpeakerOn()) return@Runnable
        pressSpeaker(pressIndex, "OnModeChanged")
    }

    private val resumeTask = Runnable {
        pressSpeaker(-1, "pause回来", force = true)
    }

    /** Debounced Bluetooth route change (NoisyAudioReceiver kind 0 posts it 300 ms after the last broadcast). */
    @JvmField internal val routeTask = TaskRunner(0, this)

    /** Posted by RtcClient 700 ms after the watchers are registered: presses unless the speaker is on. */
    @JvmField val routeCheck = Runnable { requestPress("watch_ready", true) }

    val huaweiQuirk: Boolean get() = isHuawei

    /** Room events that may move the output ("room_connected", "remote_audio"): re-asserts the speaker once set. */
    fun setFlag(name: String, on: Boolean) {
        if (on) requestPress(name, true)
    }

    /** Once per room join: asserts the speaker route unless this join already did. */
    fun syncRoute() {
        if (routeApplied) return
        routeApplied = true
        routeAttempts++
        schedulePresses("join")
        startWatchdog()
    }

    /** Called once the receivers are registered: marks them for stopWatchdog and adds the device listener. */
    fun applyRoute() {
        running = true
        registerDeviceListener()
    }

    /** Leaving the room: stops all routing and lets the next join register the watchers again. */
    fun release(reason: String) {
        stopWatchdog(reason)
        watching = false
        routeApplied = false
        sessionAudioMode = 0
    }

    fun requestPress(reason: String, earlyOnly: Boolean) {
        // Skips only when the speaker is on and was confirmed under 2000 ms ago; confirmed 1500 ms
        // ago skips, 2500 ms ago reschedules.
        if (earlyOnly && isSpeakerOn() &&
            SystemClock.elapsedRealtime() - lastConfirmTime < 2000L) return
        schedulePresses(reason)
    }

    fun schedulePresses(reason: String) {
        if (earpieceChosen || hasHeadset()) { logSkipped(reason); return }
        audioManager ?: return
        pressSeq++
        routeGeneration++
        val seq = pressSeq
        val why = ErrorText.sanitize(reason)
        // Always exactly four beats; delays past the fourth are ignored.
        val delays = ErrorText.PRESS_DELAYS.copyOf(4)
        // A new schedule gets a fresh budget of six forced presses and may warn once more about
        // call mode.
        retryCount = 0
        warnedNotInCall = false
        log("实时语音 | 扬声器｜$why —— " +
            "按 ${delays.joinToString("/") { "${it}ms" }} 分四拍设")
        for ((i, delay) in delays.withIndex()) {
            mainHandler.postDelayed({
                // A newer schedule or a stop cancels the remaining beats.
                if (seq != pressSeq) return@postDelayed
                // force defaults to true, so every beat counts against the six-press cap.
                pressSpeaker(i, reason)
            }, delay)
        }
    }

    private fun logSkipped(reason: String) {
        val why = ErrorText.sanitize(reason)
        log("实时语音 | 扬声器｜$why：" +
            if (earpieceChosen) "用户选了听筒，不抢"
            else "有耳机，输出跟着耳机走（不抢扬声器）")
    }

    /**
     * Any exception, or no audio service, reads as "speaker off".
     */
    fun isSpeakerOn(): Boolean {
        val am = audioManager ?: return false
        return runCatching {
            if (Build.VERSION.SDK_INT >= 31 && !isHuawei) {
                am.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            } else {
                @Suppress("DEPRECATION") am.isSpeakerphoneOn
            }
        }.getOrDefault(false)
    }

    fun startWatchdog() {
        if (audioManager == null) return
        if (earpieceChosen || hasHeadset()) { logSkipped("watch"); return }
        // Bumping the token ends any older watch loop at its next tick.
        watchToken++
        val token = watchToken
        // Checks run at 0, 500, 1000 ms and so on, and none is queued after 2500 ms, so about six
        // checks; each forced press shares the six-press cap.
        val watchUntil = SystemClock.elapsedRealtime() + 2500L
        var tick = 0
        // Keeps re-asserting the speaker route until the watch window closes.
        mainHandler.postDelayed(object : Runnable {
            override fun run() {
                if (token != watchToken) return
                audioManager ?: return
                if (!isSpeakerOn()) pressSpeaker(tick, "watch")
                tick++
                if (SystemClock.elapsedRealtime() < watchUntil) mainHandler.postDelayed(this, 500L)
            }
        }, 0L)
    }

    fun registerDeviceListener() {
        if (Build.VERSION.SDK_INT < 31) return
        val am = audioManager ?: return
        // CommDeviceListener kind 0 reclaims the speaker when the system moves the output away.
        val listener = CommDeviceListener(0, this)
        commDeviceListener = listener
        runCatching { am.addOnCommunicationDeviceChangedListener(mainExecutor, listener) }
            .onFailure { log("实时语音 | 扬声器：设备变化监听没挂上（不影响出声）：$it") }
    }

    fun stopWatchdog(reason: String) {
        pressSeq++
        watchToken++
        mainHandler.removeCallbacksAndMessages(null)
        pressIndex = -1
        if (Build.VERSION.SDK_INT >= 31) {
            val listener = commDeviceListener
            if (listener != null && audioManager != null) {
                runCatching { audioManager?.removeOnCommunicationDeviceChangedListener(listener) }
            }
        }
        commDeviceListener = null
        // Receivers are unregistered once; a second stop ends here after clearing the timers and
        // the listener.
        if (!running) return
        running = false
        runCatching {
            bluetoothReceiver?.let { context.unregisterReceiver(it) }
            noisyReceiver?.let { context.unregisterReceiver(it) }
        }.onFailure { log("实时语音 | 扬声器：摘广播失败（不影响退房）：$it") }
        bluetoothReceiver = null
        noisyReceiver = null
        log("实时语音 | 扬声器：看守停了（$reason），之后不再改音频路由")
    }

    fun pressSpeaker(index: Int, reason: String, force: Boolean = true,
                     earlyOnly: Boolean = false) {
        val am = audioManager ?: return
        val why = ErrorText.sanitize(reason)
        val mode = am.mode
        // Not in a call, so it returns before the retry counter, and these skips cost none of the
        // six presses. Huawei/Honor devices press whatever the mode.
        if (!isHuawei && mode != AudioManager.MODE_IN_COMMUNICATION &&
            mode != AudioManager.MODE_IN_CALL) {
            if (!warnedNotInCall) {
                warnedNotInCall = true
                log("实时语音 | 扬声器｜$why：还没进通话模式（${modeName(am.mode)}），这一拍先不设，等它起来")
            }
            return
        }
        // Forced presses are capped until the next schedule resets the counter.
        if (force) {
            if (retryCount >= 6) {
                log("实时语音 | 扬声器｜$why：已经试了 $retryCount 次还没成，停手（等下一件事触发）")
                return
            }
            retryCount++
        }
        val delays = ErrorText.PRESS_DELAYS.copyOf(4)
        // Indexes 0..3 read as "beat n (delay)"; -1 and watch ticks past 3 read as a single press.
        val posLabel = if (index in delays.indices) "第 ${index + 1} 拍(${delays[index]}ms)" else "单拍"
        lastPressTime = SystemClock.elapsedRealtime()
        if (Build.VERSION.SDK_INT >= 31) {
            val speaker = runCatching {
                am.availableCommunicationDevices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                }
            }.getOrNull()
            // This press is given up, and it has already used one of the six forced attempts.
            if (speaker == null) {
                routeLabel = "找不到内置扬声器"
                log("实时语音 | 扬声器｜$why：$posLabel 找不到内置扬声器（这台机器的通信设备表里没有），停手")
                return
            }
            val set = runCatching { am.setCommunicationDevice(speaker) }.getOrDefault(false)
            val now = runCatching { am.communicationDevice }.getOrNull()
            // On Huawei/Honor the legacy switch is also set, and success is judged only by its
            // readback.
            val huaweiSpeaker = if (isHuawei) {
                @Suppress("DEPRECATION")
                runCatching { am.setSpeakerphoneOn(true) }
                @Suppress("DEPRECATION")
                runCatching { am.isSpeakerphoneOn }.getOrDefault(false)
            } else false
            routeLabel = if (isHuawei) "扬声器开关=" + (if (huaweiSpeaker) "开" else "关")
                         else deviceTypeName(now?.type)
            val ok = if (isHuawei) huaweiSpeaker
                     else set && now?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            logApplyResult(why, posLabel, ok,
                "setCommunicationDevice=" + set + "｜回读=" + routeLabel, earlyOnly)
        } else {
            @Suppress("DEPRECATION")
            runCatching { am.setSpeakerphoneOn(true) }
            @Suppress("DEPRECATION")
            val ok = runCatching { am.isSpeakerphoneOn }.getOrDefault(false)
            routeLabel = if (ok) "扬声器" else "听筒"
            logApplyResult(why, posLabel, ok,
                "isSpeakerphoneOn=" + ok + "｜回读=" + routeLabel, earlyOnly)
        }
        // Uses the same per-device readback rule as isSpeakerOn, so a press that did not take
        // leaves the last confirmation time unchanged.
        if (isSpeakerOn()) lastConfirmTime = SystemClock.elapsedRealtime()
    }

    private fun logApplyResult(why: String, posLabel: String, ok: Boolean,
                               detail: String, earlyOnly: Boolean) {
        // Early presses apply the route silently.
        if (earlyOnly) return
        log(if (ok) "实时语音 | 扬声器｜$why：$posLabel 已生效 ✅（$detail）"
            else "实时语音 | 扬声器｜$why：$posLabel **没生效** ❌（$detail）—— 等下一拍")
    }

    fun describeRoute(): String {
        val am = audioManager ?: return "取不到音频服务"
        val out = if (Build.VERSION.SDK_INT >= 31 && !isHuawei) {
            deviceTypeName(runCatching { am.communicationDevice?.type }.getOrNull())
        } else {
            @Suppress("DEPRECATION") val sp = runCatching { am.isSpeakerphoneOn }.getOrDefault(false)
            if (sp) "扬声器" else "听筒"
        }
        val confirmAge =
            if (lastConfirmTime <= 0) "没确认过"
            else "${SystemClock.elapsedRealtime() - lastConfirmTime}ms 前确认"
        return "输出=$out｜模式=${modeName(am.mode)}｜用户选了听筒=${if (earpieceChosen) "是" else "否"}｜$confirmAge"
    }

    companion object {
        /** pressSpeaker with its default earlyOnly (R8's `$default` form; [mask] 8 = earlyOnly defaulted). */
        @JvmStatic fun forcePress(index: Int, mask: Int, c: AudioController, reason: String) =
            c.pressSpeaker(index, reason, force = true)

        @JvmStatic fun applySpeakerRoute(index: Int, mask: Int, c: AudioController, reason: String) =
            c.pressSpeaker(index, reason, force = true)

        fun modeName(mode: Int): String = when (mode) {
            AudioManager.MODE_NORMAL -> "正常"
            AudioManager.MODE_RINGTONE -> "响铃"
            AudioManager.MODE_IN_CALL -> "通话中"
            AudioManager.MODE_IN_COMMUNICATION -> "通话"
            else -> "模式$mode"
        }

        fun deviceTypeName(type: Int?): String = when (type) {
            // Null means no communication device could be read.
            null -> "未知"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "扬声器"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "听筒"
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "有线耳机"
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB 耳机"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "蓝牙耳机"
            else -> "其他($type)"
        }
    }
}
