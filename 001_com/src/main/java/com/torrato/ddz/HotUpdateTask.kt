/*
 * Runs background jobs chosen by an integer kind and posts their results back to the main looper
 * as Runnables. Kind 0 asks the server for a hot update against the local text revision. If the
 * server offers a newer text table, it downloads it, checks its size and SHA-256, applies it to
 * HotTextStore and saves it atomically; any code patch is only logged. Kinds 1 to 4 forward to the
 * room panel, a plain callback, or the speaker's calibration and rebuild steps, and any other kind
 * finishes a voice recording.
 */
package com.torrato.ddz

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The meaning of target, extra and flag depends on kind. For kind 0 they are the Context, the
 * optional result callback, and whether to skip posting that callback. For the recorder branch
 * they are the VoiceRecorder, its done callback, and keep (true) versus cancel (false).
 */
class HotUpdateTask(val kind: Int, val target: Any?, val extra: Any?, val flag: Boolean) : Runnable {

    /**
     * Passes flag = false, so the fetched response is always posted to onDone.
     */
    constructor(ctx: Context, onDone: (HotUpdateResponse?) -> Unit) : this(0, ctx, onDone, false)

    /**
     * Reorders the arguments into the primary constructor; the text becomes extra.
     */
    constructor(target: Any?, text: String, flag: Boolean, kind: Int) : this(kind, target, text, flag)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
        // ==== 0 ====
            0 -> {
            val ctx = target as Context
            val onDone = extra as ((HotUpdateResponse?) -> Unit)?
            val ref = Ref.ObjectRef<HotUpdateResponse?>()
            // Sends the current local revision. On any throwable the failure is logged, ref stays
            // null, and the rest of kind 0 only posts the null result.
            try { ref.element = ApiClient.instance.fetchHotUpdate(HotTextStore.revision) }
            catch (e: Throwable) { GameLog.update("热更 | 问不到（${e.message ?: e.javaClass.simpleName}）") }
            finally { AppFlags.inFlight = false }

            val resp = ref.element
            if (resp != null) {
                val localRev0 = HotTextStore.revision        // 本机当前的文案版本号
                val r: HotUpdateResponse = resp
                // Builds one summary for the log. If disabled it is a fixed phrase. Otherwise it
                // describes the text table and the code patch, and appends the skip note after a
                // semicolon only when that note is non-blank.
                val th = r.enabled.let { en ->
                    if (!en) "服务器把热更关掉了" else {
                        val t = r.text;  val textDesc = t?.let { "文案 v${it.rev}（${fmtSize(it.size)}）" } ?: "没有文案表" ; val cp = r.code
                        "$textDesc，" + (cp?.let { "补丁 v${it.rev}（${it.mode}）" } ?: "没有代码补丁") +
                            r.skip.ifBlank { "" }.let { if (it.isNotBlank()) "；$it" else "" }
                    }
                }
                GameLog.update("热更 | 本机 2.405(453) 文案 v$localRev0 → $th")
                // 只在热更开着、且比本机高、且给了地址时才下
                val tt = r.text
                // Example: with local revision 7, a table at rev 8 with a URL is downloaded, while
                // rev 7 or an empty URL is ignored.
                if (tt != null && r.enabled && tt.rev > HotTextStore.revision && tt.url.isNotBlank()) {
                    val dir = File(ctx.filesDir, "hot").apply { mkdirs() }
                    val f = File(dir, "hot-text.dl")
                    // Clears a leftover download so a stale file is never mistaken for this one.
                    try { f.delete() } catch (e: Throwable) {}
                    val got = ApiClient.instance.downloadFromPath(tt.url, f, "文案表 v" + tt.rev, null)
                    if (got == null) {
                        GameLog.update("热更 | 文案表 v${tt.rev} 没下下来")
                    } else {
                        // ★ 卡大小：和服务器给的一样才吃。
                        if (tt.size > 0L && got.length() != tt.size) {
                            GameLog.update("热更 | 文案表大小不对（期望 ${tt.size}，实得 ${got.length()}），丢掉")
                            got.delete()
                        } else {
                            // The downloaded file is deleted right after reading, whether or not
                            // the read worked.
                            val bytes = runCatching { got.readBytes() }.getOrNull(); got.delete()
                            if (bytes != null && bytes.isNotEmpty()) {
                                // Captured before parseAndApply can change the revision, so the
                                // logs can show old → new.
                                val oldRev = HotTextStore.revision
                                // 解析失败就不写盘——盘上只躺校验过的。
                                //   sha256：服务器没给就不查；给了就必须对得上，对不上就当没拿到、不去解析。
                                val shaOK = tt.sha256.isBlank() ||
                                    HotTextStore.sha256Hex(bytes).equals(tt.sha256, ignoreCase = true)
                                // The && order means parseAndApply never sees bytes whose hash
                                // mismatched, so the store is left untouched.
                                val ok = bytes.isNotEmpty() && shaOK &&
                                    HotTextStore.parseAndApply(tt.rev, bytes)
                                if (!ok) {
                                    if (!shaOK) GameLog.update("文案热更 | 下载的表校验不过（期望 ${tt.sha256.take(12)}…），不要")
                                    GameLog.update("热更 | 文案表 v${tt.rev} 没能换上，继续用 v$oldRev")
                                } else {
                                    // ★ 原子落盘：先写一个带后缀的 .tmp，再 renameTo 换掉正式文件。
                                    runCatching {
                                        // If writing or renaming throws, the table stays applied
                                        // in memory and only the log records that it was not
                                        // saved.
                                        val tmp = File(dir, "hot-text.json.tmp")
                                        tmp.writeBytes(bytes)
                                        val dst = File(dir, "hot-text.json")
                                        if (!tmp.renameTo(dst)) {
                                            // rename 不成就退到 copy + delete
                                            tmp.copyTo(dst, overwrite = true)
                                            tmp.delete()
                                        }
                                        // 版本号、sha256 和写入时间一起记下来
                                        File(dir, "hot-text.meta").writeBytes(
                                            "${tt.rev}\n${tt.sha256}\n${System.currentTimeMillis()}\n".toByteArray()
                                        )
                                    }.exceptionOrNull()?.let { e ->
                                        GameLog.update("文案热更 | 表没能存到本机（${e.message}），这次先记在内存里")
                                    }
                                    GameLog.update(
                                        "热更 | 文案表 v${oldRev} → v${tt.rev} 已经生效（" + run {
                                            // Reports counts read from HotTextStore after the
                                            // apply. The change count is added only when version
                                            // is above zero.
                                            if (HotTextStore.exactMap.isEmpty() && HotTextStore.wordPairs.isEmpty()) "没有覆盖表（用代码里写死的那一套）"
                                            else "v" + "${HotTextStore.revision}：${HotTextStore.exactMap.size} 条整句 / ${HotTextStore.wordPairs.size} 条词替换 / ${HotTextStore.offTags.size} 条豁免" +
                                                (if (HotTextStore.version.get() > 0) "，换过 ${HotTextStore.version.get()} 次" else "")
                                        } + "）"
                                    )
                                    val dead = mutableListOf<String>()
                                    // A rule is dead when hitCounts has no entry, or a zero, under
                                    // "exact|" plus its key or "word|" plus its word.
                                    for (key in HotTextStore.exactMap.keys) { val hit = HotTextStore.hitCounts["exact|$key"] ?: 0; if (hit == 0) dead += "整句|$key" }
                                    for ((aw, _) in HotTextStore.wordPairs) { val hit = HotTextStore.hitCounts["word|$aw"] ?: 0; if (hit == 0) dead += "词|$aw" }
                                    if (dead.isNotEmpty())
                                        // Logs the total number of dead rules but lists at most
                                        // the first 8.
                                        GameLog.update("热更 | 有 ${dead.size} 条规则一次都没命中（多半是代码里那句已经改过了）：" + dead.take(8).joinToString("、"))
                                    // Hands the table info to the main thread, where its notes are
                                    // logged.
                                    Handler(Looper.getMainLooper()).post(MainThreadTask(5, tt))
                                }
                            } else GameLog.update("热更 | 文案表读不出来")
                        }
                    }
                }
                // 代码补丁这一轮只记、不装
                r.code?.let { c ->
                    val sz = fmtSize(c.size)
                    // Only mode "hot" gets its own wording; every other mode, null included, reads
                    // as needing a restart.
                    val mode = when (c.mode) {
                        "hot" -> "这一端要重启才能用上"
                        else -> "需要重启"
                    }
                    GameLog.update("热更 | 服务器给了 ${c.kind} 补丁 v${c.rev}（给 ${c.forCode} 版打的，mode=${c.mode}，$sz）—— $mode")
                }
            }
            // When flag is true (loadHotUpdate with no callback) nothing is posted.
            if (!flag) Handler(Looper.getMainLooper()).post(FetchResultTask(onDone, ref, 2))
        }

        // ==== 1 ====
            1 -> { val act = target as MainActivity; val id = extra as String; MainActivity.showRoomPanel2(act, id, flag) }

        // ==== 2 ====
            2 -> { val cb = target as (Boolean, String) -> Unit; val text = extra as String; cb(flag, text) }

        // ==== 3 ====
            3 -> { val tm = target as TimeoutManager; tm.runRateCalibration(flag, extra as ((Boolean) -> Unit)?) }

        // ==== 4 ====
            4 -> {
            val tm = target as TimeoutManager
            val why = extra as String
            tm.pendingSince = 0L
            val pending = tm.pendingCallback
            tm.pendingCallback = null
            // pendingSince and pendingCallback are cleared first, so the manager no longer holds
            // the callback when rebuildTts receives it.
            tm.rebuildTts(why, flag, pending)
        }

        // ==== 录音收尾 ====
            else -> {
            val t = target as VoiceRecorder; val done = extra as (ByteArray, Float) -> Unit
            val rec = t.recorder; val out = t.outputFile
            // Nothing was recording, so the callback gets code 1 and no file is touched.
            if (rec == null || out == null) { t.cancelled = false; t.mainHandler.post(CallbackTask(done, 1)); return }
            // Example: started 3500 ms ago, so the duration is 3.5 seconds.
            val duration = (SystemClock.elapsedRealtime() - t.startTime) / 1000f
            // The recorder fields are reset before stop and release, so a later finish call takes
            // the code 1 path.
            t.recorder = null; t.outputFile = null; t.cancelled = false
            val ended = t.autoStopped
            var ok = true
            // When autoStopped is set, stop() is skipped, as the log says.
            if (ended) GameLog.voice("到上限自停过的录音，跳过 stop 直接收尾")
            else try { rec.stop() } catch (e: Exception) { ok = false; GameLog.voice("停止录音时抛了异常（多半是太短）：${e.javaClass.simpleName}") }
            // Release is always tried and its errors are ignored, so the recorder is let go even
            // after a failed stop.
            try { rec.release() } catch (e: Throwable) {}
            // Cancel wins over length: even a long clip is discarded with code 2.
            if (!flag) { out.delete(); GameLog.voice("取消录音，已丢弃（%.1f 秒）".format(duration)); t.mainHandler.post(CallbackTask(done, 2)); return }
            // Example: a 0.8 second clip, or one whose stop threw, is deleted with code 3.
            if (!ok || duration < 1f) { out.delete(); GameLog.voice("录音太短（%.1f 秒），没发出去".format(duration)); t.mainHandler.post(CallbackTask(done, 3)); return }
            val bytes = runCatching { out.readBytes() }.getOrNull(); out.delete()
            // An empty or unreadable file gives code 4.
            if (bytes == null || bytes.isEmpty()) { GameLog.voice("录音文件读不出来"); t.mainHandler.post(CallbackTask(done, 4)); return }
            GameLog.voice("录音完成：%.1f 秒，%d 字节".format(duration, bytes.size))
            // Reached only with at least 1 second and non-empty bytes, so real durations never
            // look like the negative failure codes.
            t.mainHandler.post(RecordingDoneTask(done, bytes, duration))
        }
        }
    }

    /**
     * Formatting is done by UpdateSignatureVerifier.formatBytes.
     */
    private fun fmtSize(bytes: Long): String = UpdateSignatureVerifier.formatBytes(bytes)
}

/** The speaker under the name of its rate-calibration and rebuild steps (kinds 3 and 4). */
typealias TimeoutManager = AudioTrackManager

/** The finished voice clip handed to the recorder's callback: the bytes and the length in seconds. */
typealias RecordingDoneTask = DoneCallbackTask

/**
 * A voice clip that came to nothing, told to the recorder's callback on the main thread as an empty clip whose
 * length is minus [code]: 1 nothing was recording, 2 cancelled, 3 too short or stop failed, 4 file unreadable.
 */
class CallbackTask(val done: (ByteArray, Float) -> Unit, val code: Int) : Runnable {
    /**
     * Example: code 3 calls done with an empty array and -3.0.
     */
    override fun run() = done(ByteArray(0), -code.toFloat())
}

/** One hot-update check on a background thread; onDone (if any) gets the answer on the main thread. */
fun loadHotUpdate(ctx: Context, onDone: ((HotUpdateResponse?) -> Unit)?): Runnable = HotUpdateTask(0, ctx, onDone, onDone == null)

/** Hands a background result (held in ref) to its callback on the main thread. */
class FetchResultTask(val callback: Any?, val ref: Ref.ObjectRef<*>, val kind: Int) : Runnable {
    // A null callback means nothing is invoked; the result in ref is passed as is, null included.
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        (callback as ((Any?) -> Unit)?)?.invoke(ref.element)
    }
}

/** Main-thread steps posted by the background update jobs; kind 5 = a new hot text table is in force. */
class MainThreadTask(val kind: Int, val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // Only kind 5 does anything; other kinds run as a no-op.
            5 -> {
                val t = arg as HotTextInfo
                // Blank notes produce no log line.
                if (t.notes.isNotBlank()) GameLog.update("热更 | 文案表 v${t.rev} 说明：${t.notes}")
            }
        }
    }
}
