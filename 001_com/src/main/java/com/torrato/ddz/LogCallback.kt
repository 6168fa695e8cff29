/*
 * Provides ready-made two-argument callbacks as companion singletons, each behaving according to
 * its kind. Some log build, profile or music progress, two sum Longs, and the rest only check
 * their arguments. Every branch casts its arguments, so a mismatched type throws
 * ClassCastException.
 */
package com.torrato.ddz

/** 几个两参数回调：kind 0–2 与 7 打日志，3–6 与 10 只检查参数类型，8、9 把两个 Long 相加。 */
class LogCallback(private val kind: Int) : (Any?, Any?) -> Any {
    /**
     * Kinds 8 and 9 return the Long sum, and all other kinds return Unit.
     */
    override fun invoke(a: Any?, b: Any?): Any = when (kind) {
        0 -> { GameLog.flow("注入 | clone 重建语音库 ok=${a as Boolean} ${b as String} refTag=${ModelStore.refTag}"); Unit }
        1 -> { GameLog.flow("注入 | vprofile 进度 ${(a as Number).toInt()}% ${b as String}"); Unit }
        2 -> { GameLog.flow("注入 | vprofile 导入 ${(a as Number).toInt()}% ${b as String}"); Unit }
        // The cast results are discarded, so the only effect is a possible exception.
        3, 4, 5, 6 -> { a as ByteArray; (b as Number).toFloat(); Unit }
        // The log is written only when the second argument is nonzero, and the title is trimmed
        // first.
        7 -> { val title = a as String; val started = (b as Number).toInt(); if (started != 0) GameLog.flow("背景音乐 | 换歌 -> 《${title.trim()}》（提示走服务器公屏）"); Unit }
        // For example, 3L and 4L give 7L, and overflow wraps silently.
        8 -> { val first = a as Long; val second = b as Long; second + first }
        9 -> { val first = a as Long; val second = b as Long; second + first }
        else -> { (a as Number).toInt(); b as String; Unit }
    }
    companion object {
        @JvmField val buildLog = LogCallback(0); @JvmField val progressLog = LogCallback(1); @JvmField val importLog = LogCallback(2)
        @JvmField val chunkCallbackA = LogCallback(3); @JvmField val chunkCallbackB = LogCallback(4); @JvmField val chunkCallbackC = LogCallback(5); @JvmField val chunkCallbackD = LogCallback(6)
        @JvmField val musicSwitchLog = LogCallback(7); @JvmField val longSumA = LogCallback(8); @JvmField val longSumB = LogCallback(9); @JvmField val ignoreArgs = LogCallback(10)
    }
}
