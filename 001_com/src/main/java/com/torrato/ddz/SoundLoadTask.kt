/*
 * Plays a loaded SoundPool clip on the owner's main handler. Every path first checks that the
 * token and asset are still current. State 0 falls back to playRecordedClip when the load id is 0.
 * A started play posts an EngineTask2. A sound that will not start yet is parked in
 * owner.fileCache as a SoundPostAction, and a SpeechTask is posted. State 1 is the retry.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import android.media.SoundPool

// 录音播放任务：状态 0 在 load 之后首次播放，未解码完就挂上补播回调；状态 1 为补播
class SoundLoadTask private constructor(
    private val state: Int,
    private val token: Int,
    private val owner: AudioTrackManager,
    private val assetPath: String,
    private val soundPool: SoundPool,
    private val loadedId: Int?,
    private val volume: Float,
    private val holdTimeout: Long,
    private val queueId: String
) : Runnable {

    /**
     * Builds the state 1 retry; its parameter order differs from the state 0 constructor, and
     * Kotlin tells them apart by where String, SoundPool and Int? sit.
     */
    constructor(
        token: Int,
        owner: AudioTrackManager,
        assetPath: String,
        soundPool: SoundPool,
        loadedId: Int?,
        volume: Float,
        holdTimeout: Long,
        queueId: String
    ) : this(1, token, owner, assetPath, soundPool, loadedId, volume, holdTimeout, queueId)

    constructor(
        token: Int,
        owner: AudioTrackManager,
        assetPath: String,
        loadedId: Int?,
        queueId: String,
        soundPool: SoundPool,
        volume: Float,
        holdTimeout: Long
    ) : this(0, token, owner, assetPath, soundPool, loadedId, volume, holdTimeout, queueId)

    override fun run() {
        when (state) {
            0 -> {
                // If either check fails the task does nothing, because another clip is now
                // current; for example token 4 with queueSize 5 is dropped.
                if (token == owner.queueSize && owner.currentAsset == assetPath) {
                    if (loadedId != null && loadedId == 0) {
                        // load 返回 0：装载失败
                        mu3bd_2.m(
                            "播报 | 录音 ", assetPath, " 装载失败（load 返回 0）",
                            GameLog
                        )
                        owner.currentAsset = null
                        owner.playRecordedClip(assetPath, queueId, "装载失败")
                    } else {
                        // playSoundPool returns a Boolean. On true, currentAsset is cleared and
                        // EngineTask2 with state 0 is posted holdTimeout + 20 ms later, so a 1500
                        // ms hold posts it at 1520 ms.
                        val resultCode = owner.playSoundPool(soundPool, loadedId!!, volume, assetPath)
                        if (resultCode) {
                            owner.currentAsset = null
                            owner.mainHandler.postDelayed(
                                EngineTask2(token, owner, 0),
                                holdTimeout + 20
                            )
                        } else {
                            // 尚未解码完：挂上补播回调，并延后投递一个任务
                            mu3bd_2.m(
                                "播报 | 录音 ", assetPath, " 还没解码完，挂上解码回调等它补播（不跳过）",
                                GameLog
                            )
                            // Keyed by the load id, so the retry can be found for that sound;
                            // currentAsset is left set, so the retry still passes its check.
                            owner.fileCache[loadedId] = SoundPostAction(
                                token, owner, assetPath, soundPool, loadedId, volume, holdTimeout, queueId
                            )
                            // This delay uses owner.holdTimeoutMs rather than the clip's own
                            // holdTimeout.
                            owner.mainHandler.postDelayed(
                                SpeechTask(owner, loadedId, assetPath, token, queueId),
                                owner.holdTimeoutMs
                            )
                        }
                    }
                }
            }
            else -> {
                if (token == owner.queueSize && owner.currentAsset == assetPath) {
                    // Cleared before playing, so any later task for this asset fails the
                    // currentAsset check whether or not playback starts.
                    owner.currentAsset = null
                    if (owner.playSoundPool(soundPool, loadedId!!, volume, assetPath)) {
                        // The retry posts EngineTask2 with state 7 instead of 0, again 20 ms after
                        // the hold.
                        owner.mainHandler.postDelayed(
                            EngineTask2(token, owner, 7),
                            holdTimeout + 20
                        )
                    } else {
                        mu3bd_2.m(
                            "播报 | 录音 ", assetPath, " 补播还是起不来",
                            GameLog
                        )
                        owner.playRecordedClip(assetPath, queueId, "补播起不来")
                    }
                }
            }
        }
    }
}
