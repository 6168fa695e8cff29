/*
 * Loads a speech-synthesis engine that ships as a dex in the APK assets, and drives it entirely
 * through reflection. isEngineReady checks the files on disk, then calls loadEngine. loadEngine
 * extracts the dex through extractDex, System.loads the runtime library and stores a
 * DexClassLoader in the shared loader field. The create methods, generateReferenceVoice and
 * generateZipVoice read that field and return null while it is unset. Each create method fills a
 * model-specific config and passes it to buildOfflineTts, which returns an opaque generator object
 * for the generate methods. Failures are caught and logged through GameLog, and failures while
 * loading or building are also recorded in lastError.
 */
package com.torrato.ddz

import android.content.Context
import android.content.res.AssetManager
import dalvik.system.DexClassLoader
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * 神经语音引擎加载器。sherpa-onnx 的 dex 从 assets 解到 filesDir，
 * native 库放在 filesDir/sherpa/lib，经自管的 DexClassLoader 反射调用。
 * loadEngine 加 synchronized，保证只有一个调用方在解压和加载。
 */
object SherpaTtsEngine {

    /**
     * Non-null only after loadEngine has found the OfflineTts class through it. It is the single
     * loaded flag checked by isEngineReady and loadEngine, and the class source for every
     * reflective build. It is volatile so that the unlocked fast-path reads see the value written
     * inside the lock.
     */
    @Volatile var loader: DexClassLoader? = null

    // libsherpa-onnx-jni.so 不 System.load，由 DexClassLoader 从 librarySearchPath 自己加载。
    private val nativeLibs = listOf("libonnxruntime.so", "libsherpa-onnx-jni.so")

    /** 上次失败的原因。空串表示没出错。 */
    @Volatile var lastError: String = ""

    /**
     * Everything the engine needs lives under filesDir/sherpa: the extracted dex, the two stamp
     * files lib-from.txt and dex-from.txt, and the lib folder with the native libraries.
     */
    fun sherpaDir(ctx: Context) = File(ctx.filesDir, "sherpa")
    fun dexFile(ctx: Context) = File(sherpaDir(ctx), "sherpa.dex")

    /**
     * 引擎可用吗。先查文件（dex 存在 + lib 版本标记对 + 所有 .so 都在），
     * 都齐了再真正加载一次引擎。
     */
    fun isEngineReady(ctx: Context?): Boolean {
        if (ctx == null) return false
        // 已经加载过就直接是 ready
        if (loader != null) return true
        val dex = dexFile(ctx)
        // Every file-level failure in this method writes the same not-downloaded message to
        // lastError.
        if (!dex.isFile) { lastError = "语音引擎还没下载"; return false }
        val stamp = File(sherpaDir(ctx), "lib-from.txt")
        // The stamp must equal the expected tag exactly after trimming. An unreadable stamp makes
        // runCatching yield null, which counts as a mismatch.
        if (!stamp.isFile || runCatching { stamp.readText().trim() }.getOrNull() != "sherpa-onnx-1.13.2") {
            lastError = "语音引擎还没下载"; return false
        }
        // 所有 .so 都要在
        val libDir = File(sherpaDir(ctx), "lib")
        for (n in nativeLibs) {
            val f = File(libDir, n)
            // A library of 1024 bytes or less is treated as absent, so a 0-byte file fails this
            // check and a 1025-byte file passes.
            if (!f.isFile || f.length() <= 1024L) { lastError = "语音引擎还没下载"; return false }
        }
        // Loading is attempted only after every file check passes, and loadEngine writes its own
        // lastError on failure.
        return loadEngine(ctx)
    }

    /**
     * 把 dex 和 native lib 搬进自管的 ClassLoader。loader 已非空时直接返回；
     * synchronized 防止两处调用方同时解压和加载。
     */
    fun loadEngine(ctx: Context): Boolean {
        // Double-checked locking: this unlocked read skips the monitor once the engine is loaded.
        // The re-check inside the lock stops a caller that waited on the monitor from extracting
        // and loading a second time.
        if (loader != null) return true
        synchronized(this) {
            if (loader != null) return true
            return runCatching {
                // The return false here is a non-local return from loadEngine itself, so getOrElse
                // is skipped and lastError keeps this specific message.
                if (!extractDex(ctx)) { lastError = "引擎的 dex 没能从安装包里解出来"; return false }
                val libDir = File(sherpaDir(ctx), "lib").apply { mkdirs() }
                // libsherpa-onnx-jni.so 不 System.load——留给 DexClassLoader 通过
                // librarySearchPath 自己加载；其它 .so 先 System.load。
                for (n in nativeLibs) {
                    if (n != "libsherpa-onnx-jni.so") {
                        val f = File(libDir, n)
                        if (!(f.isFile)) { lastError = "缺少 $n"; return false }
                        // Only libonnxruntime.so reaches this call. A missing file aborts before
                        // any System.load, and an UnsatisfiedLinkError is caught by runCatching
                        // and reported as an engine load failure.
                        System.load(f.absolutePath)
                    }
                }
                // The arguments are the dex path, codeCacheDir for optimized output, libDir as the
                // native search path for System.loadLibrary calls made by the loaded classes, and
                // the app class loader as parent.
                val dexCl = DexClassLoader(
                    dexFile(ctx).absolutePath, ctx.codeCacheDir?.absolutePath, libDir.absolutePath, ctx.classLoader,
                )
                // 反射验证引擎加载好
                dexCl.loadClass("com.k2fsa.sherpa.onnx.OfflineTts")
                // The loader is stored only after loadClass succeeds. If the class cannot be
                // found, the field stays null and the next call retries the whole load.
                loader = dexCl
                lastError = ""
                // Sizes are logged in KB using integer division, so a 1536000-byte dex shows as
                // 1500KB.
                GameLog.flow(
                    "神经语音 | 引擎就绪（dex ${dexFile(ctx).length() / 1024}KB，so ${
                        nativeLibs.joinToString("+") { n -> "$n ${File(libDir, n).length() / 1024}KB" }
                    }）"
                )
                true
            }.getOrElse { e ->
                lastError = "引擎加载失败：${e.message ?: e.javaClass.simpleName}"
                GameLog.error("神经语音 | $lastError")
                false
            }
        }
    }

    /**
     * 从 APK assets 解出 dex。dex-from.txt 记着 "453" 时直接用已解出的文件。
     * 原子替换：写 .part 再 rename，避免半文件残留。
     */
    fun extractDex(ctx: Context): Boolean {
        val dst = dexFile(ctx)
        val stamp = File(sherpaDir(ctx), "dex-from.txt")
        // The cached dex is reused only when it exceeds 1024 bytes and the stamp text matches
        // exactly. Any other state triggers a fresh extraction from assets.
        if (dst.isFile && dst.length() > 1024 && stamp.isFile &&
            runCatching { stamp.readText().trim() }.getOrNull() == "453") {
            // Android 14 and later refuse to load a writable dex through DexClassLoader, so both
            // the reuse path and the fresh-extraction path mark the file read-only.
            dst.setReadOnly(); return true
        }
        return runCatching {
            sherpaDir(ctx).mkdirs()
            val tmp = File(sherpaDir(ctx), "sherpa.dex.part")
            // The asset is streamed into the .part file in 64 KB chunks, and both streams are
            // closed by use.
            ctx.assets.open("sherpa/sherpa.dex", AssetManager.ACCESS_STREAMING).use { ins ->
                tmp.outputStream().use { ins.copyTo(it, 65536) }
            }
            // A copy of 1024 bytes or less is deleted, and the non-local return leaves extractDex
            // with false.
            if (tmp.length() <= 1024) { tmp.delete(); return false }
            // dex 文件以 "dex\n" 魔数开头，验证格式；不是就当没解出来
            val head = ByteArray(8).also { tmp.inputStream().use { s -> s.read(it) } }
            // Only the first four of the eight bytes read are compared. A short read leaves zeros
            // in head, so it fails the comparison.
            if (String(head, 0, 4, Charsets.US_ASCII) != "dex\n") { tmp.delete(); return false }
            // The previous dex is deleted before the rename. If renameTo then fails, both files
            // are gone and the next call extracts again.
            dst.delete()
            if (!tmp.renameTo(dst)) { tmp.delete(); return false }
            dst.setReadOnly()
            // The stamp is written last, so an interruption before this point leaves no matching
            // stamp and forces re-extraction.
            stamp.writeText("453")
            true
        }.getOrElse { e ->
            GameLog.error("神经语音 | dex 解压失败：${e.message}")
            false
        }
    }

    /** 文件的 SHA-256（小写十六进制），读不了时返回空串。 */
    fun fileSha256(file: File?): String = runCatching {
        // The file is streamed through a 256 KB buffer. A null file makes FileInputStream throw,
        // and getOrDefault turns that, like any read error, into the empty string.
        val md = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(FileInputStream(file), 262144).use { ins ->
            val buf = ByteArray(262144)
            while (true) {
                val n = ins.read(buf)
                // read returns -1 at end of stream, and a 0 return is also treated as the end
                // here.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters. A
        // byte of -1 formats as ff.
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrDefault("")

    // ── 反射建引擎 ──────────────────────────────────────────────────

    /** 建引擎失败后记一笔，保留当前 ClassLoader 供下次建引擎。 */
    private fun dropClassLoader(e: Throwable) {
        // Logs only when a loader exists and never writes loader, so later create calls still use
        // the same loader.
        if (loader != null) {
            GameLog.error("神经语音 | 建引擎失败（${e.javaClass.simpleName}），保留当前 ClassLoader")
            // The JNI library stays bound to this loader and cannot be loaded by a new one, so the
            // loader is kept and the next engine build reuses it.
        }
    }

    /** 用一套 OfflineTtsVitsModelConfig 装 VITS 引擎。 */
    fun createVitsTts(
        model: String, lexicon: String, tokens: String,
        dataDir: String, dictDir: String, ruleFsts: String,
    ): Any? {
        // Reading loader once into cls keeps every reflective lookup below on one loader.
        val cls = loader ?: return null   // 引擎未加载时返 null
        return runCatching {
            // Each setter is found by exact name with a String parameter. A missing method throws
            // NoSuchMethodException, which is caught below and written to lastError.
            val vitsClass = cls.loadClass("com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig")
            val vitsConfig = vitsClass.getConstructor().newInstance()
            vitsClass.getMethod("setModel", String::class.java).invoke(vitsConfig, model)
            vitsClass.getMethod("setLexicon", String::class.java).invoke(vitsConfig, lexicon)
            vitsClass.getMethod("setTokens", String::class.java).invoke(vitsConfig, tokens)
            vitsClass.getMethod("setDataDir", String::class.java).invoke(vitsConfig, dataDir)
            vitsClass.getMethod("setDictDir", String::class.java).invoke(vitsConfig, dictDir)
            // VITS uses NUM_THREADS (4) and the caller's ruleFsts, while kokoro and pocket pass 2
            // threads.
            buildOfflineTts(cls, "vits", vitsConfig, NUM_THREADS, ruleFsts)
        }.getOrElse { e ->
            lastError = "vits 配置失败：${e.message ?: e.javaClass.simpleName}"
            GameLog.error("神经语音 | $lastError")
            dropClassLoader(e)
            null
        }
    }

    /** 用一套 kokoro ModelConfig 装 kokoro 引擎。 */
    fun createKokoroTts(
        model: String, voices: String, tokens: String,
        dataDir: String, lexicon: String, dictDir: String, ruleFsts: String,
    ): Any? {
        val cls = loader ?: return null
        return runCatching {
            val kokoroClass = cls.loadClass("com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig")
            val kokoroConfig = kokoroClass.getConstructor().newInstance()
            kokoroClass.getMethod("setModel", String::class.java).invoke(kokoroConfig, model)
            kokoroClass.getMethod("setVoices", String::class.java).invoke(kokoroConfig, voices)
            kokoroClass.getMethod("setTokens", String::class.java).invoke(kokoroConfig, tokens)
            kokoroClass.getMethod("setDataDir", String::class.java).invoke(kokoroConfig, dataDir)
            kokoroClass.getMethod("setLexicon", String::class.java).invoke(kokoroConfig, lexicon)
            kokoroClass.getMethod("setDictDir", String::class.java).invoke(kokoroConfig, dictDir)
            // Kokoro forwards the caller's ruleFsts with 2 threads.
            buildOfflineTts(cls, "kokoro", kokoroConfig, 2, ruleFsts)
        }.getOrElse { e ->
            lastError = "kokoro 配置失败：${e.message ?: e.javaClass.simpleName}"
            GameLog.error("神经语音 | $lastError")
            dropClassLoader(e)
            null
        }
    }

    /** 用一套 pocket ModelConfig 装 pocket 引擎。 */
    fun createPocketTts(
        lmMain: String, lmFlow: String, encoder: String, decoder: String,
        textConditioner: String, vocabJson: String, tokenScoresJson: String,
    ): Any? {
        val cls = loader ?: return null
        return runCatching {
            val pocketClass = cls.loadClass("com.k2fsa.sherpa.onnx.OfflineTtsPocketModelConfig")
            val pocketConfig = pocketClass.getConstructor().newInstance()
            pocketClass.getMethod("setLmMain", String::class.java).invoke(pocketConfig, lmMain)
            pocketClass.getMethod("setLmFlow", String::class.java).invoke(pocketConfig, lmFlow)
            pocketClass.getMethod("setEncoder", String::class.java).invoke(pocketConfig, encoder)
            pocketClass.getMethod("setDecoder", String::class.java).invoke(pocketConfig, decoder)
            pocketClass.getMethod("setTextConditioner", String::class.java).invoke(pocketConfig, textConditioner)
            pocketClass.getMethod("setVocabJson", String::class.java).invoke(pocketConfig, vocabJson)
            pocketClass.getMethod("setTokenScoresJson", String::class.java).invoke(pocketConfig, tokenScoresJson)
            // Pocket has no ruleFsts parameter, so the empty string is passed.
            buildOfflineTts(cls, "pocket", pocketConfig, 2, "")
        }.getOrElse { e ->
            lastError = "pocket 配置失败：${e.message ?: e.javaClass.simpleName}"
            GameLog.error("神经语音 | $lastError")
            dropClassLoader(e)
            null
        }
    }

    /** 用一套 zipvoice ModelConfig 装 zipvoice 引擎。 */
    fun createZipVoiceTts(
        tokens: String, encoder: String, decoder: String, vocoder: String,
        dataDir: String, lexicon: String,
    ): Any? {
        val cls = loader ?: return null
        return runCatching {
            val zvClass = cls.loadClass("com.k2fsa.sherpa.onnx.OfflineTtsZipVoiceModelConfig")
            val zvConfig = zvClass.getConstructor().newInstance()
            zvClass.getMethod("setTokens", String::class.java).invoke(zvConfig, tokens)
            zvClass.getMethod("setEncoder", String::class.java).invoke(zvConfig, encoder)
            zvClass.getMethod("setDecoder", String::class.java).invoke(zvConfig, decoder)
            zvClass.getMethod("setVocoder", String::class.java).invoke(zvConfig, vocoder)
            zvClass.getMethod("setDataDir", String::class.java).invoke(zvConfig, dataDir)
            zvClass.getMethod("setLexicon", String::class.java).invoke(zvConfig, lexicon)
            // 4 线程，ruleFsts 为空
            buildOfflineTts(cls, "zipvoice", zvConfig, 4, "")
        }.getOrElse { e ->
            lastError = "zipvoice 配置失败：${e.message ?: e.javaClass.simpleName}"
            GameLog.error("神经语音 | $lastError")
            dropClassLoader(e)
            null
        }
    }

    /** 共用骨架：包一层 ModelConfig + 线程数，造出 OfflineTts 实例。未知的 kind 按 vits 处理。 */
    private fun buildOfflineTts(
        cls: DexClassLoader, kind: String, modelConfig: Any, numThreads: Int, ruleFsts: String,
    ): Any {
        val modelConfigCls = cls.loadClass("com.k2fsa.sherpa.onnx.OfflineTtsModelConfig")
        val modelcfg = modelConfigCls.getConstructor().newInstance()
        // Each setter is looked up with the parameter type loaded from cls, so getMethod matches
        // the declared signature. The else branch serves "vits" and any unmatched kind.
        when (kind) {
            "kokoro" -> modelConfigCls
                .getMethod("setKokoro", cls.loadClass("com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig"))
                .invoke(modelcfg, modelConfig)
            "pocket" -> modelConfigCls
                .getMethod("setPocket", cls.loadClass("com.k2fsa.sherpa.onnx.OfflineTtsPocketModelConfig"))
                .invoke(modelcfg, modelConfig)
            "zipvoice" -> modelConfigCls
                .getMethod("setZipvoice", cls.loadClass("com.k2fsa.sherpa.onnx.OfflineTtsZipVoiceModelConfig"))
                .invoke(modelcfg, modelConfig)
            else -> modelConfigCls
                .getMethod("setVits", cls.loadClass("com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig"))
                .invoke(modelcfg, modelConfig)
        }
        // Int::class.java and Boolean::class.java are the primitive int and boolean classes, which
        // match setters declared with primitive parameters.
        modelConfigCls.getMethod("setNumThreads", Int::class.java).invoke(modelcfg, numThreads)
        modelConfigCls.getMethod("setDebug", Boolean::class.java).invoke(modelcfg, false)
        modelConfigCls.getMethod("setProvider", String::class.java).invoke(modelcfg, "")

        // The model config is nested once more: OfflineTtsConfig wraps it together with ruleFsts,
        // and that wrapper is what the OfflineTts constructor takes.
        val ttsConfigCls = cls.loadClass("com.k2fsa.sherpa.onnx.OfflineTtsConfig")
        val ttsConfig = ttsConfigCls.getConstructor().newInstance()
        ttsConfigCls.getMethod("setModel", modelConfigCls).invoke(ttsConfig, modelcfg)
        ttsConfigCls.getMethod("setRuleFsts", String::class.java).invoke(ttsConfig, ruleFsts)

        val ttsCls = cls.loadClass("com.k2fsa.sherpa.onnx.OfflineTts")
        val ttsCtor = ttsCls.getConstructor(AssetManager::class.java, ttsConfigCls)
        // null goes in the AssetManager slot, and the paths set on the configs reach OfflineTts
        // unchanged.
        return ttsCtor.newInstance(null, ttsConfig)
    }

    // ── 合成 ─────────────────────────────────────────────────────

    /** 合成一句。generator 为 null、没有结果或出错时返回 null。 */
    fun generate(generator: Any?, text: String, sid: Int, speed: Float): PcmBuffer? {
        if (generator == null) return null   // null = generator never created (engine not ready)
        // Methods are looked up on the generator's runtime class, so this path does not read
        // loader.
        return runCatching {
            val cls = generator.javaClass
            // This looks for generate(String, int, float) with primitive types. A null result ends
            // with a non-local return of null, without logging.
            val audio = cls.getMethod("generate", String::class.java, Int::class.java, Float::class.java)
                .invoke(generator, text, sid, speed) ?: return null
            val ac = audio.javaClass
            @Suppress("UNCHECKED_CAST")
            val samples = ac.getMethod("getSamples").invoke(audio) as FloatArray
            // A result that is not a FloatArray or an Int makes the cast throw, and that is logged
            // as a synthesis failure.
            val rate = ac.getMethod("getSampleRate").invoke(audio) as Int
            PcmBuffer(samples, rate)
        }.getOrElse { e ->
            GameLog.error("神经语音 | 合成失败：${e.message ?: e.javaClass.simpleName}")
            null
        }
    }

    /**
     * 用参考音色合成 zipvoice。GenerationConfig 含 referenceAudio + referenceText，
     * 另设 numSteps；speed 固定 1、sid 固定 0。
     */
    fun generateZipVoice(
        generator: Any, text: String,
        referenceAudio: FloatArray, referenceSampleRate: Int,
        referenceText: String, numSteps: Int,
    ): PcmBuffer? {
        // loader is needed here only to load GenerationConfig, and generator is non-null by type.
        val cls = loader ?: return null
        return runCatching {
            val genConfig = buildGenerationConfig(
                cls, referenceAudio, referenceSampleRate,
                speed = 1f, sid = 0, referenceText = referenceText,
            )
            // setNumSteps 失败时忽略，照常合成
            runCatching {
                // An exception from setNumSteps stays inside this inner runCatching, so synthesis
                // goes ahead with the step count the constructor set.
                cls.loadClass("com.k2fsa.sherpa.onnx.GenerationConfig")
                    .getMethod("setNumSteps", Int::class.java).invoke(genConfig, numSteps)
            }
            // The class is loaded again to build the generateWithConfig(String, GenerationConfig)
            // signature.
            val genApi = cls.loadClass("com.k2fsa.sherpa.onnx.GenerationConfig")
            val audio = generator.javaClass
                .getMethod("generateWithConfig", String::class.java, genApi)
                .invoke(generator, text, genConfig) ?: return null
            val ac = audio.javaClass
            @Suppress("UNCHECKED_CAST")
            val samples = ac.getMethod("getSamples").invoke(audio) as FloatArray
            val rate = ac.getMethod("getSampleRate").invoke(audio) as Int
            PcmBuffer(samples, rate)
        }.getOrElse { e ->
            GameLog.error("神经语音 | ZipVoice 合成失败：${e.message ?: e.javaClass.simpleName}")
            null
        }
    }

    /**
     * 用参考音色合成。GenerationConfig 含 referenceAudio + referenceSampleRate +
     * speed + sid，referenceText 为空。
     */
    fun generateReferenceVoice(
        generator: Any?, text: String, speed: Float,
        referenceAudio: FloatArray, referenceSampleRate: Int, sid: Int,
    ): PcmBuffer? {
        // Here generator may be null, which yields null, as does an unloaded engine.
        if (generator == null) return null
        val cls = loader ?: return null
        return runCatching {
            // referenceText is passed as the empty string.
            val genConfig = buildGenerationConfig(cls, referenceAudio, referenceSampleRate, speed, sid, "")
            val audio = generator.javaClass
                .getMethod("generateWithConfig",
                    String::class.java,
                    cls.loadClass("com.k2fsa.sherpa.onnx.GenerationConfig"))
                .invoke(generator, text, genConfig) ?: return null
            val ac = audio.javaClass
            @Suppress("UNCHECKED_CAST")
            val samples = ac.getMethod("getSamples").invoke(audio) as FloatArray
            val rate = ac.getMethod("getSampleRate").invoke(audio) as Int
            PcmBuffer(samples, rate)
        }.getOrElse { e ->
            GameLog.error("神经语音 | 参考音色合成失败：${e.message ?: e.javaClass.simpleName}")
            null
        }
    }

    /** 把参考音 FloatArray + 句字串包成 GenerationConfig。反射走 sherpa-onnx 的 setter。 */
    private fun buildGenerationConfig(
        cls: DexClassLoader, referenceAudio: FloatArray, referenceSampleRate: Int,
        speed: Float, sid: Int, referenceText: String,
    ): Any {
        // A fresh config is built on every call, so settings never carry over between synthesis
        // requests.
        val genConfigCls = cls.loadClass("com.k2fsa.sherpa.onnx.GenerationConfig")
        val genConfig = genConfigCls.getConstructor().newInstance()
        // FloatArray::class.java is the Java float[] class, which matches the setter's array
        // parameter.
        genConfigCls.getMethod("setReferenceAudio", FloatArray::class.java)
            .invoke(genConfig, referenceAudio)
        genConfigCls.getMethod("setReferenceSampleRate", Int::class.java)
            .invoke(genConfig, referenceSampleRate)
        genConfigCls.getMethod("setReferenceText", String::class.java)
            .invoke(genConfig, referenceText)
        genConfigCls.getMethod("setSpeed", Float::class.java).invoke(genConfig, speed)
        genConfigCls.getMethod("setSid", Int::class.java).invoke(genConfig, sid)
        return genConfig
    }

    /** 反射调 release() 释放一个 OfflineTts，出错不抛。 */
    fun releaseQuietly(o: Any?) {
        if (o == null) return
        // A missing release method, or an exception thrown by release itself, is swallowed by
        // runCatching.
        runCatching { o.javaClass.getMethod("release")?.invoke(o) }
    }

    // ── 实例包装 ──────────────────────────────────────────────────

    fun getSampleRate(o: Any?): Int = runCatching {
        // A null o, a missing sampleRate method and a non-Int result all give 0.
        o!!.javaClass.getMethod("sampleRate").invoke(o) as Int
    }.getOrDefault(0)

    /**
     * Only createVitsTts uses this constant; the other builders pass their thread counts as
     * literals.
     */
    private const val NUM_THREADS = 4
}
