/*
 * Runs off the main thread as a Runnable and does one of two jobs chosen by kind. Kind 0 fetches
 * the TTS model list and voice packs, refreshes VoiceLibraryManager.engines and reopens the speech
 * settings. Any other value fetches the engine manifest, downloads and verifies each file into the
 * lib directory, and then loads the engine. Both paths finish by posting their UI update to the
 * main thread; the engine path reports failure only through SherpaTtsEngine.lastError and the ok
 * flag.
 */
package com.torrato.ddz

import android.content.Context
import java.io.File
import java.net.URLEncoder

/** 后台任务：[kind] 为 0 时拉语音清单，否则下载并装载神经语音引擎；做完回主线程更新菜单。*/
class EngineTask (
    val context: Context,
    val prefs: AudioTrackManager,
    val menu: MenuStackView,
    val kind: Int
) : Runnable {
    override fun run() {
        when(kind) {
            0 -> loadVoiceLists(context, prefs, menu)
            else -> downloadEngine(context, prefs, menu)
        }
    }

    private fun loadVoiceLists(ctx: Context, sp: AudioTrackManager, menu: MenuStackView) {
        // Each list falls back to empty on any exception, so a network failure still opens the
        // menu.
        val models = runCatching { ApiClient.listTtsModels() }.getOrDefault(emptyList())

        val voices1 = runCatching { ApiClient.listVoicePacks() }.getOrDefault(emptyList())
        // 只留 multitts 引擎的语音包
        val voices = voices1.filter { it.engine == "org.nobody.multitts" || it.engine == "multitts" }

        // When multitts voices exist and the engine is available, installed engines are queried
        // with a 5000 limit. If no such voices exist, engines is left as it was.
        if (voices.isNotEmpty() && VoiceLibraryManager.isEngineAvailable(ctx)) {
            runCatching {
                VoiceLibraryManager.engines = VoiceLibraryManager.queryEngines(ctx, 5000)
            }
        } else if (voices.isNotEmpty()) {
            VoiceLibraryManager.engines = emptyList()
        }

        // Menu work is posted to the main thread because this method runs on the background
        // thread.
        Haptics.postOnMain({
            SpeechSettingView.setModelIndex(models, voices)
            sp.openSpeechSettings(menu, true)
        })
    }

    private fun downloadEngine(ctx: Context, sp: AudioTrackManager, menu: MenuStackView) {
        // 百分比变了才报进度
        var lastPercent = -1
        val halfWay = ThresholdPoster(kotlin.jvm.internal.Ref.BooleanRef(), Haptics.mainHandler, sp)
        // The lambda captures lastPercent, so repeated calls with the same percent are dropped
        // before logging and before reaching halfWay.
        val onProgress: (Int) -> Unit = { percent ->
            if (percent != lastPercent) {
                lastPercent = percent
                GameLog.network("神经语音 | 引擎 $percent%")
                halfWay(percent)
            }
        }

        // 先取清单——取不到就不碰盘。
        val manifest = runCatching {
            // Entries with a blank name are dropped. Any request or parse failure yields an empty
            // manifest, which the loop below reports as an error.
            ApiClient.request("GET", "/api/tts/engine", null as Any?, 0)
                .getMapList("files")
                .mapNotNull {
                    val n = it.getString("name", "")
                    if (n.isBlank()) return@mapNotNull null
                    ModelEntry(
                        name = n,
                        size = it.getLong("size", 0),
                        sha256 = it.getString("sha256", ""),
                    )
                }
        }.getOrDefault(emptyList())

        var ok = false

        // The do/while(false) with a labelled break lets every failure jump straight to the single
        // main-thread post, with ok still false.
        fail@ do {
            if (manifest.isEmpty()) {
                SherpaTtsEngine.lastError = "取不到引擎清单（看一下手机的网络）"
                break@fail
            }

            val dir = File(SherpaTtsEngine.sherpaDir(ctx), "lib")
            if (!dir.isDirectory && !dir.mkdirs()) {
                SherpaTtsEngine.lastError = "建不了引擎目录"
                break@fail
            }
            // 先把引擎的 dex 从安装包里解出来
            if (!SherpaTtsEngine.extractDex(ctx)) {
                SherpaTtsEngine.lastError = "引擎的 dex 没能从安装包里解出来"
                break@fail
            }

            // Clamped to at least 1 so that a manifest whose sizes are all 0 does not divide by
            // zero.
            val totalBytes = manifest.sumOf { it.size }.coerceAtLeast(1)
            var doneBytes = 0L

            for (m in manifest) {
                val dst = File(dir, m.name)
                if (!isInsideDir(dir, dst)) {
                    SherpaTtsEngine.lastError = "${m.name} 文件名不对"
                    break@fail
                }
                // A file is skipped only if its size matches and a non-empty sha256 also matches;
                // entries without a sha256 are always downloaded again.
                if (dst.isFile && dst.length() == m.size &&
                    m.sha256.isNotEmpty() && SherpaTtsEngine.fileSha256(dst).equals(m.sha256, ignoreCase = true)) {
                    // 已经在盘上且校验通过，不再下载
                    doneBytes += m.size
                    continue
                }

                // Downloads go to a .part file and replace the real name only after the size and
                // hash checks pass.
                val tmp = File(dir, m.name + ".part")
                GameLog.network("神经语音 | 下载 ${m.name}（${m.size / 1024 / 1024}MB）")

                // Progress counts finished files plus the current file's bytes; with 30 MB done,
                // 10 MB in and 80 MB total, it reports 50%.
                val got = ApiClient.downloadFromPath(
                    "/api/tts/engine/get?name=" + URLEncoder.encode(m.name, "UTF-8"),
                    tmp,
                    m.name
                ) { cur ->
                    onProgress(((doneBytes + cur) * 100 / totalBytes).toInt())
                }

                if (got == null || !got.isFile) {
                    tmp.delete()
                    SherpaTtsEngine.lastError = "${m.name} 没下下来（看一下手机的网络）"
                    break@fail
                }
                if (got.length() != m.size) {
                    tmp.delete()
                    SherpaTtsEngine.lastError = "${m.name} 大小不对（应为 ${m.size}，实到 ${got.length()}）"
                    break@fail
                }
                if (m.sha256.isNotEmpty() && !SherpaTtsEngine.fileSha256(got).equals(m.sha256, ignoreCase = true)) {
                    tmp.delete()
                    SherpaTtsEngine.lastError = "${m.name} 校验没通过（服务器那份可能坏了）"
                    break@fail
                }

                // Any old copy is removed before the rename, so an existing file does not block
                // the move into place.
                dst.delete()
                if (!tmp.renameTo(dst)) {
                    tmp.delete()
                    SherpaTtsEngine.lastError = "${m.name} 改名失败"
                    break@fail
                }
                doneBytes += m.size
                onProgress((doneBytes * 100 / totalBytes).toInt())
            }

            // loader is cleared just before loadEngine is called.
            SherpaTtsEngine.loader = null
            // If loading fails, ok stays false and lastError is not set here.
            if (SherpaTtsEngine.loadEngine(ctx)) {
                // 记下这套引擎文件对应的版本
                val stamp = "sherpa-onnx-1.13.2"
                // A failure to write the stamp file is ignored and does not undo a successful
                // load.
                runCatching {
                    FileUtils.writeText(
                        File(SherpaTtsEngine.sherpaDir(ctx), "lib-from.txt"),
                        stamp
                    )
                }
                // lastError is cleared only after the whole manifest is in place and the engine
                // has loaded.
                SherpaTtsEngine.lastError = ""
                ok = true
            }
            break@fail
        } while (false)

        Haptics.postOnMain({
            SherpaSetupMenuUi.show(menu, sp, ok)
        })
    }

    /**
     * Compares canonical paths, so a name such as "../x" or one that resolves to the directory
     * itself is rejected. Any exception while resolving the paths also counts as outside.
     */
    private fun isInsideDir(dir: File, file: File): Boolean = runCatching {
        val base = dir.canonicalFile.path
        val target = file.canonicalFile.path
        target != base && target.startsWith(base + File.separator)
    }.getOrDefault(false)
}
