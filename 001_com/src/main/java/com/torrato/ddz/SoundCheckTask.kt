/*
 * Checks a synthesizer self-test. Unless forced, when neither the main channel nor the active job
 * reports enabled2, it logs the sample count (0 when samples or pcm is null) and passes a reason
 * to owner.speakWithFlag.
 */
package com.torrato.ddz

class SoundCheckTask(
    val force: Boolean,
    val owner: AudioTrackManager,
    val afterRebuild: Boolean,
    val samples: com.torrato.ddz.PcmResult?
) : Runnable {
    override fun run() {
        // 自检合成不出声：记日志并重建合成器
        if (!force && !owner.mainChannel.enabled2
            && !owner.activeJob.enabled2
        ) {
            val whichMoment = if (afterRebuild) { "重建之后" } else { "空闲巡检" }
            GameLog.error("看门狗 | ${whichMoment}自检合成不出声（${samples?.pcm?.size ?: 0} 个采样），重建合成器")

            owner.speakWithFlag(if (afterRebuild) { "重建后自检没出声" } else { "空闲巡检发现引擎没声" }, true)
        }
    }
}
