package com.torrato.ddz

import android.app.Activity
import android.os.Handler
import android.os.Looper
// (library-internal imports of the R8-merged branches dropped)
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref

/**
 * Runs one action chosen by kind. The target is cast to the type that branch expects, so a
 * mismatched kind and target throws ClassCastException. The default pair, kind 7 with LogUploader,
 * flushes the log buffer.
 */
internal class TaskRunner(
    private val kind: Int = 7,
    private val target: Any? = LogUploader,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val controller = target as AudioController
                // Reroutes only when neither the earpiece nor a headset is in use.
                if (!controller.earpieceChosen && !controller.hasHeadset()) {
                    controller.schedulePresses("bt_changed")
                    // The current generation is recorded so the check 800 ms later can tell
                    // whether the route changed again in between.
                    val gen = controller.routeGeneration
                    controller.pendingGeneration = gen
                    controller.mainHandler.postDelayed(RouteCheckTask(gen, controller, 0), 800)
                }
            }
            1 -> {
                val done = target as (Throwable?) -> Unit
                var err: Throwable? = null
                // Blocks this thread for up to 20 s. If the wait times out, a TimeoutException is
                // reported and the cleanup below is skipped.
                val latch = CountDownLatch(1)
                ApiClient.runAsync(P2pRateLimiter.clearAvatarCall) { r: Result<Any?> ->
                    err = r.exceptionOrNull()
                    latch.countDown()
                }
                val completed = latch.await(20, TimeUnit.SECONDS)
                val failure: Throwable? = if (completed) err else TimeoutException("clear avatar timed out")
                if (failure == null) {
                    // The file, memory entry and stored avatar are cleared only when the call
                    // reported no error.
                    AvatarCache.cacheFile("me")?.delete()
                    synchronized(AvatarCache.lock) {
                        AvatarCache.bitmapCache.remove("me")
                    }
                    UserStore.setAvatar("")
                }
                // done always runs on the main thread, with the error or null.
                Handler(Looper.getMainLooper()).post { done(failure) }
            }
            // (kind 14: a LiveKit-internal branch merged in by R8, no caller in the app; dropped)
            // Each function runs inside runCatching, so one failure does not skip the rest.
            2 -> for (fn in (target as Ref.ObjectRef<List<() -> Unit>>).element) runCatching { fn() }
            3 -> DebugInject.logVoices(target as Activity)
            4 -> DebugInject.injectPath(target as String)
            5 -> target as HotTextInfo
            9 -> ((target as Pair<*, *>).second as () -> Any?).invoke()
            6 -> {
                val file = target as File
                try {
                    val uploader = LogUploader
                    // At most two attempts, 4 s apart. The second runs only if the first failed
                    // and the file still exists.
                    val first = runCatching { uploader.uploadFile(file, retry = false) }.getOrDefault(false)
                    if (!first && file.isFile) {
                        runCatching { Thread.sleep(4_000) }
                        val second = runCatching { uploader.uploadFile(file, retry = false) }.getOrDefault(false)
                        if (second) GameLog.flow("日志 | 上次会话重试成功")
                    }
                } finally {
                    // This runs in finally, so the uploading flag is cleared even when an upload
                    // throws.
                    LogUploader.uploading = false
                }
            }
            7 -> flushLogBuffer()
            8 -> (target as Runnable).run()
            10 -> {
                val sess = target as ActiveSession
                // A failed recording is logged and treated as no PCM.
                val pcm = runCatching { CloneRecorder.finishRecording(sess) }.getOrElse { e ->
                    GameLog.error("克隆 | 录音失败：${e.javaClass.simpleName} ${e.message}")
                    null
                }
                CloneRecorder.recordSession = null
                // A null msg means success. running tells a session that ran but captured nothing
                // from a microphone that never opened.
                val msg = when {
                    pcm != null -> null
                    sess.running -> "这一段没录上，再来一次吧。"
                    else -> "麦克风打不开，可能被别的软件占着。关掉那个软件再试一次。"
                }
                if (pcm != null) {
                    val lv = AudioEncoder.measureLevel(pcm.pcm, pcm.rate)
                    // clipped is a fraction, so 0.012 prints as 1.2%.
                    GameLog.flow(String.format("克隆 | 录到 %.1f秒 rms=%.3f 峰值=%.2f 削顶=%.1f%%",
                        lv.seconds, lv.rms, lv.peak, lv.clipped * 100))
                }
                val cb = sess.callback
                Haptics.postOnMain { cb.invoke(msg, pcm) }
            }
            // (kinds 11-13, 15, 16 and else: library-internal branches merged in by R8, no caller in the app; dropped)
        }
    }

    // Writes every queued log line, then flushes and closes the writer.
    private fun flushLogBuffer() {
        // runCatching swallows write errors. The return exits the whole function when there is no
        // writer.
        runCatching {
            synchronized(LogUploader.lock) {
                val writer = LogUploader.writer ?: return
                while (true) {
                    val line = LogUploader.pending.poll()
                    if (line == null) {
                        writer.flush()
                        writer.close()
                        break
                    }
                    writer.write(line)
                    writer.newLine()
                }
            }
        }
    }
    // (releaseOne, kind 13's library-internal counter, dropped with it)
}

/** FileLogWriter.startUpload's name for this class (kind 6 uploads the previous session's log). */
internal typealias BackgroundTask = TaskRunner
