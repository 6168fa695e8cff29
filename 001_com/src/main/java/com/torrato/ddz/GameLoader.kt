package com.torrato.ddz

import android.content.Context
import java.io.File
import java.lang.reflect.Constructor
import java.nio.ByteBuffer

/** The same loader under the names its callers use; Java callers reach it as CacheStore. */
typealias GameLoader = CacheStore
typealias ImplLoader = CacheStore
typealias ModuleLoader = CacheStore

/**
 * 游戏模块加载器：002_ddz 的实现类（GameImpl、AiImpl、MovesImpl、BjImpl、BjEngineImpl、TaoyuanImpl、
 * JumpGameImpl、JumpBattleImpl、TimeoutPolicyImpl …）都按类名从 [classLoader] 取。
 * 有热更的 game-ddz.dex（FileResolver 的模块目录）或游戏包里的 game-ddz.dex（GamePackManager）时从那份 dex
 * 载入，否则就是安装包自带的类加载器。构造器和单例缓存在下面的字段里，调用方在 [lock] 下双重检查后写入。
 */
object CacheStore {
    const val DEX_NAME = "game-ddz.dex"

    @JvmField val lock = Any()

    /** Set by the app at start; needed to find the hot dex and to disable it after a failure. */
    @Volatile var appContext: Context? = null

    /** Where the current classes come from: "安装包", or a text containing "热更" for the hot dex. */
    @Volatile var loadedVersion: String = ""

    @Volatile private var loader: ClassLoader? = null

    /** The dex file the current loader was built from (null: the app's own loader). */
    @Volatile private var loadedFile: File? = null
    @Volatile private var loadedStamp = ""

    // --- cached constructors and APIs; every one is dropped together with the loader ---
    @Volatile var dexCtor: Constructor<*>? = null
    @Volatile var gameCtor: Constructor<*>? = null
    @Volatile var engineCtor: Constructor<*>? = null
    @Volatile var bjEngineCtor: Constructor<*>? = null
    @Volatile var battleCtor: Constructor<*>? = null
    @Volatile var jumpGameCtor: Constructor<*>? = null
    var jumpCtor: Constructor<*>? by ::jumpGameCtor
    var jumpBattleCtor: Constructor<*>? by ::battleCtor
    @Volatile var bjMathApi: BjMathApi? = null
    @Volatile var timeoutApi: TimeoutApi? = null
    @Volatile var cachedApi: Any? = null
    @Volatile var uiInstance: Any? = null

    /** AiImpl.INSTANCE, loaded on first read after the cache was cleared. */
    @Volatile var aiApi: AiApi? = null
        get() = field ?: synchronized(lock) { field ?: (instanceOf("com.torrato.ddz.AiImpl") as AiApi).also { field = it } }

    /** MovesImpl.INSTANCE, loaded on first read after the cache was cleared. */
    @Volatile var movesApi: MovesApi? = null
        get() = field ?: synchronized(lock) { field ?: (instanceOf("com.torrato.ddz.MovesImpl") as MovesApi).also { field = it } }

    /** The loader itself, for code that is handed it as a value (LambdaTask). */
    val gameLoader: CacheStore get() = this

    /** The voice-library preview player (EmoteAction 7 and 9 call `GameLoader.altInstance.playUrl`). */
    val altInstance: PreviewPlayer get() = PreviewPlayer

    private val appLoader: ClassLoader get() = CacheStore::class.java.classLoader!!

    /** Display names of the modules ImplLoader.load builds, and their classes. */
    private val implNames = mapOf(
        "跳一跳" to "com.torrato.ddz.JumpGameImpl",
        "跳一跳对战" to "com.torrato.ddz.JumpBattleImpl",
    )

    /**
     * The class loader for the game code. It is built once and kept until [reset] sees another dex,
     * or the dex it came from has been disabled.
     */
    @JvmStatic fun classLoader(): ClassLoader {
        loader?.takeIf { loadedFile?.isFile != false }?.let { return it }
        synchronized(lock) {
            loader?.takeIf { loadedFile?.isFile != false }?.let { return it }
            if (loader != null) clearCached()
            val found = findDex()
            var l = appLoader
            loadedVersion = "安装包"
            if (found != null) {
                try {
                    l = NotificationHelper.createInMemoryLoader(ByteBuffer.wrap(found.second.readBytes()), appLoader)
                    loadedVersion = found.first
                } catch (e: Throwable) {
                    Logger.error("游戏模块 | ${found.first} 载入失败（${describeThrowable(e)}），用安装包自带的")
                }
            }
            loadedFile = if (l === appLoader) null else found?.second
            loadedStamp = stampOf(found?.second)
            loader = l
            Logger.flow("游戏模块 | 用$loadedVersion")
            return l
        }
    }

    @JvmStatic fun getGameClassLoader(): ClassLoader = classLoader()

    /** Drops the loader and every cached handle when the dex on disk is no longer the one loaded. */
    @JvmStatic fun reset() {
        synchronized(lock) {
            if (loader == null || stampOf(findDex()?.second) == loadedStamp) return
            loader = null
            clearCached()
        }
    }

    fun ensureReady() = reset()

    fun ensureLoaded() = reset()

    /** A new game: GameImpl(mode, seed, names, seat) from the game class loader. */
    @JvmStatic fun createGame(mode: DeckMode, seed: Long, extra: List<*>?, seat: Int): GameApi {
        val ctor = gameCtor ?: synchronized(lock) {
            gameCtor ?: classLoader().loadClass("com.torrato.ddz.GameImpl").getConstructor(
                DeckMode::class.java, Long::class.javaPrimitiveType, List::class.java, Int::class.javaPrimitiveType,
            ).also { gameCtor = it }
        }
        return ctor.newInstance(mode, seed, extra, seat) as GameApi
    }

    /**
     * Runs [provider]. When it fails on classes from the hot dex, the dex is disabled, the loader
     * falls back to the app's own classes and [provider] runs once more; any other failure is logged
     * and rethrown.
     */
    @JvmStatic fun runWithRecovery(label: String, provider: () -> Any?): Any? = try {
        provider()
    } catch (err: Throwable) {
        val ctx = appContext
        if (!loadedVersion.contains("热更") || ctx == null) {
            Logger.error("游戏模块 | ${label}失败（${describeThrowable(err)}）")
            throw err
        }
        Logger.error("游戏模块 | 热更 dex 上${label}失败（${describeThrowable(err)}），停用并落回安装包兜底")
        FileResolver.disableGameDex(ctx)
        synchronized(lock) {
            loader = null
            clearCached()
        }
        provider()
    }

    /**
     * Builds a module by name: a display name from [implNames] or a class name. A Kotlin object is
     * returned as is; any other class is built with [arg] (a function is called for the argument).
     */
    @JvmStatic fun load(name: String, arg: Any?): Any? = runWithRecovery(name) {
        val cls = classLoader().loadClass(implNames[name] ?: name)
        val instance = runCatching { cls.getDeclaredField("INSTANCE").get(null) }.getOrNull()
        instance ?: cls.constructors.first { it.parameterTypes.size == 1 }
            .newInstance(if (arg is Function0<*>) arg() else arg)
    }

    // ---- Microphone noise reduction (DFN3): the level in force and how it got there ----

    /** Noise-reduction level in force: 0 off, 1 DFN3 standard, 2 DFN3 enhanced. */
    @Volatile @JvmField var mode: Int = 0
    /** System sound is being shared: local noise reduction pauses until the mic is back. */
    @Volatile @JvmField var stopPending: Boolean = false

    // The 系统内录 capture ring that MultiTaskRunnable 26 fills from the recorder while [stopPending]:
    // PlaybackCapture's ring, under the names the capture loop uses.
    val pairLock: Any get() = PlaybackCapture.lock
    val pcmBuffer: ShortArray get() = PlaybackCapture.ring
    /** Frames written into the ring (its write position). */
    var sessionStartMs: Long
        get() = PlaybackCapture.writePos
        set(value) { PlaybackCapture.writePos = value }
    /** Frames captured since the capture started. */
    var loadedAt: Long
        get() = PlaybackCapture.frameCount
        set(value) { PlaybackCapture.frameCount = value }
    /** The enhanced level runs on the built-in INT8 model because the FP32 one is not on the phone. */
    @Volatile @JvmField var downloading: Boolean = false
    /** NoiseToggleTask's name for the same fact: the enhanced level fell back to the built-in model. */
    @JvmStatic val modelReady: Boolean get() = downloading

    /**
     * Loads the model for [level] and makes it the one in force; returns the level actually in
     * force afterwards (the old one when loading failed, with [Dfn3.lastError] telling why).
     */
    @JvmStatic fun prepareModel(ctx: Context, level: Int): Int {
        if (level == 0) {
            mode = 0
            downloading = false
            runCatching { synchronized(Dfn3.lock) { Dfn3.release() } }
            return 0
        }
        val fp32 = level == 2 && Dfn3.resolveFp32Weights(ctx) != null
        if (!Dfn3.loadModel(ctx, if (fp32) 1 else 0)) return mode
        Dfn3.setMode(if (level == 2) 1 else 0)
        downloading = level == 2 && !fp32
        mode = level
        GameLog.flow("降噪 | 档位 $level（${if (fp32) "FP32" else "INT8"}）")
        return level
    }

    /**
     * Switches noise reduction to [level] from the settings (ModelSwitchTask): [progress] hears the
     * percent of a model download, [onSlow] a download that stalls. Returns the level in force.
     * The FP32 download's server path is not in this code, so no download runs here yet and the
     * enhanced level falls back to the built-in model ([downloading]).
     */
    @JvmStatic fun applyNoiseMode(ctx: Context, level: Int, announce: Boolean = false,
                                  progress: ((Any?) -> Any?)? = null, onSlow: (() -> Any?)? = null): Int {
        val actual = prepareModel(ctx, level)
        if (announce && actual != level) GameLog.error("降噪 | 切到 $level 没成：${Dfn3.lastError}")
        return actual
    }

    /** How much a recorded voice has learned, as its detail popup says it. */
    @JvmStatic fun describeRecording(meta: VoiceModelMeta): String =
        "学过${meta.samples.size}段录音，最后一次是${java.text.SimpleDateFormat("M月d日", java.util.Locale.CHINA).format(java.util.Date(meta.lastModified))}"

    /** applyNoiseMode with its defaults, as NoiseToggleTask calls it (the last argument is the defaults mask). */
    @JvmStatic fun probeTts(ctx: Context, level: Int, announce: Boolean, mask: Int): Int = applyNoiseMode(ctx, level, announce)

    @JvmStatic fun describeThrowable(t: Throwable): String {
        val root = generateSequence(t) { it.cause }.take(6).last()
        val text = "${t.javaClass.simpleName}: ${t.message ?: ""}"
        return if (root === t) text else "$text <- ${root.javaClass.simpleName}: ${root.message ?: ""}"
    }

    private fun instanceOf(name: String): Any? = classLoader().loadClass(name).getDeclaredField("INSTANCE").get(null)

    private fun clearCached() {
        dexCtor = null; gameCtor = null; engineCtor = null; bjEngineCtor = null; battleCtor = null
        jumpGameCtor = null; bjMathApi = null; timeoutApi = null; cachedApi = null; uiInstance = null
        aiApi = null; movesApi = null
    }

    /** The hot-update dex first (the file FileResolver.disableGameDex disables), then an installed game pack's. */
    private fun findDex(): Pair<String, File>? {
        appContext?.let { ctx ->
            val hot = File(FileResolver.getModuleDir(ctx, ""), DEX_NAME)
            if (hot.isFile && hot.length() > 0) return "热更 $DEX_NAME" to hot
        }
        return GamePackManager.findPackFile(DEX_NAME)?.let { "游戏包 ${it.parentFile?.name ?: ""} 的 $DEX_NAME" to it }
    }

    private fun stampOf(f: File?): String = if (f == null) "" else "${f.path}:${f.length()}:${f.lastModified()}"

    /**
     * The local score log (AppSettings "scoreLog"): one round a line, newest first, fields separated by
     * tabs: time ("MM-dd HH:mm"), game, points change, balance after it, note. Lines that don't parse
     * are skipped.
     */
    @JvmStatic fun parseEntries(text: String): List<ScoreLogEntry> = text.lineSequence().mapNotNull { line ->
        val f = line.split('\t')
        if (f.size < 4) return@mapNotNull null
        val change = f[2].trim().toIntOrNull() ?: return@mapNotNull null
        ScoreLogEntry(f[0].trim(), f[1].trim(), change, f[3].trim().toIntOrNull() ?: 0, f.getOrElse(4) { "" }.trim())
    }.toList()
}

/** One round of the local score log: [order] is the points change, [count] the balance after it. */
class ScoreLogEntry(val time: String, val game: String, val order: Int, val count: Int, val note: String) {
    // The same fields under the names the 我的积分 page reads.
    val date: String get() = time
    val cell: String get() = game
    val delta: Int get() = order
}

/** Providers the Java callers hand to [CacheStore.runWithRecovery]. */
object RequestKeys {
    /** TimeoutPolicyImpl.INSTANCE from the game class loader, kept in CacheStore.timeoutApi. */
    @JvmField val timeoutApiProvider: () -> Any? = {
        CacheStore.timeoutApi ?: synchronized(CacheStore.lock) {
            CacheStore.timeoutApi ?: (CacheStore.classLoader().loadClass("com.torrato.ddz.TimeoutPolicyImpl")
                .getDeclaredField("INSTANCE").get(null) as TimeoutApi).also { CacheStore.timeoutApi = it }
        }
    }
}
