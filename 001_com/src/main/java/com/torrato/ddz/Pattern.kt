/*
 * Holds one recognized hand with the fields PatternRules compares, and renders itself as a display
 * name followed by its cards.
 */
package com.torrato.ddz

/** 已识别牌型：[main] 用于同型比较；[bombRank] 大于 0 即为炸弹，炸弹之间先比 [bombRank]。 */
class Pattern(val type: PType, val main: Int, val len: Int, val bombRank: Int, val cards: List<Card>, val twoDecks: Boolean = false) {
    /**
     * Any positive bombRank counts, which lets PatternRules.beats put bombs above every non-bomb.
     */
    val isBomb: Boolean get() = bombRank > 0

    /** 牌型名加各张牌。 */
    override fun toString(): String = "${typeName()}(${cards.joinToString(" ", transform = { it.toString() })})"

    /** 牌型显示名，炸弹和王炸按张数区分。 */
    fun typeName(): String = when (type) {
        PType.BOMB -> Oral.bombName(cards.size, twoDecks)
        PType.ROCKET -> if (cards.size >= 4) "四王炸" else "王炸"
        else -> type.cn
    }
}
