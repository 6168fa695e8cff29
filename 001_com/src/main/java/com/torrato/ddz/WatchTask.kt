package com.torrato.ddz

import android.os.SystemClock
import kotlin.jvm.internal.Ref

class WatchTask(
    val index: Int, val owner: AudioController, val counter: Ref.IntRef, val deadline: Long
) : Runnable {
    val tag = "watch"
    override fun run() {
        // The chain stops once owner.watchToken no longer equals this task's index.
        if (index != owner.watchToken) return
        if (owner.earpieceChosen) return
        if (owner.hasHeadset()) return
        if (owner.isSpeakerOn()) {
            owner.lastConfirmTime = SystemClock.elapsedRealtime(); return
        }
        counter.element++
        if (counter.element == 1) owner.log("实时语音 | 扬声器｜" + AccessibilityHelper.displayTag(tag) + "：还不是扬声器，开始每 120ms 看一眼")
        AudioController.applySpeakerRoute(-1, 8, owner, tag)
        // The task reposts itself every 120 ms until deadline. Earpiece, headset or speaker
        // already on ends the chain with no repost.
        if (SystemClock.elapsedRealtime() < deadline) owner.mainHandler.postDelayed(this, 120)
    }
}
