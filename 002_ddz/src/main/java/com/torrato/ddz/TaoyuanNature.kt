package com.torrato.ddz

/** 可复现的随机数（splitmix64）：同一个种子给出同一串数。 */
class Rng(seed: Long) {
    private var state = seed

    fun long(): Long {
        state += -0x61c8864680b583ebL
        var z = state
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        return z xor (z ushr 31)
    }

    /** [0, 1) 之间。 */
    fun float(): Float = (long() ushr 40) / 16777216f

    /** [from, until) 之间。 */
    fun float(from: Float, until: Float): Float = from + float() * (until - from)

    /** [from, until) 之间的整数。 */
    fun int(from: Int, until: Int): Int = from + ((long() ushr 1) % (until - from)).toInt()

    /** 每读一次取一个新的 [0, 1) 数。 */
    val u: Float get() = float()
}

/** 桃源小筑的玩法。 */
object TaoyuanMode {
    const val ADVENTURE = 0
    const val HERB = 1
    const val HUNT = 2
    const val GARDEN = 3
}

/** 棋盘上摆的东西。 */
enum class NatureKind { ANIMAL, TREE, HERB, VEGGIE, FRUIT, MAZE, HEDGE, BUSH, FLOWER, STONE }

/** 一处摆放：第 col 列第 row 行；f 为镜像/变体标记，d 为花色等细节的随机数。 */
class NaturePlacement(val kind: NatureKind, val col: Int, val row: Int, val f: Boolean, val d: Int)

/** 揭开一片地的结果（TaoyuanBoard.reveal）。 */
sealed class TaoyuanEffect {
    enum class PlantType { HERB, VEGGIE, FRUIT, HEDGE }

    /** 就在某样东西跟前。 */
    object InRange : TaoyuanEffect()

    /** 宝物附近；dist 是到最近一处摆放的格数。 */
    class Danger(val dist: Double) : TaoyuanEffect()

    /** 远处有些痕迹。 */
    object Trace : TaoyuanEffect()

    /** 收了 n 份 type。 */
    class Harvest(val type: PlantType, val n: Int) : TaoyuanEffect()

    /** 进了棚架；f 是那处棚架的变体标记。 */
    class Arbor(val f: Boolean) : TaoyuanEffect()

    /** 从篱笆上摘了 n 份 type。 */
    class Pick(val type: PlantType, val n: Int) : TaoyuanEffect()

    /** 什么也没碰到，拔了草。 */
    class Weed : TaoyuanEffect()
}

typealias TaoyuanPlantType = TaoyuanEffect.PlantType

/** 按玩法和关卡在 cols×rows 的棋盘上摆东西，全部取自 rng，同一串随机数摆出同一张图。 */
object NatureGen {
    fun adventure(cols: Int, rows: Int, level: Int, rng: Rng): List<NaturePlacement> = place(cols, rows, rng,
        NatureKind.TREE to 2 + level / 2, NatureKind.ANIMAL to 1 + level / 3, NatureKind.HERB to 1 + level / 4,
        NatureKind.BUSH to 3, NatureKind.FLOWER to 4, NatureKind.STONE to 2)

    fun herb(cols: Int, rows: Int, level: Int, rng: Rng): List<NaturePlacement> = place(cols, rows, rng,
        NatureKind.HERB to 3 + level / 2, NatureKind.TREE to 2, NatureKind.BUSH to 3, NatureKind.FLOWER to 5, NatureKind.STONE to 1)

    fun hunt(cols: Int, rows: Int, level: Int, rng: Rng): List<NaturePlacement> = place(cols, rows, rng,
        NatureKind.ANIMAL to 3 + level / 2, NatureKind.TREE to 4, NatureKind.BUSH to 4, NatureKind.STONE to 2)

    fun garden(cols: Int, rows: Int, level: Int, rng: Rng): List<NaturePlacement> = place(cols, rows, rng,
        NatureKind.HERB to 2 + level / 3, NatureKind.VEGGIE to 2 + level / 3, NatureKind.FRUIT to 2 + level / 3,
        NatureKind.MAZE to 1 + level / 5, NatureKind.HEDGE to 3, NatureKind.FLOWER to 3)

    /** 每样摆 n 处，一格只摆一样；格子用完就停。 */
    private fun place(cols: Int, rows: Int, rng: Rng, vararg wants: Pair<NatureKind, Int>): List<NaturePlacement> {
        val free = MutableList(cols * rows) { it }
        val out = ArrayList<NaturePlacement>()
        for ((kind, n) in wants) repeat(n) {
            if (free.isEmpty()) return out
            val k = free.removeAt(rng.int(0, free.size))
            out += NaturePlacement(kind, k % cols, k / cols, rng.int(0, 2) == 1, rng.int(0, 1 shl 16))
        }
        return out
    }
}
