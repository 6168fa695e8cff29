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
