/*
 * Finishes a voice pack download. With no downloaded file it reports a network problem; otherwise
 * it checks the pack id, unpacks zipFile into a per-pack folder under the voice root, verifies the
 * result with BuiltinTtsEngine and speaks the outcome. onInstalled runs only after a verified
 * install, and the zip is deleted whenever the id passes, whether or not extraction succeeds.
 */
package com.torrato.ddz

import android.content.Context
import java.io.File
import java.util.zip.ZipInputStream

/**
 * 音色包下载后的动作：解压到音色目录并校验，然后播报结果。
 */
internal class VoicePackInstallTask(
    private val downloadFile: File?,
    private val speaker: AudioTrackManager,
    private val prefix: String,
    private val context: Context,
    private val zipFile: File,
    private val packId: String,
    private val onInstalled: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Only whether downloadFile is null matters here; the bytes are read from zipFile.
        val f = downloadFile
        if (f == null) {
            // 没下载下来：给个错误音并播报
            speaker.playSound("error")
            val msg = "${prefix}没能下载下来。看一下手机的网络，过一会儿再试。"
            speaker.enqueueBroadcast(listOf(TextPayload(msg)), true)
        } else {
            val ok = run install@{
                // 包 id 不合规就不装
                if (!Regex("[a-z0-9][a-z0-9-]{0,31}").matches(packId)) return@install false
                val dir = File(BuiltinTtsEngine.getVoiceRoot(context), packId)
                val installed = runCatching {
                    // Any earlier install under the same id is wiped first, so old files never mix
                    // with new ones.
                    dir.deleteRecursively(); dir.mkdirs()
                    val cap = 512L * 1024 * 1024; var written = 0L
                    // The trailing separator stops a sibling folder such as "packX" from passing
                    // the prefix check meant for "pack".
                    val canon = dir.canonicalPath + File.separator
                    ZipInputStream(zipFile.inputStream().buffered(262144)).use { zis ->
                        while (true) {
                            val e = zis.nextEntry ?: break
                            val out = File(dir, e.name)
                            // 防 zip 路径穿越（Zip Slip）：解压目标必须落在 dir 内
                            if (!out.canonicalPath.startsWith(canon)) throw SecurityException("zip 条目越界：${e.name}")
                            if (e.isDirectory) out.mkdirs() else {
                                out.parentFile?.mkdirs()
                                // .use 保证 FileOutputStream 在异常路径也被关，避免句柄泄漏
                                out.outputStream().use { zis.copyTo(it, 262144) }
                                // The size is added only after each file is fully written, so a
                                // file is checked against the cap once it is already on disk; the
                                // throw then lands in getOrElse, which deletes the folder.
                                written += out.length(); if (written > cap) throw SecurityException("包超过 512MB，不是正常模型")
                            }
                            zis.closeEntry()
                        }
                    }
                    // 校验不通过：清掉目录，直接判失败（不删 zip）
                    if (!BuiltinTtsEngine.isVoiceReady(dir)) { dir.deleteRecursively(); return@install false }
                    true
                }.getOrElse { e -> GameLog.error("内置语音 | 音色包解压失败 $packId：${e.message}"); dir.deleteRecursively(); false }
                // 删除 zip 失败不影响装包结果
                runCatching { zipFile.delete() }
                installed
            }
            if (ok) {
                speaker.playSound("ok")
                speaker.enqueueBroadcast(listOf(TextPayload("${prefix}装好了。在「音色」里就能选它。")), true)
                onInstalled()
            } else {
                speaker.playSound("error")
                speaker.enqueueBroadcast(listOf(TextPayload("${prefix}的包没能解开，可能下载不完整，请再试一次。")), true)
            }
        }
    }

}
