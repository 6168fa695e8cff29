/*
 * A Runnable that does one of two voice jobs and posts its result back through Feedback.post. Kind
 * 0 downloads a voice pack zip into the cache directory and hands the file, or null on failure, to
 * VoicePackInstallTask. Kind 1 loads a voice through AudioTrackManager and hands the success flag
 * to VoiceSwitchCallback2.
 */
package com.torrato.ddz

import android.content.Context
import java.io.File
import java.net.URLEncoder

// 0：下载音色包；1：切换音色
class DownloadTask : Runnable {
    val kind: Int
    /**
     * These fields are typed Any? because the two constructors store different objects in them;
     * run casts them back according to kind.
     */
    val host: Any?
    val name: Any?
    val engine: Any?
    val label: Any?
    val callback: Any?

    constructor(ctx: Context, id: String, sp: AudioTrackManager, label: String, onOk: () -> Unit) {
        kind = 0
        host = ctx
        name = id
        engine = sp
        this.label = label
        callback = onOk
    }

    // (R8-merged media3 DefaultAudioSink AudioTrack-release constructor removed: unreachable from the app)

    constructor(sp: AudioTrackManager, name: String, label: String, menu: MenuPanel, vs: List<*>) {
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
                val sp = engine as AudioTrackManager
                val voiceLabel = label as String
                @Suppress("UNCHECKED_CAST")
                val onOk = callback as () -> Unit
                // The zip is named from the id, so each download of the same voice targets the
                // same cache file.
                val file = File(ctx.cacheDir, "ttsmodel-" + id + ".zip")
                val downloaded = runCatching {
                    ApiClient.download("/api/tts/model/get?name=" + URLEncoder.encode(id, "UTF-8"), file,
                        "音色包", null)
                }.getOrNull() as File?
                Feedback.post(VoicePackInstallTask(downloaded, sp, voiceLabel, ctx, file, id, onOk))
            }
            1 -> {
                val sp = engine as AudioTrackManager
                val voiceName = name as String
                val voiceLabel = label as String
                val menu = host as MenuPanel
                @Suppress("UNCHECKED_CAST")
                val vs = callback as List<String>
                // A thrown exception is treated the same as loadVoice returning false.
                val selected = runCatching { sp.loadVoice(voiceName, true) }.getOrDefault(false)
                Feedback.post(VoiceSwitchCallback2(selected, voiceName, sp, voiceLabel, menu, vs))
            }
            // (R8-merged media3 AudioTrack-release kind removed: unreachable from the app)
            else -> {}
        }
    }
}
