package com.torrato.ddz

import android.app.Activity
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** A recorded voice (音色) of 我的声音 under the name the file picker and the import use. */
typealias AudioFile = PackEntry

/**
 * What a recorded voice keeps in its folder's `meta.json`: its name, the neural model it was
 * recorded for, the sample files learned so far (merged into `ref.wav`) and when it last changed.
 */
class VoiceModelMeta(
    @JvmField val name: String,
    @JvmField val model: String,
    @JvmField val samples: List<String>,
    @JvmField val lastModified: Long,
) {
    fun save(dir: File) {
        dir.mkdirs()
        val o = JSONObject().put("name", name).put("model", model).put("samples", JSONArray(samples)).put("modified", lastModified)
        File(dir, "meta.json").writeText(o.toString())
    }

    companion object {
        fun load(dir: File): VoiceModelMeta {
            val o = runCatching { JSONObject(File(dir, "meta.json").readText()) }.getOrNull() ?: JSONObject()
            val arr = o.optJSONArray("samples") ?: JSONArray()
            return VoiceModelMeta(o.optString("name", dir.name), o.optString("model", "pocketzh"),
                List(arr.length()) { arr.optString(it) }, o.optLong("modified", dir.lastModified()))
        }
    }
}

/** The clone recorder's permission helpers (AudioCompat holds the calls). */
object RawAudioRecorder {
    fun checkRecordPermission(ctx: Context): Int = AudioCompat.checkRecordPermission(ctx)
    fun requestPermissions(activity: Activity, perms: Array<String>) = AudioCompat.requestAudioPermissions(activity, perms)
}

/** ModelSwitchTask / BackgroundTask2: a TtsTask line run as a plain () -> Unit (5 slow download, 10 unreadable file). */
class InstallEvent(private val kind: Int, private val speaker: AudioTrackManager) : () -> Unit {
    override fun invoke() { TtsTask(kind, speaker)() }
}

/** SettingsAction 27: the engine was re-applied on the new stream; kind 1 says where speech goes now. */
class FeedbackAction(private val kind: Int, private val speaker: AudioTrackManager) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        if (!ok) {
            speaker.playSound("error")
            speaker.enqueueBroadcast(listOf(TextPayload("引擎没接上：$msg")), true)
        } else if (kind == 1) {
            speaker.enqueueBroadcast(listOf(TextPayload("播报改走${speaker.ttsStreamType.label}。")), true)
        }
    }
}

/** The server's voice models and MultiTTS voice packs, as EngineTask kind 0 last fetched them. */
object SpeechSettingView {
    @Volatile internal var models: List<TtsModel> = emptyList()
    @Volatile var voices: List<VoicePack> = emptyList()

    internal fun setModelIndex(models: List<TtsModel>, voices: List<VoicePack>) {
        this.models = models
        this.voices = voices
    }
}

/** The page after the neural engine's download (EngineTask kind 1). */
object SherpaSetupMenuUi {
    /** Reports the outcome; on success the voice-library list is fetched again (EngineSetupTask). */
    fun show(menu: MenuStackView, speaker: AudioTrackManager, ok: Boolean) = EngineSetupTask(2, speaker, menu, ok)()
}

/** The preview player of the voice-library pages (VoiceSwitchAction2 stops it before a download). */
object PlaybackState {
    @Volatile var mediaPlayer: android.media.MediaPlayer? = null
}

/**
 * The preview player (试听) of the voice-library pages, reached as `GameLoader.altInstance`: one
 * sample at a time, from a file path or a URL; [PlaybackState.mediaPlayer] holds it while it plays.
 */
object PreviewPlayer {
    /** Plays [url] in place of any earlier preview; [onError] runs (on the main thread) when it can't. */
    fun playUrl(url: String, onError: () -> Any?) {
        PlaybackState.mediaPlayer?.let { old ->
            PlaybackState.mediaPlayer = null
            runCatching { old.stop() }
            runCatching { old.release() }
        }
        val mp = android.media.MediaPlayer()
        PlaybackState.mediaPlayer = mp
        val failed = { what: String ->
            GameLog.voice("试听 | 放不出来（$what）：$url")
            if (PlaybackState.mediaPlayer === mp) PlaybackState.mediaPlayer = null
            runCatching { mp.release() }
            Feedback.mainHandler.post { onError() }
        }
        try {
            mp.setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mp.setDataSource(url)
            mp.setOnPreparedListener { if (PlaybackState.mediaPlayer === it) it.start() }
            mp.setOnCompletionListener {
                if (PlaybackState.mediaPlayer === it) PlaybackState.mediaPlayer = null
                runCatching { it.release() }
            }
            mp.setOnErrorListener { _, what, extra -> failed("$what/$extra"); true }
            mp.prepareAsync()
        } catch (t: Throwable) {
            failed(t.javaClass.simpleName)
        }
    }
}

/** The recorded-voice helpers under the names SpeakResultReporter and ExtPackRebuildAction2 use. */
object ExtPackUi {
    /** Whether [pack] is the voice the model speaks with now (its 在用 mark). */
    fun isInUse(ctx: Context, pack: PackEntry): Boolean = VoiceLibManager.isCloneUsable(ctx, pack)

    /** Shows the detail page of the voice pack [pack] again. */
    fun rebuildExtPackDetail(menu: MenuStackView, pack: ExtVoicePack, onDone: () -> Unit) = VoiceLibManager.rebuild(menu, pack, onDone)
}

/** Redraws the 更多语音库 list of [models] (with the packs last fetched) when it is the page on top (EmoteAction 11). */
internal class VoiceListRebuilder(private val menu: MenuStackView, private val models: List<TtsModel>) : () -> Unit {
    override fun invoke() {
        if (menu.isShowingTitle("更多语音库")) {
            menu.updatePage("更多语音库", VoiceLibManager.buildVoiceLibList(menu, models, SpeechSettingView.voices, this), false)
        }
    }
}
