/*
 * Handles two-argument (Boolean, String) results aimed at an AudioTrackManager, with caseIndex
 * choosing the handler. Case 0 logs and updates speaker state after an attempt to rebuild the
 * speech engine. Cases 1 and 2 build a list of TextMessage lines from the outcome and hand it to
 * enqueueBroadcast. In cases 1 and 2, the error sound is played before anything is queued.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import kotlin.jvm.internal.Lambda

class SpeakerResultCallback(
    @JvmField val caseIndex: Int,
    @JvmField val speaker: AudioTrackManager
) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (caseIndex) {
            0 -> {
                // The casts throw ClassCastException if the caller passes anything other than a
                // Boolean and a String.
                val ok = p1 as Boolean
                val err = p2 as String
                // The deadline is cleared on both outcomes; the timestamps and retry count are
                // reset only on success.
                speaker.deadlineMs = 0L
                if (ok) {
                    speaker.lastPlayedAt = 0L
                    speaker.lastEventMillis = 0L
                    // The old count is saved before the reset, so the log reports how many retries
                    // the recovery took.
                    val oldRetry = speaker.retryCount2
                    speaker.retryCount2 = 0
                    mu3bd_2.ta("\u770b\u95e8\u72d7 | \u5408\u6210\u5668\u56de\u6765\u4e86\uff08\u91cd\u8bd5 ", oldRetry, " \u6b21\uff09\uff0c\u8bfb\u5c4f\u6062\u590d", Logger)
                    AudioTrackManager.flushPending(speaker, "\u5408\u6210\u5668\u56de\u6765\u4e86")
                } else {
                    // On failure retryCount2 is left unchanged, so the logged number is the
                    // current attempt count.
                    Logger.error("\u770b\u95e8\u72d7 | \u7b2c " + speaker.retryCount2 + " \u6b21\u91cd\u5efa\u8fd8\u662f\u4e0d\u884c\uff1a" + err)
                }
            }
            1 -> {
                val inUse = p1 as Boolean
                val reason = p2 as String
                // The third line depends on isSystemTtsReady, so the spoken advice differs between
                // the two states.
                val msgs = if (inUse) {
                    val name = speaker.getStreamType().label
                    listOf(
                        TextMessage(StringUtils.appendAndBuild(StringBuilder("\u97f3\u91cf\u901a\u9053\u6539\u4e3a"), name, "\u3002")),
                        TextMessage(TextFormat.TextFormatter.formatLabeled("\u73b0\u5728\u6309\u624b\u673a\u97f3\u91cf\u952e\uff0c\u8c03\u7684\u5c31\u662f", name, "\u3002")),
                        TextMessage(if (speaker.isSystemTtsReady()) "\u8fd9\u4e00\u6761\u53ea\u5728\u6234\u8033\u673a\u65f6\u7528\uff1b\u62d4\u6389\u8033\u673a\u81ea\u52a8\u56de\u5230\u5916\u653e\u90a3\u4e00\u6761\u3002" else "\u8fd9\u4e00\u6761\u662f\u5916\u653e\u7528\u7684\uff1b\u6234\u4e0a\u8033\u673a\u81ea\u52a8\u6362\u6210\u8033\u673a\u90a3\u4e00\u6761\u3002")
                    )
                } else {
                    AudioTrackManager.playSound(speaker, "error", 0.0f, 0.0f, 14)
                    // On failure, whatever mu3bd_2.lineToSpeak returns for the reason becomes the
                    // message list.
                    mu3bd_2.lineToSpeak(reason)
                }
                // Both outcomes go through the same enqueueBroadcast call with identical flags.
                AudioTrackManager.enqueueBroadcast(speaker, msgs, true, false, null, null, 28)
            }
            else -> {
                val ok = p1 as Boolean
                val err = p2 as String
                val msgs = if (ok) {
                    AudioTrackManager.playSound(speaker, "ok", 0.0f, 0.0f, 14)
                    listOf(
                        TextMessage("\u4f60\u7684\u58f0\u97f3\u88c5\u597d\u4e86\u3002\u8fd9\u4e00\u53e5\u5c31\u662f\u7528\u4f60\u7684\u58f0\u97f3\u5ff5\u7684\uff1a"),
                        TextMessage("\u542c\u89c1\u7545\u73a9\uff0c\u795d\u4f60\u73a9\u5f97\u5f00\u5fc3\u3002")
                    )
                } else {
                    AudioTrackManager.playSound(speaker, "error", 0.0f, 0.0f, 14)
                    // The failure list folds err into its first line, so the actual error text is
                    // read aloud.
                    listOf(
                        TextMessage(TextFormat.TextFormatter.formatNote("\u5f55\u97f3\u5b58\u597d" + "\u4e86\uff0c\u4f46\u8bed\u97f3\u5e93\u6ca1\u8d77\u6765\u3002", err)),
                        TextMessage("\u518d\u8fdb\u6765\u8bd5\u4e00\u6b21\uff1b\u8981\u662f\u6bcf\u6b21" + "\u90fd\u4e0d\u884c\uff0c\u628a\u8fd9\u53e5\u8bdd" + "\u544a\u8bc9\u6211\u4eec\u3002")
                    )
                }
                AudioTrackManager.enqueueBroadcast(speaker, msgs, true, false, null, null, 28)
            }
        }
        return Unit
    }
}
