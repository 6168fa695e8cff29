/*
 * Applies a one-argument action chosen by kind: kind 0 applies an audio bitrate to the call, kind
 * 1 returns RtcClient's label for a participant, and any other kind passes its argument to the
 * owner's log. For kind 0 with a live room, the bitrate is first stored as the local participant's
 * audio publish default. It is then written by reflection into every encoding of the sender behind
 * the first local audio track. The log reports either success or why the live change failed.
 */
package com.torrato.ddz

import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalAudioTrack
import kotlin.jvm.internal.Lambda

class AudioBitrateLambda(
    val owner: RtcClient,
    val kind: Int,
) : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * The argument must match the kind: a Number for 0, a Participant for 1, a String otherwise;
     * any other type throws ClassCastException at the cast.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val bps = (p1 as Number).toInt()
            val r = owner.room
            // Without a room, or while owner.enabled is false, nothing is applied and the value is
            // only logged.
            if (r != null && owner.enabled) {
                // A failure to store the default is kept as "ExceptionName message" text so the
                // log can say the default was not saved.
                val pubErr = runCatching {
                    r.localParticipant.setAudioTrackPublishDefaults(
                        AudioTrackPublishDefaults(bps, false, true, true),
                    )
                }.exceptionOrNull()?.let { e -> e.javaClass.simpleName + " " + (e.message ?: "") }

                // 通过反射直接改正在推流的 sender 上各个 encoding 的码率
                val verdict = runCatching verdict@{
                    // The verdict is null on success, or a reason naming the first step that
                    // failed; any exception thrown inside becomes a reflection-error message via
                    // getOrElse.
                    val lp = owner.room?.localParticipant
                    val pubs = lp?.trackPublications
                    if (lp == null || pubs == null) return@verdict "房间/本地参与者还没好"
                    if (pubs.values.isEmpty()) return@verdict "本地还没发布任何轨道"
                    // Publications that have no track are skipped; only the first LocalAudioTrack
                    // found is used.
                    val audioTrack = pubs.values.mapNotNull { it.track }.filterIsInstance<LocalAudioTrack>().firstOrNull()
                        ?: return@verdict "本地 ${pubs.values.size} 条轨道里没有音频"

                    // Any public method whose name contains "getSender" matches, and the first
                    // such method is used.
                    val senderMethod = LocalAudioTrack::class.java.methods.firstOrNull { it.name.contains("getSender") }
                        ?: return@verdict "SDK 里没有 sender 这个口子"
                    senderMethod.isAccessible = true
                    val sender = senderMethod.invoke(audioTrack)
                        ?: return@verdict "sender 还没建出来（轨道刚发、还没开始推流）"

                    val params = sender.javaClass.getMethod("getParameters").invoke(sender)
                        ?: return@verdict "getParameters 给了空"
                    val encodings = params.javaClass.getField("encodings").get(params) as? List<*>
                        ?: return@verdict "parameters 里没有 encodings"

                    if (encodings.isEmpty()) return@verdict "encodings 是空的"

                    var touched = 0
                    for (enc in encodings) {
                        enc ?: continue
                        // If an encoding has neither maxBitrateBps nor maxBitrate, the attempt
                        // stops and setParameters is never called.
                        val f = runCatching {
                            enc.javaClass.getField("maxBitrateBps")
                        }.getOrNull() ?: runCatching {
                            enc.javaClass.getField("maxBitrate")
                        }.getOrNull() ?: return@verdict "Encoding 上没有 maxBitrateBps 字段"

                        f.set(enc, bps)
                        touched++
                    }
                    // The count stays zero only when every list entry is null.
                    if (touched == 0) return@verdict "没有一个 encoding 改到"

                    // Nothing reaches the sender until setParameters runs; a false or non-Boolean
                    // result counts as a rejection.
                    val ok = sender.javaClass.getMethod("setParameters", params.javaClass).invoke(sender, params) as? Boolean
                    if (ok != true) return@verdict "setParameters 被 WebRTC 拒了"
                    // Only the first encoding is read back; if that value can't be read the check
                    // passes, and 32000 written but 24000 read back is reported as reverted.
                    val verify = sender.javaClass.getMethod("getParameters").invoke(sender)
                    val back = (verify?.javaClass?.getField("encodings")?.get(verify) as? List<*>)?.firstOrNull()
                    val readBack = back?.let {
                        runCatching { it.javaClass.getField("maxBitrateBps").get(it) as? Int }.getOrNull()
                    }
                    if (readBack != null && readBack != bps) return@verdict "写进去又被改回 ${AudioParamFormatter.formatBitrate(readBack)}"

                    null
                }.getOrElse { e -> "反射出错：" + e.javaClass.simpleName + " " + (e.message ?: "") }

                // On failure the log also says whether the stored default will apply the next time
                // the mic is opened.
                if (verdict != null) {
                    val keep = if (pubErr == null) "已记成「下次开麦就用」" else "连默认值也没写进去（$pubErr）"
                    owner.log("实时语音 | 码率 ${AudioParamFormatter.formatBitrate(bps)} 当场改不动（$verdict），$keep")
                } else {
                    owner.log("实时语音 | 码率改成 " + AudioParamFormatter.formatBitrate(bps) + "（服务器下发，**没断线**）")
                }
            } else {
                owner.log("实时语音 | 码率记成 " + AudioParamFormatter.formatBitrate(bps) + "（还没连上，连的时候直接用）")
            }
            Unit
        }
        1 -> RtcClient.participantLabel(p1 as Participant)
        else -> {
            owner.log(p1 as String)
            Unit
        }
    }
}
