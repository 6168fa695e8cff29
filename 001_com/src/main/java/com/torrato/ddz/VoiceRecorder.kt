package com.torrato.ddz

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File

class VoiceRecorder(val ctx: Context) {
    val mainHandler = Handler(Looper.getMainLooper())
    val recorderLazy = lazy(RecorderThreadInit)

    // 录音线程 Handler
    val recorderLazy2 = lazy(LazyInitLambda(13, this))

    var recorder: MediaRecorder? = null
    var outputFile: File? = null
    @Volatile
    var recording = false
    @Volatile
    var cancelled = false
    var startTime = 0L
    @Volatile
    var onCancel: (() -> Unit)? = null

    /**
     * Returns at once, because the stop runs on the recorder thread after anything already posted
     * there. done is called later.
     */
    fun stopRecording(save: Boolean, done: (File?, String?) -> Unit) {
        (recorderLazy2.value as Handler).post(IndexedRunnable(5, this, done, save))
    }
}
