/*
 * Builds a game through GameLoader with one fallback. It resets the loader and calls createGame.
 * If that throws while the loaded version is marked "热更" and a context is set, it disables the
 * game dex, clears every cached constructor and API under GameLoader.lock, and tries once more. In
 * every other case it logs and rethrows.
 */
package com.torrato.ddz

 class OpenGameLambda(
        val config: GameEngine,
        val seed: Long,
        val seat: Int
) : () -> GameApi {
        override fun invoke(): GameApi {
                val mode = config.mode
                val seed = seed
                val extra = config.extraCards
                val seat = seat
                GameLoader.reset()
                return try {
                        GameLoader.createGame(mode, seed, extra, seat)
                } catch (err: Throwable) {
                        if (!GameLoader.loadedVersion.contains("热更") || GameLoader.appContext == null) {
                                GameLog.error("游戏模块 | 开局失败（${GameLoader.describeThrowable(err)}）")
                                throw err
                        }
                        GameLog.error("游戏模块 | 热更 dex 构造失败（${GameLoader.describeThrowable(err)}），停用并落回安装包兜底")
                        val ctx = GameLoader.appContext!!
                        FileResolver.disableGameDex(ctx)
                        // The fields are cleared together under the loader's lock, so code that
                        // holds the lock never sees some cleared and some still cached.
                        synchronized(GameLoader.lock) {
                                GameLoader.dexCtor = null
                                GameLoader.gameCtor = null
                                GameLoader.aiApi = null
                                GameLoader.movesApi = null
                                GameLoader.bjMathApi = null
                                GameLoader.engineCtor = null
                                GameLoader.battleCtor = null
                                GameLoader.bjEngineCtor = null
                                GameLoader.cachedApi = null
                                GameLoader.jumpGameCtor = null
                                GameLoader.timeoutApi = null
                        }
                        // This second attempt is not guarded, so its exception goes straight to
                        // the caller.
                        GameLoader.createGame(mode, seed, extra, seat)
                }
        }
}
