/*
 * A no-argument function yielding a new BjApi per call; the five captured values go in
 * positionally, so their order must match the engine constructor's parameters.
 */
package com.torrato.ddz

/**
 * 用反射从游戏的类加载器里载入 BjEngineImpl，取五个参数的构造器造出引擎；
 * 构造器只查找一次，之后缓存。
 */
internal class BjApiFactory(
    private val userId: Int,
    private val roomId: Int,
    private val players: List<Any?>,
    private val seed: Long,
    private val level: Int,
) : () -> BjApi {
    override fun invoke(): BjApi {
        // Checked a second time inside the lock, so threads racing here load the class and store
        // the constructor only once.
        val ctor = GameLoader.bjEngineCtor ?: synchronized(GameLoader.lock) {
            GameLoader.bjEngineCtor ?: GameLoader.getGameClassLoader().loadClass("com.torrato.ddz.BjEngineImpl")
                .constructors.first { it.parameterTypes.size == 5 }
                .also { GameLoader.bjEngineCtor = it }
        }
        return ctor.newInstance(userId, roomId, players, seed, level) as BjApi
    }
}
