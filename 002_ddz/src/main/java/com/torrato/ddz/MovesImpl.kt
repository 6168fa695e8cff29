/*
 * MovesImpl lists the plays a hand can make and completes partial run selections. all collects raw
 * candidates from a per-rank grouping of the hand, drops ones whose sorted card-id signature it
 * has already seen, and keeps only what PatternRules.recognize accepts, so the recognized Pattern
 * is what gets returned. The three expand functions share fillRun, which fills rank gaps from the
 * rest of the hand. cheapestArms picks the attached singles or pairs for trios and planes. The
 * object holds no state between calls.
 */
package com.torrato.ddz

/** 出牌枚举 [MovesApi] 的实现：结合牌型识别，枚举一手牌中所有可出牌型。 */
object MovesImpl : MovesApi {

  override fun all(hand: List<Card>, mode: DeckMode): List<Pattern> {
    val out = mutableListOf<Pattern>()
    if (hand.isEmpty()) return out
    val byRank = hand.groupBy { it.rank }.toMutableMap()

    // 基础牌型
    for (rank in byRank.keys.sorted()) {
      // Each rank gives exactly one single, using the lowest-suit card of that rank, so suits
      // within a rank are never listed separately.
      out.add(Pattern(PType.SINGLE, rank, len = 1, bombRank = 0, cards = listOf(smallestOf(byRank.getValue(rank)))))
    }
    for ((rank, cs) in byRank) {
      if (rank >= 16) {                       // 王不走 pairUnits，直接取前 2 张成对
        if (cs.size >= 2) out.add(Pattern(PType.PAIR, rank, len = 1, bombRank = 0, cards = cs.take(2)))
        continue
      }
      for (u in pairUnits(cs, mode)) out.add(Pattern(PType.PAIR, rank, len = 1, bombRank = 0, cards = u))
      if (cs.size >= 3) out.add(Pattern(PType.THREE, rank, len = 1, bombRank = 0, cards = cs.take(3)))
      if (cs.size >= 4) {
        if (mode.decks == 1) {
          // With one deck a rank holds at most four cards, so only an exact four-card group counts
          // as a bomb.
          if (cs.size == 4) out.add(Pattern(PType.BOMB, rank, len = 4, bombRank = 1, cards = cs))
        } else {
          // The bomb strength grows with the card count: 4 cards give 1, 5 give 3, 6 give 4 and 8
          // give 6, so 5 or more cards outrank a plain four.
          val t = if (cs.size == 4) 1 else cs.size - 2
          out.add(Pattern(PType.BOMB, rank, len = cs.size, bombRank = t, cards = cs))
        }
      }
    }

    // 王炸：单牌库要双王；双牌库为任意 4 王，或 1 小王 + 1 大王
    val jokers = hand.filter { it.isJoker }
    val bigJ = jokers.firstOrNull { it.isBigJoker }
    val smallJ = jokers.firstOrNull { it.isSmallJoker }
    if (mode.decks == 1 && jokers.size == 2) {
      out.add(Pattern(PType.ROCKET, 100, len = 2, bombRank = 2, cards = jokers))
    }
    if (mode.decks == 2) {
      // Strength 7 puts four jokers above the largest eight-card bomb, which has strength 6.
      if (jokers.size >= 4) out.add(Pattern(PType.ROCKET, 100, len = 4, bombRank = 7, cards = jokers.take(4)))
      if (bigJ != null && smallJ != null) {
        out.add(Pattern(PType.ROCKET, 100, len = 2, bombRank = 2, cards = listOf(smallJ, bigJ)))
      }
    }

    // 三带一 / 三带二：主体取三同，翼取「最小代价」单张 / 对子
    for ((r, cs) in byRank) {
      if (r < 16 && cs.size >= 3) {
        // Passing the trio's rank as excluded stops the arm from coming out of the trio's own
        // rank.
        cheapestArms(hand, setOf(r), 1, pair = false)?.let {
          out.add(Pattern(PType.THREE_ONE, r, len = 1, bombRank = 0, cards = cs.take(3) + it))
        }
        cheapestArms(hand, setOf(r), 2, pair = true)?.let {
          out.add(Pattern(PType.THREE_TWO, r, len = 1, bombRank = 0, cards = cs.take(3) + it))
        }
      }
    }

    // 顺子：点数 3..14 内 ≥5 的连续段，枚举其全部子段；每个点数取花色最小的一张
    for (run in allRuns(byRank.keys.filter { it in 3..14 }.sorted(), 5)) {
      // The end index j is exclusive. A run of ranks 3..9 (7 ranks) gives 3 straights starting at
      // 3, 2 at 4 and 1 at 5, which is 6 in all.
      for (i in run.indices) for (j in i + 5..run.size) {
        val sub = run.subList(i, j)
        out.add(Pattern(PType.STRAIGHT, sub.last(), len = sub.size, bombRank = 0, cards = sub.map { smallestOf(byRank.getValue(it)) }))
      }
    }

    // 连对：点数 ≤14 且可成对的 ≥3 连；每个点数取第一组对子
    val pairable = byRank.keys.filter { it <= 14 && pairUnits(byRank.getValue(it), mode).isNotEmpty() }.sorted()
    for (run in allRuns(pairable, 3)) {
      for (i in run.indices) for (j in i + 3..run.size) {
        val sub = run.subList(i, j)
        val pairs = mutableListOf<Card>()
        for (r in sub) pairs.addAll(pairUnits(byRank.getValue(r), mode).first())
        out.add(Pattern(PType.PAIR_STRAIGHT, sub.last(), len = sub.size, bombRank = 0, cards = pairs))
      }
    }

    // 飞机：点数 ≤14 且有三张的 ≥2 连；每个点数取前三张，并尝试带单 / 带对
    val trippable = byRank.keys.filter { it <= 14 && byRank.getValue(it).size >= 3 }.sorted()
    for (run in allRuns(trippable, 2)) {
      for (i in run.indices) for (j in i + 2..run.size) {
        val sub = run.subList(i, j)
        val trips = mutableListOf<Card>()
        for (r in sub) trips.addAll(byRank.getValue(r).take(3))
        out.add(Pattern(PType.PLANE, sub.last(), len = sub.size, bombRank = 0, cards = trips))
        // A plane needs one arm per trio, so need equals the number of ranks in the run.
        cheapestArms(hand, sub.toSet(), sub.size, pair = false)?.let {
          out.add(Pattern(PType.PLANE_ONE, sub.last(), len = sub.size, bombRank = 0, cards = trips + it))
        }
        cheapestArms(hand, sub.toSet(), sub.size, pair = true)?.let {
          out.add(Pattern(PType.PLANE_TWO, sub.last(), len = sub.size, bombRank = 0, cards = trips + it))
        }
      }
    }

    // 按牌 id 签名去重，再经 recognize 确认合法
    val result = mutableListOf<Pattern>()
    val seen = HashSet<String>()
    for (p in out) {
      // Sorting the ids makes the signature ignore card order. The first candidate with a given
      // signature wins, and later ones with the same cards are skipped before recognize.
      val sig = p.cards.map { it.id() }.sorted().joinToString("-")
      if (!seen.add(sig)) continue
      // A candidate that recognize rejects is dropped, and the pattern that recognize builds
      // replaces the raw one.
      PatternRules.recognize(p.cards, mode)?.let { result.add(it) }
    }
    return result
  }

  /** 同点数牌中可作对子的单元：至少 2 张时取前 2 张。 */
  override fun pairUnits(cards: List<Card>, mode: DeckMode): List<List<Card>> =
    if (cards.size >= 2) listOf(cards.take(2)) else emptyList()

  // === 连牌扩张 ===

  override fun expandStraight(picked: List<Card>, hand: List<Card>, mode: DeckMode): List<Card>? =
    fillRun(picked, hand, mode, 1, 5, PType.STRAIGHT)

  /**
   * Each rank needs exactly two picked cards, and the filled span must cover at least 3 ranks.
   */
  override fun expandPairStraight(picked: List<Card>, hand: List<Card>, mode: DeckMode): List<Card>? =
    fillRun(picked, hand, mode, 2, 3, PType.PAIR_STRAIGHT)

  /**
   * Each rank needs exactly three picked cards, and the span must cover at least 2 ranks.
   */
  override fun expandPlane(picked: List<Card>, hand: List<Card>, mode: DeckMode): List<Card>? =
    fillRun(picked, hand, mode, 3, 2, PType.PLANE)

  /** 依次尝试顺子、连对、飞机扩张，返回第一个成功的结果。 */
  override fun expandShortcut(picked: List<Card>, hand: List<Card>, mode: DeckMode): List<Card>? =
    expandStraight(picked, hand, mode)
      ?: expandPairStraight(picked, hand, mode)
      ?: expandPlane(picked, hand, mode)

  /**
   * 用手牌补齐 [picked] 中最小到最大点数之间的空缺，每个点数 [perRank] 张；
   * 结果须被识别为 [want] 牌型，否则返回 null。
   */
  private fun fillRun(picked: List<Card>, hand: List<Card>, mode: DeckMode, perRank: Int, minRanks: Int, want: PType): List<Card>? {
    if (picked.isEmpty()) return null
    val byRank = picked.groupBy { it.rank }
    if (byRank.size < 2) return null
    if (byRank.values.any { it.size != perRank }) return null
    if (byRank.keys.any { it !in 3..14 }) return null
    val lo = byRank.keys.min()
    val hi = byRank.keys.max()
    // For example, picked singles 3 and 7 span 5 ranks and pass this check, but 5 and 7 span only
    // 3 and return null.
    if (hi - lo + 1 < minRanks) return null
    val rest = ArrayList(hand)
    // Picked cards are taken out of the pool first, so a gap is never filled with a card that is
    // already picked.
    for (c in picked) rest.remove(c)
    val pickedByRank = byRank.mapValues { it.value.toMutableList() }
    val out = ArrayList<Card>()
    // The output is built in ascending rank order, with the picked cards used first for ranks that
    // have them.
    for (r in lo..hi) {
      val own = pickedByRank[r]
      repeat(perRank) {
        if (own.isNullOrEmpty()) {
          val idx = rest.indexOfFirst { it.rank == r }
          // If any missing rank is not in the hand, the whole expansion fails.
          if (idx < 0) return null
          out.add(rest.removeAt(idx))
        } else {
          out.add(own.removeAt(0))
        }
      }
    }
    return if (PatternRules.recognize(out, mode)?.type == want) out else null
  }

  /** 排除 [exclude] 点数后，从手牌中挑 [need] 个「最小代价」的翼：单张或对子（[pair]）；不够则 null。 */
  override fun cheapestArms(hand: List<Card>, exclude: Set<Int>, need: Int, pair: Boolean): List<Card>? {
    val pool = hand.filter { it.rank !in exclude }
    return if (pair) {
      // Pairs are taken from the lowest ranks first, two cards per rank, and four-card groups can
      // also supply a pair here.
      val pairs = pool.groupBy { it.rank }.values.filter { it.size >= 2 }.sortedBy { it[0].rank }
      val out = mutableListOf<Card>()
      for (p in pairs) {
        if (out.size >= need * 2) break
        out.addAll(p.take(2))
      }
      if (out.size < need * 2) null else out.take(need * 2)
    } else {
      // 单张：优先取张数少、点数小的组，不拆 4 张的组；每组取首张
      val singles = pool.groupBy { it.rank }.values
        .sortedWith(compareBy({ it.size }, { it[0].rank }))
      val out = mutableListOf<Card>()
      for (g in singles) {
        if (out.size >= need) break
        if (g.size != 4) out.add(g[0])
      }
      if (out.size < need) null else out
    }
  }

  /** 同点数中花色最小的一张。 */
  private fun smallestOf(cs: List<Card>): Card = cs.minByOrNull { it.suit }!!

  // === 辅助 ===
  /** 把升序点数切成连续段，只保留长度 ≥ [minLen] 的段。 */
  private fun allRuns(ranks: List<Int>, minLen: Int): List<List<Int>> {
    val out = mutableListOf<List<Int>>()
    var cur = mutableListOf<Int>()
    for (r in ranks) {
      // The input must already be in ascending order. For example, ranks 3,4,5,7,8 with minLen 2
      // give the runs [3,4,5] and [7,8].
      if (cur.isNotEmpty() && r != cur.last() + 1) {
        if (cur.size >= minLen) out.add(ArrayList(cur)); cur = mutableListOf(); cur.add(r)
      } else cur.add(r)
    }
    // The last run is never closed inside the loop, so it is checked here.
    if (cur.size >= minLen) out.add(cur)
    return out
  }
}
