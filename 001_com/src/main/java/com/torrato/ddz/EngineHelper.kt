/*
 * Detects whether the external text-to-speech engine package is present and which voices it
 * reports, and installs downloaded voice packs into that engine's voice directory. Detection
 * results are cached in the volatile fields engines and ttsAvailable, which callers may read
 * directly. Installing goes through getVoiceDir, then canWriteVoiceDir, then unzip into
 * voice/<id>, then merges the pack's config.yaml and engines.yaml into the shared files, so the
 * directory must be writable before extraction starts. launchVoiceInstaller is a separate path
 * that hands a cached copy of the zip to the engine's own import screen through an intent.
 */
package com.torrato.ddz

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.jvm.internal.Ref

/** MultiTTS 引擎检测与语音包安装 */
object EngineHelper {

    /** 已知的 MultiTTS 语音 ID 列表 */
    @JvmField
    @Volatile
    var engines: List<String> = emptyList()

    /**
     * isEngineAvailable only ever sets this to true, and it returns at once whenever it already
     * is.
     */
    @JvmField
    @Volatile
    var ttsAvailable: Boolean = false

    /**
     * An empty list is ignored, so a failed or timed-out query cannot wipe voices learned earlier.
     */
    fun setEngines(v: List<String>) {
        if (v.isNotEmpty()) engines = v
    }

    /** 是否有已知语音以该包的引擎前缀开头 */
    fun isPackInstalled(p: VoicePack): Boolean {
        // The underscore is required after the key, so key "ab" matches "ab_female" but not
        // "abc_female"; a blank key matches nothing.
        val key = p.engineKey
        if (key.isBlank()) return false
        return engines.any { it.startsWith("${key}_") }
    }

    /**
     * Ids other than the three listed return the caller's fallback unchanged.
     */
    fun getEngineName(id: String, fallback: String): String = when (id) {
        "pocketzh" -> "听见语音内测中"
        "bytedance" -> "字节语音"
        "tingting" -> "微软语音"
        else -> fallback
    }

    /** 通过 MultiTTS 引擎查询其语音列表，最多等待 timeoutMs 毫秒 */
    fun queryEngines(ctx: Context, timeoutMs: Long): List<String> {
        // No TextToSpeech instance is created when the engine package is absent.
        if (!isEngineInstalled(ctx)) return emptyList()
        val engineCtx = ctx.applicationContext
        val latch = CountDownLatch(1)
        val found = ArrayList<String>(8)
        // Ref.ObjectRef lets the holder be passed to the listener before the constructor has
        // returned the instance it will hold.
        val tts = Ref.ObjectRef<TextToSpeech?>()
        try {
            tts.element = TextToSpeech(engineCtx, TtsInitListener3(this, latch, tts, found), "org.nobody.multitts")
        } catch (_: Throwable) {}
        // Waits at most timeoutMs whether or not the latch is released; found is returned with
        // whatever it holds then, possibly nothing.
        try { latch.await(timeoutMs, TimeUnit.MILLISECONDS) } catch (_: Throwable) {}
        // The connection is shut down in every case, including after a timeout or a failed
        // constructor.
        try { tts.element?.shutdown() } catch (_: Throwable) {}
        return found
    }

    /** 依次按包信息、引擎列表、已装应用列表、引擎查询判断 MultiTTS 是否可用 */
    fun isEngineAvailable(ctx: Context): Boolean {
        // Checks run from cheapest to most expensive; the final live query can block for up to
        // 2500 ms.
        if (ttsAvailable) return true
        if (isEngineInstalled(ctx)) {
            ttsAvailable = true
            return true
        }
        val listed = try {
            TtsEngineScanner.listEngines(ctx).any { it.packageName == "org.nobody.multitts" }
        } catch (_: Throwable) { false }
        if (listed) {
            ttsAvailable = true
            return true
        }
        val installed = try {
            ctx.getPackageManager().getInstalledApplications(0).any { it.packageName == "org.nobody.multitts" }
        } catch (_: Throwable) { false }
        if (installed) {
            ttsAvailable = true
            return true
        }
        if (queryEngines(ctx, 2500L).isNotEmpty()) {
            ttsAvailable = true
            return true
        }
        return false
    }

    fun isEngineInstalled(ctx: Context): Boolean {
        return try {
            // getApplicationInfo throws when the package is not installed, which the catch turns
            // into false.
            ctx.getPackageManager().getApplicationInfo("org.nobody.multitts", 0)
            true
        } catch (_: Throwable) { false }
    }

    /**
     * For key "xy" and voices ["ab_1", "m_xy"], the prefix test finds nothing and the suffix test
     * returns "m_xy"; a blank key or no match gives "".
     */
    fun findVoiceForPack(pack: VoicePack, voices: List<String>): String {
        val key = pack.engineKey
        if (key.isBlank()) return ""
        return voices.firstOrNull { it.startsWith("${key}_") }
            ?: voices.firstOrNull { it.endsWith(key) }
            ?: ""
    }

    /** MultiTTS 的 files/voice 目录（与本应用外部数据目录同级） */
    fun getVoiceDir(ctx: Context): File? = try {
        // getExternalFilesDir returns null when external storage is unavailable.
        val ext = ctx.getExternalFilesDir(null) ?: return null
        // ext = /storage/emulated/0/Android/data/<pkg>/files → 反推上级找兄弟包
        ext.parentFile?.parentFile?.let { parent2 ->
            File(File(parent2, "org.nobody.multitts"), "files" + File.separator + "voice")
        }
    } catch (_: Throwable) { null }

    /** 检查 voice 目录是否可写 */
    fun canWriteVoiceDir(ctx: Context): Boolean = try {
        val dir = getVoiceDir(ctx) ?: throw IllegalStateException("no voice dir")
        if (!dir.isDirectory && !dir.mkdirs()) throw IllegalStateException("no voice dir")
        // ok is true if the probe was created now or already existed as a regular file; it is
        // deleted either way.
        val probe = File(dir, ".tj_probe")
        val ok = probe.createNewFile() || probe.isFile
        probe.delete()
        ok
    } catch (_: Throwable) { false }

    /** 把语音包解开到 voice/<id>，并把其中的配置合并进 voice 目录 */
    fun installPack(ctx: Context, pack: VoicePack, zip: File): Boolean {
        val voiceDir = getVoiceDir(ctx) ?: return false
        if (!canWriteVoiceDir(ctx)) return false
        val packId = pack.id
        val packDir = File(voiceDir, packId)
        return try {
            // An existing voice/<id> is removed first so files from a previous install of the pack
            // do not linger.
            if (packDir.isDirectory) packDir.deleteRecursively()
            if (!packDir.mkdirs()) return false
            unzip(zip, packDir)
            // Both merges read files from packDir, so they must run after unzip; a pack without
            // either file is skipped by the merge itself.
            mergeVoiceConfig(voiceDir, File(packDir, "config.yaml"))
            mergeEngineConfig(voiceDir, File(packDir, "engines.yaml"))
            true
        } catch (e: Throwable) {
            AppLog.log("语音库 | 解开 $packId 失败：${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    /** 解压 ZIP 到目标目录，跳过落在目标目录之外的条目 */
    fun unzip(zip: File, destDir: File) {
        ZipFile(zip).use { zf ->
            val destDirCanon = destDir.canonicalFile
            val entries: java.util.Enumeration<out java.util.zip.ZipEntry> = zf.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val out = File(destDir, entry.name).canonicalFile
                // Entries whose canonical path leaves destDir, such as names with "../", are
                // skipped; the added separator stops a sibling like "packX" from passing for
                // "pack".
                if (!out.path.startsWith(destDirCanon.path + File.separator)) continue
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    zf.getInputStream(entry).use { ins -> out.outputStream().use { outs ->
                        ins.copyTo(outs) } }
                }
            }
        }
    }

    /** YAML 顶层键（行首非空白且以 ":" 结尾） */
    fun topLevelKeys(text: String): List<String> =
        text.lineSequence()
            .mapNotNull { line ->
                val t = line.trim()
                // Only unindented lines ending in ":" count, so "voices:" is a key while "  name:"
                // and "a: b" are not.
                if (line.isNotEmpty() && !line[0].isWhitespace() && t.endsWith(":")) t.dropLast(1) else null
            }
            .toList()

    /** 把 srcFile 中 dir/config.yaml 尚无的顶层键整块追加进去 */
    fun mergeVoiceConfig(dir: File, srcFile: File) {
        if (!srcFile.isFile) return
        val cfgFile = File(dir, "config.yaml")
        val cfgText = if (cfgFile.isFile) cfgFile.readText() else ""
        val srcText = srcFile.readText()

        val missing = topLevelKeys(srcText).filter { it !in topLevelKeys(cfgText) }
        if (missing.isEmpty()) return

        val added = StringBuilder()
        var copying = false
        for (line in srcText.lines()) {
            // A top-level key line switches copying on or off for itself and every following
            // indented line up to the next top-level key; lines before the first key are never
            // copied.
            if (line.isNotEmpty() && !line[0].isWhitespace() && line.trim().endsWith(":")) {
                copying = line.trim().dropLast(1) in missing
            }
            if (copying) added.append(line).append('\n')
        }
        val addedText = added.toString()
        // The existing text is trimmed and joined with one newline so the appended blocks start on
        // a fresh line.
        cfgFile.writeText(
            if (cfgText.isNotBlank()) cfgText.trimEnd() + "\n" + addedText
            else addedText
        )
    }

    /** 把 childName 中 dir/engines.yaml 尚无的 code 条目追加进去 */
    fun mergeEngineConfig(dir: File, childName: File) {
        if (!childName.isFile) return
        val engFile = File(dir, "engines.yaml")
        val engText = if (engFile.isFile) engFile.readText() else ""
        val srcText = childName.readText()

        val engEntries = parseEntries(engText)
        val engIds = engEntries.map { it.first }.toSet()
        val srcEntries = parseEntries(srcText)
        // Codes already in engines.yaml win, so a source entry with such a code is dropped.
        val newBlocks = srcEntries.filter { it.first.isNotBlank() && it.first !in engIds }
        if (newBlocks.isEmpty()) return

        // When engines.yaml is empty or absent, the whole source text is written, including
        // anything before its first entry.
        engFile.writeText(
            if (engText.isNotBlank())
                engText.trimEnd() + "\n" + newBlocks.joinToString("") { it.second }
            else srcText
        )
    }

    /** 按 "- code:" 行切分为 (code, 原文块) 列表 */
    fun parseEntries(text: String): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        var curId = ""
        val curText = StringBuilder()
        fun flush() {
            // A block is kept if it has an id or any non-blank text; blank-id blocks are removed
            // at the end.
            if (curId.isNotBlank() || curText.isNotBlank()) out.add(curId to curText.toString())
            curText.setLength(0)
        }
        for (line in text.lines()) {
            val t = line.trim()
            if (t.startsWith("- code:")) {
                flush()
                curId = t.removePrefix("- code:").trim()
            }
            // The "- code:" line itself goes into the new block, so each block runs from its code
            // line up to the next one.
            curText.append(line).append('\n')
        }
        flush()
        // Text before the first code line is flushed with a blank id and dropped here.
        return out.filter { it.first.isNotBlank() }
    }

    /** 把 zip 复制到缓存后交给 MultiTTS 的 DownloadVoiceData 页面导入 */
    fun launchVoiceInstaller(ctx: Context, zip: File): Boolean {
        // The fixed cache name means each call overwrites the previous copy.
        val dst = File(ctx.getCacheDir(), "vpack.zip")
        try { zip.copyTo(dst, overwrite = true) } catch (_: Throwable) { return false }
        val uri = Uri.parse("content://" + ctx.getPackageName() + ".apk/" + dst.name)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/zip")
            setClassName("org.nobody.multitts", "org.nobody.multitts.ui.other.DownloadVoiceData")
            // NEW_TASK allows starting from a non-Activity context, and the read grant lets the
            // receiving app open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try { ctx.startActivity(intent); true } catch (_: Throwable) { false }
    }

    /** 结束 MultiTTS 的后台进程 */
    fun killEngineProcess(ctx: Context) {
        try {
            // The safe cast yields null rather than throwing if the service is not an
            // ActivityManager; any failure is ignored.
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            am?.killBackgroundProcesses("org.nobody.multitts")
        } catch (_: Throwable) {}
    }
}

/** The MultiTTS voice-pack helper under the name the voice-library pages use. */
typealias VoiceLibraryManager = EngineHelper

/** A voice pack as the extension-pack pages pass it around. */
typealias ExtVoicePack = VoicePack

/** A MultiTTS voice pack the server offers: its voices are named "[engineKey]_..." once installed. */
data class VoicePack(
    val id: String,
    val label: String,
    val engine: String,
    val engineKey: String,
    val size: Long = 0,
    val note: String = "",
    /** Names of the speakers (发音人) the pack carries, as its detail page lists them. */
    val voices: List<String> = emptyList(),
)

/** The installed text-to-speech engines, from the system's list of TTS services. */
object TtsEngineScanner {
    /**
     * Resolve entries without serviceInfo are dropped by mapNotNull.
     */
    fun listEngines(ctx: Context): List<android.content.pm.ServiceInfo> =
        ctx.packageManager.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).mapNotNull { it.serviceInfo }
}
