/*
 * Runs one of several small jobs on a worker thread or a Handler, picked by an integer id, with
 * each job reading its inputs from the two untyped fields. The background jobs mostly hand their
 * results back to the main thread by posting another MultiTaskRunnable or a helper runnable. For
 * example, job 0 runs a function and posts job 1 with the value or job 2 with the exception, and
 * both wrap it in a Result for the callback. The other jobs feed the same pattern into screen,
 * image cache, voice chat, sound, text-to-speech and recording helpers. One job copies microphone
 * samples into a shared ring buffer on CacheStore.
 */
package com.torrato.ddz

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.View
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

// Runs one of several small tasks, chosen by taskId, on the two stored objects.
class MultiTaskRunnable(val taskId: Int, val target: Any?, val argument: Any?) : Runnable {

    // Same as the primary constructor with target and argument given in the other order; the flag only picks this overload.
    constructor(taskId: Int, argument: Any?, target: Any?, swapped: Boolean) : this(taskId, target, argument)

    /**
     * Builds job 26, which makes run() call readAudioLoop with the recorder as argument.
     * CacheStore goes into target, though the loop reads CacheStore directly.
     */
    constructor(recorder: AudioRecord) : this(26, CacheStore, recorder)

    /**
     * Each branch casts target and argument to the types it expects, so a runnable built with the
     * wrong pair fails with a ClassCastException when it runs. Any id without its own branch falls
     * to the else branch and starts a voice recording.
     */
    override fun run() {
        when (taskId) {
            0 -> {
                val mainHandler = HttpClient.mainHandler
                // The work runs on whatever thread runs this job, and only the callback moves to
                // the main thread.
                val work = this.target as (() -> Any?)
                val cb = this.argument as ((Any?) -> Unit)
                try {
                    val data = work()
                    // The swapped-order constructor puts data into target and the callback into
                    // argument, which is the layout that job 1 reads.
                    mainHandler.post(MultiTaskRunnable(1, cb, data, false))
                } catch (e: Throwable) {
                    if (e is ApiException) {
                        val code = e.errorCode
                        // The account is cleared only on an HTTP 401 or a BANNED code, and never
                        // for BAD_CRED or BAD_OLD. For example, a 401 with BAD_CRED keeps the
                        // account, while a 403 with BANNED clears it.
                        if (code != "BAD_CRED" && code != "BAD_OLD" && (e.httpStatus == 401 || code == "BANNED")) {
                            AppSettings.clearAccount()
                            HttpClient.runOnMain(ActionCallback2(0, e))
                        }
                    }
                    Logger.error("\u63a5\u53e3 | " + e.message)
                    // The failure is still passed to the caller after the account handling, so the
                    // callback sees every error.
                    mainHandler.post(MultiTaskRunnable(2, cb, e, false))
                }
                return
            }
            27 -> {
                val cb = this.argument as ((UpdateInfo?) -> Unit)
                // A null target reaches the callback as a null UpdateInfo.
                return cb(this.target as UpdateInfo?)
            }
            1 -> {
                val cb = this.argument as ((Any?) -> Unit)
                return cb(Result.success(this.target))
            }
            2 -> {
                val cb = this.argument as ((Any?) -> Unit)
                val ex = this.target as Throwable
                return cb(Result.failure<Any?>(ex))
            }
            // If the flag is already true when this runs, nothing happens. Otherwise the error is
            // logged and the finish function runs as if the work had completed.
            3 -> {
                val done = this.argument as Ref.BooleanRef
                val finish = this.target as (() -> Unit)
                if (!done.element) {
                    Logger.error("\u80cc\u666f\u97f3\u4e50 | \u6362\u6e90\u540e 1200ms \u8fd8\u6ca1 READY\uff0c\u6309\u5b8c\u6210\u5904\u7406\uff08\u4e0b\u4e00\u62cd\u5065\u5eb7\u68c0\u67e5\u515c\u5e95\uff09")
                    finish()
                }
                return
            }
            4 -> {
                val view = this.target as View
                val intent = this.argument as Intent
                DebugInject.inject(view, intent)
                return
            }
            // Thread.sleep blocks for 8000 ms, so this job must not run on the main thread. An
            // interrupt is reported and the check then happens at once.
            5 -> {
                val finished = this.argument as AtomicBoolean
                try {
                    Thread.sleep(8000L)
                } catch (e: Throwable) {
                    ErrorReporter2.Catching.report(e)
                }
                // The callback runs only if the flag is still false after the wait. Any exception
                // it throws is reported and not rethrown.
                if (!finished.get()) {
                    val cb = this.target as (() -> Unit)?
                    if (cb != null) {
                        try {
                            cb()
                            return
                        } catch (e: Throwable) {
                            ErrorReporter2.Catching.report(e)
                            return
                        }
                    }
                    return
                }
                return
            }
            6 -> {
                val cb = this.target as PackCallback
                val g = this.argument as String
                try {
                    GamePackManager.updatePack(g, cb)
                } catch (e: Throwable) {
                    // The logged text uses the exception's message, or its class name when the
                    // message is null.
                    GamePackManager.logError("\u95ee " + g + " \u7684\u5185\u5bb9\u5305\u51fa\u9519\uff1a" + (e.message ?: e.javaClass.simpleName))
                } finally {
                    // This sits in finally, so mvп receives the pack name whether the update
                    // succeeded or threw.
                    com.torrato.ddz.u43au3b3_2.mvп(g)
                }
                return
            }
            7 -> {
                val keepAlive = this.target as KeepAlive
                val op = this.argument as String
                // Both init calls come before the API request, so the request can be sent even
                // when this runs in a fresh process. Any throw from the block is caught here and
                // passed to tb with Logger.
                val result = runCatching {
                    AppSettings.init(keepAlive.applicationContext)
                    HttpClient.init(keepAlive.applicationContext)
                    HttpClient.runAsync(ApiCall(4, op, "")) {}
                    Logger.info("\u80cc\u666f\u97f3\u4e50 | \u901a\u77e5\u680f/\u8033\u673a\u6309\u94ae\uff1a" + op)
                    Unit
                }
                val failure = result.exceptionOrNull()
                if (failure != null) {
                    android.gov.nist.core.mu3bd_2.tb("\u80cc\u666f\u97f3\u4e50 | \u901a\u77e5\u680f\u6309\u94ae\u5931\u8d25\uff1a", failure.message, Logger)
                }
                return
            }
            8 -> {
                MainActivity.onUpdateInfo(this.target as MainActivity, this.argument as UpdateInfo)
                return
            }
            9 -> {
                // This handler takes the file first and the activity second, the reverse of the
                // neighbouring cases.
                MainActivity.onFileReady(this.target as File, this.argument as MainActivity)
                return
            }
            10 -> {
                MainActivity.onUiUpdate(this.target as MainActivity, this.argument as UiUpdate)
                return
            }
            11 -> {
                (this.target as MainActivity).beginJumpBattle(this.argument as JumpBattle)
                return
            }
            12 -> {
                MainActivity.onUiNotice(this.target as MainActivity, this.argument as UiNotice)
                return
            }
            13 -> {
                MainActivity.onUiResult(this.target as MainActivity, this.argument as UiResult)
                return
            }
            14 -> {
                val activity = this.target as MainActivity
                val st = this.argument as CountRecord
                // The spoken line is built from the record's first value and second value, each
                // placed between fixed text pieces.
                activity.speak(StringUtils.appendIntAndBuild(TextFormat.TextFormatter.startBuilder("\u4e0a\u6b21\u623f\u95f4\u5956\u52b1 ", st.firstValue, " \u5206\u949f\uff0c\u8865\u4e86 "), st.secondValue, " \u5206\u3002"))
                return
            }
            15 -> {
                val view = this.argument as MenuStackView
                // Clearing the start time and the queued flag before invalidate makes the next
                // draw happen without the pending animation. The optional callback runs
                // afterwards.
                view.animStartTime = 0L
                view.actionQueued = false
                view.invalidate()
                val cb = this.target as (() -> Unit)?
                return cb?.invoke() ?: Unit
            }
            16 -> {
                val view = this.target as MenuStackView
                view.backBitmap = this.argument as Bitmap
                return view.invalidate()
            }
            17 -> {
                val key = this.target as String
                val parts = this.argument as Pair<*, *>
                var ok = false
                try {
                    // A key with no cache file returns early, but the finally block still runs, so
                    // the key is still stamped and removed from the pending set.
                    val file = ImageCache.cacheFileFor(key) ?: return
                    file.parentFile?.mkdirs()
                    // The download goes to a sibling file ending in .dl, so the cached image is
                    // replaced only by a finished download.
                    val tmp = File(file.parentFile, file.name + ".dl")
                    // The download counts only when it reports success and the file holds at least
                    // 512 bytes. For example, a 300-byte response is treated as a failure and the
                    // temp file is deleted.
                    ok = HttpClient.instance.downloadRoomBg(parts.first as String, tmp, parts.second as String) && tmp.length() >= 512
                    if (ok) {
                        try {
                            tmp.renameTo(file)
                        } catch (e: Throwable) {
                            ErrorReporter2.Catching.report(e)
                        }
                        val memoryCache = ImageCache.memoryCache
                        synchronized(memoryCache) {
                            // Evicting the in-memory copy under the cache's lock makes the next
                            // lookup read the new file.
                            memoryCache.remove(key)
                        }
                    } else {
                        tmp.delete()
                    }
                } catch (e: Throwable) {
                    // a failed download only leaves the cached image as it was
                } finally {
                    ImageCache.lastSentTimes.set(key, System.currentTimeMillis())
                    ImageCache.pendingKeys.remove(key)
                }
                if (ok) {
                    // Listeners are woken on the main looper only after a successful replacement.
                    Handler(Looper.getMainLooper()).post(BackgroundJob(5))
                }
                return
            }
            18 -> {
                val client = this.target as VoiceChatManager
                val peer = this.argument as PeerObserver
                // Nothing happens once the client is closed or has no room.
                if (!client.closed && client.roomId.length != 0) {
                    // The peer ids are compared as strings. A joined client with the greater or
                    // equal id waits for the peer, while the other side places the call. For
                    // example, self "b" against peer "a" waits, and self "a" against peer "b"
                    // calls.
                    if (client.joined && client.selfId.compareTo(peer.peerId) >= 0) {
                        client.awaitPeer(peer.peerId)
                    } else {
                        client.callPeer(peer.peerId, true)
                    }
                }
                return
            }
            19 -> {
                val tm = this.target as AudioTrackManager
                tm.runRateCalibration(true, this.argument as ((Boolean) -> Unit))
                return
            }
            20 -> {
                val tm = this.target as AudioTrackManager
                val names = this.argument as List<String>
                val pool = tm.soundPool
                if (pool != null) {
                    for (s in names) {
                        // Names that already have a recorded duration are skipped, so calling this
                        // again only loads new names.
                        if (!tm.assetDurations.containsKey(s)) {
                            try {
                                val cache = tm.assetCache
                                // If another thread stored an id for this name first, putIfAbsent
                                // returns that id and it is used in place of the one just loaded.
                                val sid = cache.get(s) ?: AudioTrackManager.loadSound(tm, pool, AudioTrackManager.resolveSfxPath(s)).let { cache.putIfAbsent(s, it) ?: it }
                                // The duration is stored even when the id is 0, so that name is
                                // skipped on later calls.
                                tm.assetDurations[s] = tm.readDuration(s)
                                // An id of 0 is taken as a failed load and dropped from the cache.
                                // Any other id is mapped back to its name in boostIds.
                                if (sid == 0) {
                                    tm.assetCache.remove(s)
                                } else {
                                    tm.boostIds[sid] = s
                                }
                            } catch (e: Throwable) {
                                ErrorReporter2.Catching.report(e)
                            }
                        }
                    }
                    return
                }
                return
            }
            21 -> {
                val ctx = this.target as Context
                val tm = this.argument as AudioTrackManager
                val avail = ModelStore.builtinVoices(ctx)
                // An empty voice list leaves the speaker unchanged.
                val first = avail.firstOrNull()
                if (first != null) {
                    val id = first
                    // If the first entry is null or fails to load, the speaker is left as it is.
                    if (id == null || !ModelStore.loadVoice(ctx, id)) return
                    tm.changeSpeaker(id, "\u56de\u843d\u5230\u5f15\u64ce\u9ed8\u8ba4", false)
                }
                return
            }
            22 -> {
                val tts = this.argument as TextToSpeech
                // The cast only checks the target's type, because the target is not otherwise
                // used.
                this.target as AudioTrackManager
                try {
                    tts.shutdown()
                } catch (e2: Throwable) {
                    ErrorReporter2.Catching.report(e2)
                }
                return
            }
            23 -> {
                val tm = this.target as AudioTrackManager
                val dir = this.argument as File
                try {
                    AudioTrackManager.pruneCacheDirs(dir)
                } catch (e3: Throwable) {
                    ErrorReporter2.Catching.report(e3)
                }
                return
            }
            24 -> {
                val s = this.target as VoiceSettings
                val owner = this.argument as AudioTrackManager
                val n = try {
                    // The count covers live threads whose names pass αμ with AudioTrack. If
                    // listing the threads fails, the count is 0.
                    Thread.getAllStackTraces().keys.count { it.isAlive && it.name.αμ("AudioTrack") }
                } catch (e4: Throwable) {
                    ErrorReporter2.Catching.report(e4)
                    0
                }
                // The count is sent to the owner's main handler as EngineTask2 with mode 8.
                owner.mainHandler.post(EngineTask2(n, owner, 8))
                return
            }
            25 -> return runExchange()
            26 -> return readAudioLoop()
            28 -> {
                val sp = this.target as AudioTrackManager
                val onDone = this.argument as CallbackLambda
                // Dropping the loaded voice makes the next load read the changed clone sample.
                ModelStore.unloadEngine()
                // Hands the rest of the work to SwitchLambda 27 (the built-in engine bound again)
                // once the voice has been dropped.
                sp.cacheExecutor.execute { SwitchLambda(27, sp, onDone)() }
                return
            }
            else -> {
                val rec = this.target as VoiceRecorder
                val done = this.argument as MainActivityCallback2
                // The cancelled flag is set to true only after a recorder has started, which is
                // why true means a recording is already running.
                if (rec.cancelled) {
                    rec.mainHandler.post { done(true, "") } // already recording: the caller carries on with it
                    return
                }
                // A leftover recorder is stopped and released, and its partial file is deleted
                // before a new one starts. Each step reports its own error, so a failed stop still
                // lets the release run.
                rec.recorder?.let { old ->
                    try {
                        old.stop()
                    } catch (e: Throwable) {
                        ErrorReporter2.Catching.report(e)
                    }
                    try {
                        rec.recorder?.release()
                    } catch (e2: Throwable) {
                        ErrorReporter2.Catching.report(e2)
                    }
                    rec.recorder = null
                    rec.outputFile?.delete()
                    rec.outputFile = null
                    rec.cancelled = false
                }
                rec.autoStopped = false
                val file = File(rec.ctx.cacheDir, android.gov.nist.core.mu3bd_2.concatLong(System.currentTimeMillis(), "ptt_", ".m4a"))
                val recorder = MediaRecorder()
                try {
                    recorder.setAudioSource(1)
                    recorder.setOutputFormat(2)
                    recorder.setAudioEncoder(3)
                    try {
                        // The sample rate, channel count and bit rate are optional. If setting one
                        // throws, the error is reported and the recording goes ahead.
                        recorder.setAudioSamplingRate(16000)
                    } catch (e3: Throwable) {
                        ErrorReporter2.Catching.report(e3)
                    }
                    try {
                        recorder.setAudioChannels(1)
                    } catch (e4: Throwable) {
                        ErrorReporter2.Catching.report(e4)
                    }
                    try {
                        recorder.setAudioEncodingBitRate(32000)
                    } catch (e5: Throwable) {
                        ErrorReporter2.Catching.report(e5)
                    }
                    // The 60-second limit (60,000 ms) is delivered through the info listener,
                    // which gets the VoiceRecorder so it can react to the automatic stop.
                    recorder.setMaxDuration((60.0f * 1000).toInt())
                    recorder.setOnInfoListener(RecorderInfoListener(rec))
                    recorder.setOutputFile(file.absolutePath)
                    recorder.prepare()
                    recorder.start()
                    // The recorder state is written only after start() succeeds, so a failure
                    // leaves no half-set state behind.
                    rec.recorder = recorder
                    rec.outputFile = file
                    rec.startTime = SystemClock.elapsedRealtime()
                    rec.cancelled = true
                    Logger.voice("\u5f00\u59cb\u5f55\u97f3 -> " + file.name)
                    rec.mainHandler.post { done(true, "") }
                    return
                } catch (e6: Exception) {
                    // On failure the recorder is released, the empty file is deleted and the state
                    // is reset. The caller is then told with false and a message to show.
                    try {
                        recorder.release()
                    } catch (e7: Throwable) {
                        ErrorReporter2.Catching.report(e7)
                    }
                    file.delete()
                    rec.recorder = null
                    rec.outputFile = null
                    rec.cancelled = false
                    Logger.voice("\u5f55\u97f3\u5f00\u4e0d\u8d77\u6765\uff1a" + e6.javaClass.simpleName + " " + e6.message)
                    rec.mainHandler.post { done(false, "录音开不起来，麦克风可能被别的软件占着。") }
                    return
                }
            }
        }
    }

    /**
     * Runs one command through the sync client. If it fails, the error is logged and a retry
     * notice is added to the client's message queue while holding the client's lock, which keeps
     * it from racing other writers of that queue.
     */
    private fun runExchange() {
        val client = this.target as TaoyuanSyncClient
        val ev = this.argument as String
        try {
            client.handleCommand(ev)
        } catch (e: Throwable) {
            TaoyuanSyncClient.logMessage("\u96c6\u5e02/\u5151\u6362\u5931\u8d25\uff1a" + e.javaClass.simpleName + " " + e.message)
            val queue = client.lock
            synchronized(queue) {
                client.messages.addLast("\u96c6\u5e02\u6ca1\u8fde\u4e0a\uff0c\u7b49\u4f1a\u518d\u8bd5\u3002")
            }
        }
    }

    /**
     * Copies microphone audio into CacheStore.pcmBuffer for as long as CacheStore.stopPending
     * stays true. The buffer is a ring of 48000 frames of two shorts each. A throwing read ends
     * the loop, while a zero or negative result is skipped and reading goes on.
     */
    private fun readAudioLoop() {
        val recorder = this.argument as AudioRecord
        val ss = ShortArray(960)
        while (CacheStore.stopPending) {
            val read = try {
                recorder.read(ss, 0, 960)
            } catch (e: Throwable) {
                return
            }
            if (read > 0) {
                // Samples come in pairs, so read / 2 frames are copied and an odd last sample is
                // dropped. For example, 960 samples give 480 frames.
                val half = read / 2
                val frames = half.coerceIn(0, 480)
                val queue = CacheStore.pairLock
                synchronized(queue) {
                    for (i in 0 until frames) {
                        val idx = CacheStore.sessionStartMs
                        // The running frame counter modulo 48000 picks the slot. With the counter
                        // at 47900, a 480-frame read fills slots 47900 to 47999 and then 0 to 379.
                        val pos = (idx % 48000).toInt()
                        CacheStore.pcmBuffer[pos * 2] = ss[i * 2]
                        CacheStore.pcmBuffer[pos * 2 + 1] = ss[i * 2 + 1]
                        CacheStore.sessionStartMs = idx + 1
                    }
                }
                // This total grows by the frame count outside the lock, apart from the counter
                // used for slots.
                CacheStore.loadedAt += half.toLong()
            }
        }
    }
}

/** Same runnable under its other name (case 14: the room reward line). */
typealias Multi_Task = MultiTaskRunnable
