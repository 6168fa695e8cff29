/*
 * A no-argument callback that queues a spoken notice about the pack when invoked. act 0 queues the
 * two-line engine install notice, and any other value queues the downloading notice.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Lambda

class DownloadNoticeLambda(
    val p: AudioTrackManager,
    val pack: VoicePack,
    val act: Int
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        val packA = pack
        when (act) {
            0 -> {
                p.enqueueBroadcast(listOf(TextMessage("${packA.label}要先装一个语音引擎，大约一百五十兆。"), TextMessage("这个引擎装一次，两个第三方语音库都能用。")), true)
            }
            else -> {
                p.enqueueBroadcast(listOf(TextMessage("正在下载${packA.label}，请稍等。")), true)
            }
        }
    }
}
