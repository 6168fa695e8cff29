/*
 * Maps an integer index to one of thirty menu behaviours, each held as a shared instance in the
 * companion, and runs the chosen one when invoked. invoke switches on the index and either returns
 * a value (setting lookups, constants, new executors, a started HandlerThread, a phone Brand, a
 * status label) or does a side effect through the global Feedback object and returns Unit.
 * Speaking actions build their text with mu3bd_2 helpers and queue it with enqueueBroadcast. When
 * Feedback.feedback or Feedback.appContext is null, those actions return Unit without doing
 * anything. The largest branch is a sound self-check that gathers engine, volume, route and
 * setting facts into one numbered spoken report.
 */
package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import com.torrato.ddz.RecorderFactory.Brand
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.Locale
import java.util.concurrent.Executors

class VoiceMenuAction(private val index: Int) : () -> Any? {

    /**
     * Each instance differs only by the index passed to the constructor, so the value at each
     * position here must match the branch with that number in invoke.
     */
    companion object {
        val stopAll: VoiceMenuAction = VoiceMenuAction(0)
        val readVoiceConfig: VoiceMenuAction = VoiceMenuAction(1)
        val timeoutSeconds: VoiceMenuAction = VoiceMenuAction(2)
        val falseValue: VoiceMenuAction = VoiceMenuAction(3)
        val newSingleThreadExecutor: VoiceMenuAction = VoiceMenuAction(4)
        val newCachedThreadPool: VoiceMenuAction = VoiceMenuAction(5)
        val showStatusHint: VoiceMenuAction = VoiceMenuAction(6)
        val readSoundSetting: VoiceMenuAction = VoiceMenuAction(7)
        val trueValue: VoiceMenuAction = VoiceMenuAction(8)
        val readSystemTag: VoiceMenuAction = VoiceMenuAction(9)
        val detectPhoneBrand: VoiceMenuAction = VoiceMenuAction(10)
        val unitResult: VoiceMenuAction = VoiceMenuAction(11)
        val playOpenSystemTts: VoiceMenuAction = VoiceMenuAction(12)
        val playNoVoiceLibWarning: VoiceMenuAction = VoiceMenuAction(13)
        val unitNoop: VoiceMenuAction = VoiceMenuAction(14)
        val resetVoiceLib: VoiceMenuAction = VoiceMenuAction(15)
        val runSelfCheck: VoiceMenuAction = VoiceMenuAction(16)
        val setVolumeToMax: VoiceMenuAction = VoiceMenuAction(17)
        val speakStatusOne: VoiceMenuAction = VoiceMenuAction(18)
        val speakStatusMinusOne: VoiceMenuAction = VoiceMenuAction(19)
        val speakPlaybackState: VoiceMenuAction = VoiceMenuAction(20)
        val speakFailedPlay: VoiceMenuAction = VoiceMenuAction(21)
        val unitNoop2: VoiceMenuAction = VoiceMenuAction(22)
        val speakRealVoiceList: VoiceMenuAction = VoiceMenuAction(23)
        val createRecThread: VoiceMenuAction = VoiceMenuAction(24)
        val timeout600: VoiceMenuAction = VoiceMenuAction(25)
        val falseValue2: VoiceMenuAction = VoiceMenuAction(26)
        val speakLeftChannel: VoiceMenuAction = VoiceMenuAction(27)
        val speakRightChannel: VoiceMenuAction = VoiceMenuAction(28)
        val speakDoubleChannel: VoiceMenuAction = VoiceMenuAction(29)
    }

    /**
     * Branches that return nothing fall through to the final return Unit. Index 29 and any index
     * outside 0..28 take the else branch.
     */
    override fun invoke(): Any? {
        when (index) {
            0 -> {
                Feedback.pattern?.reportRemoteVolume()
            }
            1 -> {
                return AppSettings.getDefaultLimit()
            }
            2 -> {
                return 600
            }
            3 -> {
                return false
            }
            // Each call builds a new executor, and nothing here shuts it down, so the caller owns
            // its lifetime.
            4 -> return Executors.newSingleThreadExecutor(NamedThreadFactory(0xC))
            5 -> return Executors.newCachedThreadPool(NamedThreadFactory(0xD))
            6 -> {
                GameLog.gesture("牌桌", "状态条按住不动：不出声（秒数只认轻点一下）")
            }
            7 -> {
                return AppSettings.getDefaultLimit()
            }
            8 -> {
                return true
            }
            9 -> {
                return AppSettings.getTurnTimeout()
            }
            10 -> {
                // Missing manufacturer or brand becomes empty, so with both null the string is a
                // single space. That is blank and gives Brand.OTHER.
                val s = (Build.MANUFACTURER ?: "") + " " + (Build.BRAND ?: "")
                val lower = s.lowercase(Locale.ROOT)
                if (lower.isBlank()) return Brand.OTHER
                // The checks run in order, and the first match wins. For example, "HUAWEI HONOR"
                // lowercases to "huawei honor" and matches honor first, giving HONOR. "Xiaomi
                // Redmi" gives XIAOMI.
                return if (lower.contains("honor")) Brand.HONOR else if (lower.contains("huawei")) Brand.HUAWEI else if (lower.contains("xiaomi") || lower.contains("redmi") || lower.contains("poco")) Brand.XIAOMI else if (lower.contains("vivo") || lower.contains("iqoo")) Brand.VIVO else if (lower.contains("oppo") || lower.contains("oneplus") || lower.contains("realme") || lower.contains("oplus")) Brand.OPPO else if (lower.contains("samsung")) Brand.SAMSUNG else if (lower.contains("meizu")) Brand.MEIZU else Brand.OTHER
            }
            11 -> {
            }
            12 -> {
                // Without an app context the settings screen cannot be opened, so the whole branch
                // is skipped. A missing feedback object only skips the spoken notice.
                val ctx2e = Feedback.appContext ?: return Unit
                val fb2e = Feedback.feedback
                if (fb2e != null) {
                    fb2e.enqueueBroadcast(mu3bd_2.lineToSpeak("正在打开系统的文字转语音设置。回来后，语音库里就能看到新装的语音。"), true)
                }
                // Runs SettingsLauncher(ctx2e, 0) on the main thread 1400 ms after the notice is
                // queued, so the notice is queued before the screen opens.
                Handler(Looper.getMainLooper()).postDelayed(SettingsLauncher(ctx2e, 0), 1400L)
            }
            13 -> {
                val fb2e = Feedback.feedback ?: return Unit
                fb2e.enqueueBroadcast(mu3bd_2.lineToSpeak("没能读取到系统里的语音库。"), true)
            }
            14 -> {
            }
            15 -> {
                VoiceLibManager.announceCurrentVoice()
            }
            16 -> {
                val fb2e = Feedback.feedback ?: return Unit
                val appCtx = Feedback.appContext ?: return Unit
                val parts = ArrayList<com.torrato.ddz.TextPayload>()
                // parts collects the report in order. Every item is spoken as one broadcast at the
                // end.
                mu3bd_2.ɑ("声音自检开始。", parts)
                // 库
                val engines = try {
                    listVoiceEngines(appCtx)
                } catch (t: Throwable) {
                    emptyList()
                }
                val builtin = try {
                    listBuiltinVoices(appCtx)
                } catch (t: Throwable) {
                    emptyList()
                }
                // When the engine is ready, the report names the current voice and its audio
                // config. Otherwise it speaks the engine error, or a generic line if the error is
                // blank, followed by how many system and bundled voices are available to switch
                // to.
                if (fb2e.isEngineReady) {
                    val cur = "第一，语音库正常。用的是${com.torrato.ddz.resolveVoiceLabel(appCtx)}，音色${fb2e.getAudioConfig()}。"
                    parts.add(com.torrato.ddz.TextPayload(cur))
                } else {
                    val engineError = fb2e.engineError
                    parts.add(com.torrato.ddz.TextPayload("第一，语音库有问题。" + (if (engineError.isBlank()) "当前这个语音库读不出内容。" else engineError)))
                    // 指向可换的库
                    parts.add(com.torrato.ddz.TextPayload("系统里现在有${engines.size}个语音库可以换，软件自己还带了${builtin.size}个可以安装。"))
                }
                // 系统音量
                val am = fb2e.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                val audioState = if (am == null) "读不到系统音量信息。" else {
                    val stream = AudioTrackManager.mapAudioStream(fb2e.getStreamType().streamId)
                    // Any exception reading the volume or the max volume becomes -1, which leads
                    // to the "cannot read" message below.
                    val vol = try { am.getStreamVolume(stream) } catch (t: Throwable) { -1 }
                    val maxVol = try { am.getStreamMaxVolume(stream) } catch (t: Throwable) { -1 }
                    val sn = AudioTrackManager.volumeStreamName(stream)
                    if (vol < 0 || maxVol <= 0) "读不到${sn}。"
                    else {
                        // Integer percentage, truncated. For example, vol 4 of max 15 gives 400/15
                        // = 26, which is under 30, so the low-volume hint is used. A vol of 0
                        // always gives the mute message, whatever the max.
                        val pct = vol * 100 / maxVol
                        if (vol == 0) "当前${sn}是零，等于完全静音。请按手机的音量加键，把它调上来。"
                        else if (pct < 30) mu3bd_2.pϳχ("当前", sn, "只有百分之", pct, "，偏小。可以按手机音量加键再调大一点。")
                        else mu3bd_2.pϳχ("当前", sn, "是百分之", pct, "，音量正常。")
                    }
                }
                parts.add(com.torrato.ddz.TextPayload("第二，${audioState}"))
                // 通道
                val routeName = fb2e.getStreamType().label
                // The route hint is chosen by isSystemTtsReady(): true gives "戴着耳机" and false
                // gives "外放".
                val earbudHint = if (fb2e.isSystemTtsReady()) "戴着耳机" else "外放"
                parts.add(com.torrato.ddz.TextPayload("第三，音量通道现在用的是${routeName}（${earbudHint}那一条）。如果按手机音量键没反应，可以换个通道试试。"))
                // Items four and five are added only when their setting is off, so the spoken
                // numbering can skip from three to five.
                if (!AppSettings.isDefaultOn) {
                    mu3bd_2.ɑ("第四，菜单音效现在是关着的，所以移动光标不会有提示音。", parts)
                }
                if (AppSettings.getVolume() <= 0f) {
                    mu3bd_2.ɑ("第五，播报音量被调成了关，所以什么都听不到，把它调到“大”就好。", parts)
                }
                parts.add(com.torrato.ddz.TextPayload("自检结束。下面念一段话，能听到就说明一切正常。"))
                parts.add(com.torrato.ddz.TextPayload("听见畅玩，祝你玩得开心。"))
                // 念样句
                fb2e.playSound("ok")
                fb2e.enqueueBroadcast(parts, true)
            }
            17 -> {
                val fb2e = Feedback.feedback ?: return Unit
                val am = fb2e.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                var msg = "读不到系统音量。"
                if (am != null) {
                    val stream = AudioTrackManager.mapAudioStream(fb2e.getStreamType().streamId)
                    // Sets the stream to its reported maximum with flags 0. If the max cannot be
                    // read, or is 0 or less, the default "cannot read" message is spoken instead.
                    val maxVol = try { am.getStreamMaxVolume(stream) } catch (t: Throwable) { -1 }
                    if (maxVol > 0) {
                        val setOk = try { am.setStreamVolume(stream, maxVol, 0); true } catch (t: Throwable) { false }
                        msg = if (setOk) "已经把${AudioTrackManager.volumeStreamName(stream)}调到最大。" else "没能调整系统音量，请手动按音量加键。"
                    }
                }
                fb2e.enqueueBroadcast(mu3bd_2.lineToSpeak(msg), true)
            }
            18 -> {
                val fb2e = Feedback.feedback ?: return Unit
                // adjustVolume returns the text to speak. The step is +1 here and -1 in the next
                // branch.
                val msg = fb2e.adjustVolume(1)
                fb2e.playSound("ok")
                fb2e.enqueueBroadcast(mu3bd_2.lineToSpeak(msg), true)
            }
            19 -> {
                val fb2e = Feedback.feedback ?: return Unit
                val msg = fb2e.adjustVolume(-1)
                fb2e.playSound("ok")
                fb2e.enqueueBroadcast(mu3bd_2.lineToSpeak(msg), true)
            }
            20 -> {
                // Returns a label rather than speaking. The wording depends on
                // AppSettings.isReaderOff().
                return if (AppSettings.isReaderOff()) "现在关着，点一下恢复读屏" else "现在开着，点一下关掉"
            }
            21 -> {
                val fb2e = Feedback.feedback ?: return Unit
                fb2e.enqueueBroadcast(mu3bd_2.lineToSpeak("这段放不出来。"), true)
            }
            22 -> {
            }
            23 -> {
                val fb2e = Feedback.feedback ?: return Unit
                val clips = mutableListOf<ChatItem>()
                // Tries four fixed clip keys in order. A null or empty synthesize result is
                // skipped, so clips holds only the keys that produced a path.
                for (key in listOf("shunzi", "qiangbi", "pass1", "king_bomb")) {
                    val p = ((fb2e.synthesize(key) ?: "").takeIf { it.isNotEmpty() })
                    if (p != null) clips.add(AssetEntry(p))
                }
                // Channels are reset before queuing. With no clips, a synthesized notice is spoken
                // instead of the recordings.
                fb2e.resetChannels()
                fb2e.enqueueBroadcast(if (clips.isEmpty()) mu3bd_2.lineToSpeak("当前没有可用的真人配音，牌型和动作会由合成音念出来。") else clips, true)
            }
            24 -> {
                // Returns an already started thread named "ddz-rec". Nothing here quits it, so the
                // caller owns it.
                val t = HandlerThread("ddz-rec")
                t.start()
                return t
            }
            25 -> {
                return 600
            }
            26 -> {
                return false
            }
            27 -> {
                val fb2e = Feedback.feedback
                // The channel announcement is queued first. startWatchdog then gets 1 here, 2 for
                // the right channel and 0 for the else branch.
                if (fb2e != null) fb2e.enqueueBroadcast(mu3bd_2.lineToSpeak("左声道。"), true)
                val fb2 = Feedback.feedback ?: return Unit
                fb2.startWatchdog(1)
            }
            28 -> {
                val fb2e = Feedback.feedback
                if (fb2e != null) fb2e.enqueueBroadcast(mu3bd_2.lineToSpeak("右声道。"), true)
                val fb2 = Feedback.feedback ?: return Unit
                fb2.startWatchdog(2)
            }
            else -> {
                val fb2e = Feedback.feedback
                if (fb2e != null) fb2e.enqueueBroadcast(mu3bd_2.lineToSpeak("双声道。"), true)
                val fb2 = Feedback.feedback ?: return Unit
                fb2.startWatchdog(0)
            }
        }
        // Shared result for every branch that does not return its own value, including the empty
        // ones and those cut short by a missing Feedback object.
        return Unit
    }
}
