/*
 * Reports the outcome of an action aloud through AudioTrackManager. It runs the callback first,
 * then plays an "error" cue when result.target is null or an "ok" cue otherwise, and finally
 * speaks lines with speakLines(..., true). Mode 0 reports learning from recordings with a segment
 * count, total seconds and a hint that depends on whether the pack is in use. Any other mode
 * reports an import using the pack's profile name.
 */
package com.torrato.ddz

import android.gov.nist.core.TextLines

/**
 * 先执行回调,再播放提示音并念出结果。mode 为 0 时报告录音学习结果,其他值报告导入结果。
 */
class SpeakResultReporter(
    val callback: () -> Unit,
    val result: ActionReason,
    val owner: AudioTrackManager,
    val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                callback()
                val pack = result.target
                if (pack == null) {
                    owner.playCue("error")
                    val message = result.reason
                    // An empty reason is replaced by a fixed fallback message before being passed
                    // to TextLines.of.
                    val lines = TextLines.of(
                        if (message.length == 0) "\u8fd9\u4e00\u6bb5\u6ca1\u52a0\u8fdb\u53bb\u3002" else message
                    )
                    owner.speakLines(lines, true)
                } else {
                    owner.playCue("ok")
                    val profile = pack.profile
                    val size = profile.segments.size
                    val context = Haptics.context
                    // With no context available the pack counts as not in use, so the second hint
                    // text is spoken.
                    val inUse = if (context != null) {
                        ExtPackUi.isInUse(context, pack)
                    } else {
                        false
                    }
                    // "%.0f" formats total seconds with no decimals under the default locale, e.g.
                    // 12.6 becomes "13".
                    val summary = "\u5b66\u597d\u4e86\u3002\u8fd9\u4e2a\u58f0\u97f3\u73b0\u5728\u6709" + size +
                        "\u6bb5\u5f55\u97f3\uff0c\u4e00\u5171" + "%.0f".format(profile.totalSeconds()) +
                        "\u79d2\u3002"
                    val summaryLine = SpeechLine(summary)
                    val hint = if (inUse) {
                        "\u5b83\u6b63\u5728\u7528\u7740\u3002\u56de\u4e0a\u4e00\u9875\u9009\u201c\u7528\u8fd9\u4e2a\u97f3\u8272\u201d\uff0c\u5c31\u4f1a\u91cd\u65b0\u88c5\u4e00\u904d\u3002"
                    } else {
                        "\u56de\u4e0a\u4e00\u9875\u53ef\u4ee5\u9009\u201c\u7528\u8fd9\u4e2a\u97f3\u8272\u201d\u3002"
                    }
                    val lines = listOf(summaryLine, SpeechLine(hint))
                    owner.speakLines(lines, true)
                }
            }
            else -> {
                callback()
                val pack = result.target
                if (pack == null) {
                    owner.playCue("error")
                    val message = result.reason
                    // Unlike mode 0, the reason is spoken as given, with no fallback for an empty
                    // string.
                    val lines = listOf(SpeechLine(message))
                    owner.speakLines(lines, true)
                } else {
                    owner.playCue("ok")
                    val summary = "\u5bfc\u8fdb\u6765\u4e86\uff1a" + pack.profile.name + "\u3002"
                    val lines = listOf(
                        SpeechLine(summary),
                        SpeechLine("\u56de\u5217\u8868\u70b9\u5b83\uff0c\u9009\u201c\u7528\u8fd9\u4e2a\u97f3\u8272\u201d\u5c31\u80fd\u6362\u4e0a\u3002"),
                    )
                    owner.speakLines(lines, true)
                }
            }
        }
    }
}
