/*
 * Turns bids, passes and card patterns into lists of ChatItem to be spoken. It prefers recorded
 * clips from the current card pack and voice gender, and falls back to TextMessage text when a
 * clip is missing or recorded cards are switched off. Companion helpers map ranks to clip-key
 * suffixes and build plain-text summaries, while instance methods query the Speaker through
 * findFirstText and resolveVoiceAsset. patternPhrases dispatches on PType and assembles the
 * pieces: groupPhrases for same-rank groups, runPhrases for straights and planes, and tripPhrases,
 * withPhrase and appendGroups for kickers. AppSettings is read on every call, so a settings change
 * applies to the next announcement.
 */
package com.torrato.ddz

typealias Announcer = HintPhrases

/** The first of [keys] recorded in the voice [ctx], or null (see [Speaker.findClip]). */
fun Speaker.findFirstText(ctx: RoundContext, vararg keys: String): ChatItem? = findClip(ctx.pack, ctx.gender, *keys)

/** The first recorded clip of [keys] in the voice [ctx], else [text] spoken. */
fun Speaker.resolveVoiceAsset(ctx: RoundContext, text: String, vararg keys: String): ChatItem =
    findClip(ctx.pack, ctx.gender, *keys) ?: TextMessage(text)

/** The recorded-voice phrases; HostScreen hands it out under this name. */
class HintPhrases(private val speaker: Speaker) {
    companion object {
        /**
         * Ranks 11 to 17 map to clip-key suffixes and any other rank to its decimal digits, e.g. 9
         * gives "9" and 14 gives "A"; keys such as "pair$name" and "trip$name" are built from
         * this.
         */
        fun rankName(rank: Int): String = when (rank) {
            11 -> "J"
            12 -> "Q"
            13 -> "K"
            14 -> "A"
            15 -> "2"
            16, 17 -> if (rank == 16) "SmallKing" else "BigKing"
            else -> rank.toString()
        }

        // Spoken text for a single card
        fun cardPhrases(c: Card): List<ChatItem> {
            // The suit prefix appears only in CHATTY mode and never for jokers; the result is
            // always one TextMessage, never a recorded clip.
            val verbose = AppSettings.getVerboseLevel() == AnnounceMode.CHATTY
            val suit = if (verbose && !c.isJoker) "${c.suitText()}，" else ""
            return listOf(TextMessage(suit + Oral.rank(c.rank)))
        }

        // Summary of a hand's size and leading rank
        fun handPhrases(cards: List<Card>): List<ChatItem> {
            // The size and the first card's rank are summarized; an empty hand returns an empty
            // list before cards[0] is read.
            if (cards.isEmpty()) return emptyList()
            return listOf(TextMessage(Oral.handGroup(cards.size, cards[0].rank)))
        }

        private fun sideRanks(p: Pattern): List<Int> {
            // The run spans runLo..main, e.g. main 8 and len 3 give 6..8; cards outside it are the
            // wings, kept once per rank and sorted ascending.
            val runLo = p.main - p.len + 1
            return p.cards.filter { it.rank !in runLo..p.main }.groupBy { it.rank }.keys.sorted()
        }

        /**
         * The first card, in card order, whose rank differs from main; if every card has rank
         * main, main itself is returned.
         */
        private fun firstOtherRank(p: Pattern): Int = p.cards.firstOrNull { it.rank != p.main }?.rank ?: p.main

        /**
         * Only copy counts 4 to 8 have a key word; for any other count above 3, groupPhrases goes
         * straight to text.
         */
        private val numberWords = mapOf(
            4 to "four",
            5 to "five",
            6 to "six",
            7 to "seven",
            8 to "eight",
        )
    }

    // Tried in this order by findFirstText, so the first recorded key wins.
    private val planeKeys = arrayOf("plane", "planeWithWing", "linkThree")

    // Bid announcement
    fun bidPhrases(bid: Int, ctx: RoundContext = RoundContext(AppSettings.getCardPack(), AppSettings.getVoiceGender())): List<ChatItem> = listOf(
        when (bid) {
            0 -> speaker.resolveVoiceAsset(ctx, "不叫", "bujiao")
            1 -> speaker.resolveVoiceAsset(ctx, "叫一分", "jiao1")
            2 -> speaker.resolveVoiceAsset(ctx, "叫两分", "jiao2")
            3 -> speaker.resolveVoiceAsset(ctx, "叫三分", "jiao3")
            else -> speaker.resolveVoiceAsset(ctx, "叫四分", "jiao4")
        }
    )

    /** One group of same-rank cards as text: "3", "对5", "三个K". */
    fun groupText(cards: List<Card>): String = if (cards.isEmpty()) "" else Oral.handGroup(cards.size, cards[0].rank)

    /** The recorded clip under [key] in the current card pack and voice, or null. */
    fun clip(key: String): ChatItem? =
        speaker.findFirstText(RoundContext(AppSettings.getCardPack(), AppSettings.getVoiceGender()), key)

    // Looks the key up with an "ai_" prefix through resolveKey, which takes no RoundContext, and
    // speaks the fallback text when nothing is found.
    fun aiPhrase(key: String, fallback: String): ChatItem {
        return speaker.resolveKey("ai_$key") ?: TextMessage(fallback)
    }

    private fun withPhrase(fallbackText: String, ctx: RoundContext): ChatItem {
        return speaker.findFirstText(ctx, "with") ?: TextMessage(fallbackText)
    }

    // Null means no recorded form exists, and callers then switch to text. The combined
    // "trip<rank>" clip is tried first; otherwise both "three" and the rank clip must exist.
    private fun tripPhrases(rank: Int, ctx: RoundContext): List<ChatItem>? {
        if (!AppSettings.isRecCards()) return null
        speaker.findFirstText(ctx, "trip${rankName(rank)}")?.let { return listOf(it) }
        val three = speaker.findFirstText(ctx, "three") ?: return null
        val rank = speaker.findFirstText(ctx, rankName(rank)) ?: return null
        return listOf(three, rank)
    }

    fun passPhrases(ctx: RoundContext): List<ChatItem> {
        if (AppSettings.isRecCards()) {
            // Try the recorded pass voices in random order
            for (key in listOf("pass1", "pass2", "pass3", "pass4").shuffled()) {
                speaker.findFirstText(ctx, key)?.let { return listOf(it) }
            }
        }
        return listOf(TextMessage("不要"))
    }

    private fun runPhrases(runLabel: String, runVoiceKeys: Array<String>, p: Pattern, ctx: RoundContext): List<ChatItem> {
        // Lowest rank of the run, e.g. main 10 and len 5 give lo 6, so the run is 6..10.
        val lo = p.main - p.len + 1
        if (AppSettings.isRecCards()) {
            val start = speaker.findFirstText(ctx, rankName(lo))
            val to = speaker.findFirstText(ctx, "to")
            val end = speaker.findFirstText(ctx, rankName(p.main))
            val toFile = speaker.findFirstText(ctx, *runVoiceKeys)
            // All four clips must exist before the recorded form is used; otherwise the range is
            // spoken as text, followed by the run label, which may still be a clip.
            if (start != null && to != null && end != null && toFile != null) return listOf(start, to, end, toFile)
        }
        return ArrayList<ChatItem>(2).apply {
            add(TextMessage("${Oral.rank(lo)}到${Oral.rank(p.main)}，"))
            add(speaker.resolveVoiceAsset(ctx, runLabel, *runVoiceKeys))
        }
    }

    fun appendKickers(list: ArrayList<ChatItem>, p: Pattern, copies: Int, ctx: RoundContext) {
        // Every rank other than main counts as a kicker, listed once per rank and in ascending
        // order; copies picks the single or pair form for each.
        val sides = p.cards.filter { it.rank != p.main }
        appendGroups(list, sides.groupBy { it.rank }.keys.sorted(), copies, ctx)
    }

    private fun groupPhrases(copies: Int, rank: Int, ctx: RoundContext): List<ChatItem> {
        // With recorded cards off, the result is always one text item.
        if (!AppSettings.isRecCards()) return listOf(TextMessage(Oral.group(copies, rank)))
        val name = rankName(rank)
        when (copies) {
            1 -> speaker.findFirstText(ctx, name)?.let { return listOf(it) }
                ?: return listOf(TextMessage(Oral.group(1, rank)))
            2 -> speaker.findFirstText(ctx, "pair$name")?.let { return listOf(it) }
                ?: return listOf(TextMessage(Oral.group(2, rank)))
            // Triples try the combined clip, then "three" plus the rank clip, then text.
            3 -> {
                speaker.findFirstText(ctx, "trip$name")?.let { return listOf(it) }
                val three = speaker.findFirstText(ctx, "three")
                val pointRank = speaker.findFirstText(ctx, name)
                if (three != null && pointRank != null) {
                    return listOf(three, pointRank)
                }
                return listOf(TextMessage(Oral.group(3, rank)))
            }
            else -> {
                // For copies 4 to 8 a key such as "fiveK" (copies 5, rank 13) is tried; without a
                // clip, text is used.
                val numberKey = numberWords[copies]
                if (numberKey != null) {
                    speaker.findFirstText(ctx, "$numberKey$name")?.let { return listOf(it) }
                }
                return listOf(TextMessage(Oral.group(copies, rank)))
            }
        }
    }

    private fun appendGroups(list: ArrayList<ChatItem>, ranks: List<Int>, copies: Int, ctx: RoundContext) {
        ranks.forEachIndexed { i, rank ->
            val phrases = groupPhrases(copies, rank, ctx)
            // The "、" separator goes only between groups, and only when a group's first item is
            // not a RecordingSpeech, so back-to-back recordings play without it.
            if (i > 0 && phrases.firstOrNull() !is RecordingSpeech) {
                list.add(TextMessage("、"))
            }
            list.addAll(phrases)
        }
    }

    // Spoken phrases for a card pattern
    fun patternPhrases(p: Pattern, ctx: RoundContext): ArrayList<ChatItem> {
        // A new mutable list is built on each call, so callers may append to it.
        val list = ArrayList<ChatItem>()
        when (p.type) {
            PType.SINGLE -> list.addAll(groupPhrases(1, p.main, ctx))
            PType.PAIR -> list.addAll(groupPhrases(2, p.main, ctx))
            PType.THREE -> list.addAll(groupPhrases(3, p.main, ctx))
            PType.THREE_ONE -> {
                // The kicker clip is looked up even if the trip turns out unrecorded; when the
                // trip is recorded but the kicker clip is missing, the kicker is spoken as text
                // after the recorded parts.
                val trip = tripPhrases(p.main, ctx)
                val kickerRank = if (AppSettings.isRecCards()) speaker.findFirstText(ctx, rankName(firstOtherRank(p))) else null
                if (trip != null) {
                    list.addAll(trip)
                    list.add(withPhrase("带一个", ctx))
                    list.add(kickerRank ?: TextMessage(Oral.rank(firstOtherRank(p))))
                } else {
                    list.addAll(groupPhrases(3, p.main, ctx))
                    list.add(TextMessage("带${Oral.group(1, firstOtherRank(p))}。"))
                }
            }

            PType.THREE_TWO -> {
                val trip = tripPhrases(p.main, ctx)
                val pairRank = if (AppSettings.isRecCards()) speaker.findFirstText(ctx, "pair${rankName(firstOtherRank(p))}") else null
                // Both the trip and the pair clip are required; otherwise the whole phrase takes
                // the text form, although groupPhrases may still find a recorded triple.
                if (trip != null && pairRank != null) {
                    list.addAll(trip)
                    list.add(withPhrase("带", ctx))
                    list.add(pairRank)
                } else {
                    list.addAll(groupPhrases(3, p.main, ctx))
                    list.add(TextMessage("带${Oral.group(2, firstOtherRank(p))}。"))
                }
            }

            // The four-card group goes through groupPhrases(4), which tries a "four<rank>" clip
            // before text.
            PType.FOUR_TWO_ONE -> {
                list.addAll(groupPhrases(4, p.main, ctx))
                list.add(withPhrase("带", ctx))
                appendKickers(list, p, 1, ctx)
            }

            PType.FOUR_TWO_PAIR -> {
                list.addAll(groupPhrases(4, p.main, ctx))
                list.add(withPhrase("带", ctx))
                appendKickers(list, p, 2, ctx)
            }

            PType.STRAIGHT -> list.addAll(runPhrases("顺子", arrayOf("shunzi", "line"), p, ctx))
            PType.PAIR_STRAIGHT -> list.addAll(runPhrases("连对", arrayOf("liandui", "linkPair"), p, ctx))
            PType.PLANE -> list.addAll(runPhrases("飞机", planeKeys, p, ctx))
            // Wings come from sideRanks, so only ranks outside the run count, unlike
            // appendKickers, which takes every rank other than main.
            PType.PLANE_ONE -> {
                list.addAll(runPhrases("飞机", planeKeys, p, ctx))
                list.add(withPhrase("带", ctx))
                appendGroups(list, sideRanks(p), 1, ctx)
            }

            PType.PLANE_TWO -> {
                list.addAll(runPhrases("飞机", planeKeys, p, ctx))
                list.add(withPhrase("带", ctx))
                appendGroups(list, sideRanks(p), 2, ctx)
            }

            PType.BOMB -> {
                val group = ArrayList<ChatItem>()
                val label = p.typeName()
                val twoDecks = AppSettings.getDeckMode() == DeckMode.FOUR_PLAYER
                // The card count picks a more specific key that is tried before the generic
                // "bomb"; four cards try "qiangbi" only in four-player deck mode, and eight cards
                // have no "bomb" fallback.
                val bombKeys = when (p.cards.size) {
                    4 -> if (twoDecks) arrayOf("qiangbi", "bomb") else arrayOf("bomb")
                    5 -> arrayOf("paohong", "bomb")
                    6 -> arrayOf("huojian", "bomb")
                    7 -> arrayOf("daodan", "bomb")
                    8 -> arrayOf("tianzun")
                    else -> arrayOf("bomb")
                }
                val lead = speaker.findFirstText(ctx, *bombKeys)
                val count = groupPhrases(p.cards.size, p.main, ctx)
                // When both the lead clip and a recorded count exist, they are joined without the
                // "，" text; the lead falls back to p.typeName() as text.
                if (lead != null && count.firstOrNull() is RecordingSpeech) {
                    group.addAll(count)
                } else {
                    group.addAll(count)
                    group.add(TextMessage("，"))
                }
                group.add(lead ?: TextMessage(label))
                list.addAll(group)
            }

            PType.ROCKET -> {
                val group = ArrayList<ChatItem>()
                // Four or more jokers take the first branch. Otherwise, with twoDecks, the tail
                // names the jokers present, and the absence of rank 17 is read as two small kings.
                if (p.cards.size >= 4) {
                    group.add(speaker.resolveVoiceAsset(ctx, "天尊无敌", "tianzunwudi"))
                    group.add(TextMessage("，四个王。"))
                    list.addAll(group)
                } else if (p.twoDecks) {
                    group.add(speaker.resolveVoiceAsset(ctx, "双王", "king_bomb", "qiangbi"))
                    val hasBigKing = p.cards.any { it.rank == 17 }
                    val hasSmallKing = p.cards.any { it.rank == 16 }
                    val tail = when {
                        hasBigKing && hasSmallKing -> "，一个小王一个大王。"
                        hasBigKing -> "，两个大王。"
                        else -> "，两个小王。"
                    }
                    group.add(TextMessage(tail))
                    list.addAll(group)
                } else {
                    group.add(speaker.resolveVoiceAsset(ctx, "王炸", "king_bomb", "huojian", "fire"))
                    group.add(TextMessage("，一个小王一个大王。"))
                    list.addAll(group)
                }
            }

            // An invalid pattern yields one text item rather than an empty list.
            PType.NONE -> list.add(TextMessage("无效牌型"))
        }
        return list
    }
}
