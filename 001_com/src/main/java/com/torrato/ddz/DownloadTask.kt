package com.torrato.ddz

import android.content.Context
import android.media.AudioTrack
import android.os.Handler
import java.io.File
import java.net.URLEncoder

// 0：下载音色包；1：切换音色；其余：释放 AudioTrack
class DownloadTask : Runnable {
    /**
     * kind says which constructor filled the fields. run casts them back per kind, so the casts
     * must match that constructor's assignments.
     */
    val kind: Int
    val host: Any?
    val name: Any?
    val engine: Any?
    val label: Any?
    val callback: Any?

    constructor(ctx: Context, id: String, sp: TtsEngine, label: String, onOk: ModelReadyAction) {
        kind = 0
        host = ctx
        name = id
        engine = sp
        this.label = label
        callback = onOk
    }

    constructor(track: AudioTrack, listener: u3f3u4bb.u3bfu43a_2?, handler: Handler, config: u43eu44c.vv_2,
                released: u3bfu43a.m_2) {
        kind = 2
        host = track
        name = listener
        // In this kind, label holds the handler and engine holds the config.
        label = handler
        engine = config
        callback = released
    }

    constructor(sp: TtsEngine, name: String, label: String, menu: MenuPanel, vs: List<*>) {
        kind = 1
        engine = sp
        this.name = name
        this.label = label
        host = menu
        callback = vs
    }

    override fun run() {
        when (kind) {
            0 -> {
                val ctx = host as Context
                val id = name as String
                val sp = engine as TtsEngine
                val voiceLabel = label as String
                val onOk = callback as ModelReadyAction
                val file = File(ctx.cacheDir, "ttsmodel-" + id + ".zip")
                val downloaded = runCatching {
                    // A failed download yields null, and the callback is still posted with it.
                    ApiClient.download("/api/tts/model/get?name=" + URLEncoder.encode(id, "UTF-8"), file,
                        "音色包", null)
                }.getOrNull() as File?
                Feedback.post(ModelDownloadCallback(downloaded, sp, voiceLabel, ctx, file, id, onOk))
            }
            1 -> {
                val sp = engine as TtsEngine
                val voiceName = name as String
                val voiceLabel = label as String
                val menu = host as MenuPanel
                val vs = callback as List<*>
                // An exception from loadVoice counts as false.
                val selected = runCatching { sp.loadVoice(voiceName, true) }.getOrDefault(false)
                Feedback.post(VoiceSwitchCallback2(selected, voiceName, sp, voiceLabel, menu, vs))
            }
            else -> {
                val track = host as AudioTrack
                val listener = name as u3f3u4bb.u3bfu43a_2?
                val handler = label as Handler
                val config = engine as u43eu44c.vv_2
                val released = callback as u3bfu43a.m_2
                // finally makes sure the notification, released.γ() and the counter decrement
                // still happen if flush or release throws.
                try {
                    track.flush()
                    track.release()
                } finally {
                    // Nothing is posted if the handler's thread has died.
                    if (listener != null && handler.looper.thread.isAlive) {
                        handler.post(io.livekit.android.audio.u43au3b3_2(13, listener, config))
                    }
                    released.γ()
                    synchronized(u43eu44c.an_2.νік) {
                        // The decrement happens under the lock. Whichever call brings the count to
                        // 0 shuts down х and nulls it.
                        if (--u43eu44c.an_2.ηмε == 0) {
                            u43eu44c.an_2.х.shutdown()
                            u43eu44c.an_2.х = null
                        }
                    }
                }
            }
        }
    }
}
