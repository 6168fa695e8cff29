/*
 * Turns recognized patterns, card rank values and game events into spoken-style Chinese phrases.
 * rank and count turn raw numbers into words, group joins them, and describe, landlordSet and
 * settle build whole sentences on top of them.
 */
package com.torrato.ddz

import kotlin.math.abs

/** 把引擎的 [Pattern]、牌点等转成口语播报用语。 */
object Oral {
    /**
     * Only values 11 to 17 get spoken names; any other value, out-of-range ones included, is
     * printed as its digits, so rank(10) gives "10".
     */
    fun rank(v: Int): String = when (v) {
        14 -> "尖"; 15 -> "2"; 16 -> "小王"; 17 -> "大王"
        11 -> "勾"; 12 -> "圈"; 13 -> "凯"
        else -> v.toString()
    }

    /** 1–10 用口语数；其余为阿拉伯数字加「张」。 */
    fun count(n: Int): String = when (n) {
        1 -> "一个"; 2 -> "对"; 3 -> "三个"; 4 -> "四个"; 5 -> "五个"; 6 -> "六个"
        7 -> "七个"; 8 -> "八个"; 9 -> "九个"; 10 -> "十个"
        else -> "$n" + "张"
    }

    fun group(countN: Int, rank: Int): String = count(countN) + rank(rank)

    /** 除主点数外的其他点数，升序去重。 */
    private fun describeArms(p: Pattern): List<Int> =
        p.cards.filter { it.rank != p.main }.groupBy { it.rank }.keys.sorted()

    /**
     * A four-card bomb is named differently when twoDecks is set, sizes 5 to 8 have fixed names,
     * larger sizes become the size plus "张炸", and sizes below 4 fall back to the plain bomb name.
     */
    fun bombName(size: Int, twoDecks: Boolean): String = when (size) {
        4 -> if (twoDecks) "枪毙" else "炸弹"
        5 -> "炮轰"; 6 -> "火箭"; 7 -> "导弹"; 8 -> "天尊"
        else -> if (size > 4) "$size" + "张炸" else "炸弹"
    }

    /** [Pattern] → 张数加点数的口语说法。 */
    fun describe(p: Pattern): String = when (p.type) {
        PType.SINGLE -> group(1, p.main)
        PType.PAIR -> group(2, p.main)
        PType.THREE -> group(3, p.main)
        // The kicker is the lowest non-main rank; if there is none, the main rank is repeated so
        // the phrase is never left without a kicker.
        PType.THREE_ONE -> group(3, p.main) + "带" + group(1, describeArms(p).firstOrNull() ?: p.main)
        PType.THREE_TWO -> group(3, p.main) + "带" + group(2, describeArms(p).firstOrNull() ?: p.main)
        // Each distinct kicker rank is spoken once, ascending, so two kicker cards of the same
        // rank become a single group.
        PType.FOUR_TWO_ONE -> group(4, p.main) + "带" + describeArms(p).joinToString("、", transform = { group(1, it) })
        PType.FOUR_TWO_PAIR -> group(4, p.main) + "带" + describeArms(p).joinToString("、", transform = { group(2, it) })
        // The start rank is derived as main - len + 1: main 14 with len 5 reads rank(10) to
        // rank(14), "10到尖".
        PType.STRAIGHT ->
            "顺子，" + rank(p.main - p.len + 1) + "到" + rank(p.main) + "，" + p.cards.size + "张"
        PType.PAIR_STRAIGHT ->
            "连对，一对" + rank(p.main - p.len + 1) + "到一对" + rank(p.main) + "，" + p.len + "对"
        PType.PLANE ->
            "飞机，三个" + rank(p.main - p.len + 1) + "到三个" + rank(p.main) + "，" + p.cards.size + "张"
        PType.PLANE_ONE -> "飞机带单，" + p.len + "组三个带" + p.len + "个单张"
        PType.PLANE_TWO -> "飞机带对，" + p.len + "组三个带" + p.len + "对"
        PType.BOMB -> group(p.cards.size, p.main) + "，" + bombName(p.cards.size, p.twoDecks)
        // Four or more cards means the four-joker rocket; otherwise the two cards are told apart
        // by which of ranks 16 and 17 are present.
        PType.ROCKET -> when {
            p.cards.size >= 4 -> "天尊无敌，四个王"
            p.cards.any { it.rank == 17 } && p.cards.any { it.rank == 16 } -> "王炸，一个小王一个大王"
            p.cards.any { it.rank == 17 } -> "王炸，两个大王"
            else -> "王炸，两个小王"
        }
        PType.NONE -> "无效牌型"
    }

    /** 手牌标签：单张只说点数（如「勾」），多张沿用 [group]，避免「一个勾」的说法。 */
    fun handGroup(countN: Int, rank: Int): String = if (countN == 1) rank(rank) else group(countN, rank)

    /**
     * The bottom-card sentence is added only for a non-empty bottom, listing rank words in the
     * given order.
     */
    fun landlordSet(who: String, base: Int, bottom: List<Card>): String =
        "$who" + "是地主，底分${base}分。" +
            if (bottom.isEmpty()) "" else "底牌是" + bottom.joinToString("、", transform = { rank(it.rank) }) + "。"

    /** 结算播报：地主/农民胜负 + 底分 + 倍数 + 个人输赢分。 */
    fun settle(landlordWin: Boolean, spring: Boolean, base: Int, mult: Int, won: Boolean, net: Int): String =
        (if (spring) "春天，倍数翻倍。" else "") +
            (if (landlordWin) "地主赢了" else "农民赢了") + "，底分" + base +
            "分，" + mult + "倍，你" + (if (won) "赢了" else "输了") + abs(net) + "分。"
}
