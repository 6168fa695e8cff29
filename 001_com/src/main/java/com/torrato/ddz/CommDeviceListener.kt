/*
 * Reacts to communication-device changes in one of two ways chosen by kind. Kind 0 treats owner as
 * an AudioController and pulls output back to the speaker, while any other kind refreshes owner as
 * an AudioRoute.Watcher. Owner must match kind, or the cast throws.
 */
package com.torrato.ddz

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.SystemClock

/** 通信设备变更监听器：按 kind 分派到 AudioController 或 AudioRoute.Watcher。 */
internal class CommDeviceListener(
    private val kind: Int,
    private val owner: Any,
) : AudioManager.OnCommunicationDeviceChangedListener {

    override fun onCommunicationDeviceChanged(device: AudioDeviceInfo?) {
        when (kind) {
            0 -> {
                val c = owner as AudioController
                val type = device?.type
                val chosen = c.earpieceChosen
                val headset = c.hasHeadset()
                // Nothing happens while the earpiece is chosen or a headset is present.
                if (!chosen && !headset) {
                    // A null device also counts as output moved off the speaker.
                    if (type == null || type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        // 输出被换离扬声器：距上次记录满 350ms 才抢回，抢满 12 次后停手
                        if (SystemClock.elapsedRealtime() - c.userRoutedBtAt >= 350L) {
                            val bad = c.sessionAudioMode
                            // Here sessionAudioMode serves as this room's reclaim counter: a value
                            // of 11 allows one last reclaim and becomes 12, and from then on the
                            // listener only logs.
                            if (bad >= 12) {
                                c.log("实时语音 | 扬声器｜系统老是把输出换走，已经抢了 $bad 次，停手（交给 2 秒巡查）")
                            } else {
                                c.sessionAudioMode = bad + 1
                                c.log("实时语音 | 扬声器｜系统把输出换成了 ${AudioController.deviceTypeName(type)} —— 立刻抢回扬声器（这次进房第 ${c.sessionAudioMode} 次）")
                                AudioController.forcePress(-1, 8, c, "dev_changed")
                            }
                        }
                    } else {
                        // 输出已在扬声器上：记下时刻
                        c.lastConfirmTime = SystemClock.elapsedRealtime()
                    }
                }
            }
            else -> (owner as AudioRoute.Watcher).refresh()
        }
    }
}
