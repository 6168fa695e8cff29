package com.torrato.ddz

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import java.io.File

class VoiceRecorder(val ctx: Context) {
    val mainHandler = Handler(Looper.getMainLooper())
    val recorderLazy = lazy { HandlerThread("ddz-voice-rec").apply { start() } }

    // 录音线程 Handler
    val recorderLazy2 = lazy { Handler(recorderLazy.value.looper) }

    var recorder: MediaRecorder? = null
    var outputFile: File? = null
    @Volatile
    var recording = false
    @Volatile
    var cancelled = false
    /** SystemClock.elapsedRealtime() when the recorder started (HotUpdateTask measures the length the same way). */
    var startTime = 0L

    /**
     * The 60 s capped recorder (MultiTaskRunnable) stopped itself at the limit (RecorderInfoListener).
     * Kept in [recording]: cleared when that recorder starts, read by HotUpdateTask to skip stop().
     */
    var autoStopped: Boolean
        get() = recording
        set(v) { recording = v }
    @Volatile
    var onCancel: (() -> Unit)? = null

    /**
     * Returns at once, because the stop runs on the recorder thread after anything already posted
     * there. done is called later.
     */
    fun stopRecording(save: Boolean, done: (File?, String?) -> Unit) {
        (recorderLazy2.value as Handler).post { finish(save, done) }
    }

    /**
     * Starts recording a voice message (AAC in MP4, the audio/mp4 the server takes) on the recorder
     * thread. [cb] gets (true, "") once it runs, or (false, what to say) on the main thread.
     */
    fun startRecording(cb: (Boolean, String) -> Unit) {
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mainHandler.post { cb(false, "没有录音权限。请在系统设置里允许这个软件使用麦克风。") }
            return
        }
        recorderLazy2.value.post {
            if (recording) release(true)
            val file = File(ctx.cacheDir, "voice_msg_" + System.currentTimeMillis() + ".m4a")
            val rec = MediaRecorder(ctx)
            try {
                rec.setAudioSource(MediaRecorder.AudioSource.MIC)
                rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                rec.setAudioChannels(1)
                rec.setAudioSamplingRate(16000)
                rec.setAudioEncodingBitRate(32000)
                rec.setOutputFile(file.absolutePath)
                rec.prepare()
                rec.start()
            } catch (e: Exception) {
                runCatching { rec.release() }
                file.delete()
                GameLog.voice("录音 | 开不起来：${e.javaClass.simpleName} ${e.message ?: ""}")
                mainHandler.post { cb(false, "录音开不起来，麦克风可能被别的软件占着。") }
                return@post
            }
            recorder = rec
            outputFile = file
            cancelled = false
            recording = true
            startTime = SystemClock.elapsedRealtime()
            GameLog.voice("录音 | 开始录语音消息")
            mainHandler.post { cb(true, "") }
        }
    }

    /** Stops the recorder (on the recorder thread); [done] gets the file when it is kept and valid. */
    private fun finish(save: Boolean, done: (File?, String?) -> Unit) {
        val file = outputFile
        if (recorder == null || file == null) {
            mainHandler.post { done(null, "没有在录音") }
            return
        }
        val ok = release(!save)
        val ms = SystemClock.elapsedRealtime() - startTime
        GameLog.voice("录音 | 停止，${ms} 毫秒，" + if (!save) "不要了" else if (ok) "留下" else "没录上")
        when {
            !save -> { cancelled = true; onCancel?.invoke(); mainHandler.post { done(null, "已取消") } }
            ok && file.length() > 0 -> mainHandler.post { done(file, null) }
            else -> { file.delete(); mainHandler.post { done(null, "没录上声音") } }
        }
    }

    /** Stops and frees the recorder; false when the recording is unusable (too short). [drop] deletes the file. */
    private fun release(drop: Boolean): Boolean {
        val rec = recorder ?: return false
        recorder = null
        recording = false
        // stop() throws when nothing was recorded yet.
        val ok = runCatching { rec.stop() }.isSuccess
        runCatching { rec.release() }
        if (drop) outputFile?.delete()
        return ok
    }
}
