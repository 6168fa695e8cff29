/*
 * Gets the speech-engine apk, opens the installer for it, and tells the player the outcome by
 * speech. The bundled asset copied into the cache is tried first. Only if that fails and
 * noDownload is false does it use cacheDir/apple-tts.apk, reusing a non-empty file or downloading
 * with a DownloadProgressListener. The file work runs on the thread that calls run; the spoken
 * result and the install call go through Haptics.postOnMain. A null file is the failure case, with
 * the message chosen by noDownload.
 */
package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.URLEncoder
import kotlin.jvm.internal.Ref

class InstallTask(
    val context: Context,
    val fileName: String,
    val noDownload: Boolean,
    val dialogHost: AudioTrackManager,
    val result: TtsEngine
) : Runnable {
    override fun run() {
        // 先取自带的安装包；没有且允许下载时，再从服务器拉
        var file = copyAssetToCache(context, fileName)
        if (file == null && !noDownload) {
            // The fixed name lets a later run find this download at the length check below.
            file = File(context.cacheDir, "apple-tts.apk")
            val handler = Handler(Looper.getMainLooper())
            val announced = Ref.BooleanRef()
            val onPct = DownloadProgressListener(announced, handler, dialogHost)
            val url = "/api/asset?name=" + URLEncoder.encode("tts", "UTF-8")
            // Any non-zero length counts as present; the size is only logged.
            if (file.isFile && file.length() > 0L) {
                // 本地已有完整文件，不再重复下载
                mu3bd_2.updateLog3("附件 tts 本地已经有了（", SizeFormatter.formatBytes(file.length()), "），直接用", AppLog)
            } else {
                // The result replaces file, so a null from download reaches the apk == null
                // branch.
                file = ApiClient.download(url, file, "附件 tts", onPct)
            }
        }
        // Copied into a val so the posted block captures one fixed value.
        val apk = file
        Haptics.postOnMain {
            when {
                apk == null -> {
                    dialogHost.playSound("error")
                    dialogHost.enqueueBroadcast(
                        listOf(
                            TextMessage(
                                if (noDownload) "语音库安装包没能释放出来，可能是存储空间不够。"
                                else "语音库没能下载下来。看一下手机的网络，过一会儿再试；也可以在语音库那一页选「打开系统语音设置」，用系统自带的语音库。"
                            )
                        ),
                        true
                    )
                }

                else -> {
                    // A non-null return is spoken as the reason, after the error sound. A null
                    // return leads to the "installer opened" message.
                    val blocked = installApk(context, apk)
                    if (blocked != null) {
                        dialogHost.playSound("error")
                        dialogHost.enqueueBroadcast(
                            mu3bd_2.lineToSpeak(blocked),
                            true
                        )
                    } else {
                        dialogHost.enqueueBroadcast(
                            listOf(
                                TextMessage("已经打开安装界面，请按提示完成安装。"),
                                TextMessage("装好以后回到本软件，在语音库里就能看到" + result.label + "了。")
                            ),
                            true
                        )
                    }
                }
            }
        }
    }
}

/** The engine-apk install job under the name the engine list starts it by (LambdaTask kind 12). */
typealias TtsDownloadTask = InstallTask

/**
 * Download progress of the engine apk (bytes so far): once the download passes half of the
 * engine's size (about 27 MB, as the engine list tells the player), says so once on the main thread.
 */
class DownloadProgressListener(
    val announced: Ref.BooleanRef,
    val handler: Handler,
    val speaker: AudioTrackManager,
) : (Long) -> Unit {
    override fun invoke(done: Long) {
        // With HALF_BYTES at 14,155,776, a value of 14,000,000 returns here. A value of 14,200,000
        // announces, and the shared flag makes every later call return early.
        if (announced.element || done < HALF_BYTES) return
        announced.element = true
        // handler is the main-looper one made in run, so the notice is queued on the main thread.
        handler.post { speaker.enqueueBroadcast(listOf(TextMessage("语音库下到一半了，请再等一会儿。")), false) }
    }

    companion object {
        /**
         * Integer math: 28,311,552 / 2 = 14,155,776 bytes.
         */
        const val HALF_BYTES = 27L * 1024 * 1024 / 2
    }
}
