package com.torrato.ddz

import java.util.ArrayDeque
import java.util.Random

class TaoyuanGame(val data: TaoyuanData) {

    lateinit var st: TaoyuanState
    private lateinit var rnd: Random
    private val stack = ArrayDeque<Nav>()
    var command: String = ""                                      // outbox: "save"
    var pendingWhat: String = ""        // "" = nothing pending
    private var pendingAct: String = ""                           // confirmation gate (re-press to commit)

    var curNpc: String = ""
    private var bagMode = 0     // 0 inventory, 1 gift to the current NPC, 2 donation, 3 gift to a neighbour
    private var plotForSeed = -1

    // ── Plots ───────────────────────────────────────────────────────────

    /** Secondary action on a plot: fertilise an empty tilled plot, cross-breed with a ripe
     *  neighbour, or (after a second press) clear the crop. */
    private fun plotAlt(i: Int): String {
        // A single bounds check covers both an index from the UI and the plotForSeed sentinel of
        // -1.
        if (i < 0 || i >= st.plots.size) return say("\u6ca1\u6709\u8fd9\u5757\u5730\u3002")
        val plot = st.plots[i]
        if (!plot.unlocked) return say("\u8fd9\u5757\u5730\u8fd8\u6ca1\u4e70\u3002")
        if (plot.cropId.isEmpty()) {
            if (!plot.tilled) return say("\u8fd9\u5757\u5730\u8fd8\u6ca1\u8015\u3002")
            if (plot.fert) return say("\u5df2\u7ecf\u65bd\u8fc7\u80a5\u4e86\u3002")
            // Fertiliser is only marked after take() succeeds, so a failed purchase never leaves a
            // free fert flag.
            if (st.take("fertilizer", 1)) {
                plot.fert = true
                return say("\u7ed9 ${i + 1} \u53f7\u5730\u65bd\u4e86\u80a5\uff0c\u6536\u6210\u4f1a\u591a\u4e00\u4efd\u3002")
            }
            return say("\u6ca1\u6709\u80a5\u6599\u3002\u7cfb\u7edf\u5546\u57ce\u7684\u300c\u6750\u6599\u4e0e\u77ff\u77f3\u300d\u91cc\u6709\u5356\u3002")
        }
        val crop = data.cropById[plot.cropId]
        // Breeding is tried before clearing, so a ripe crop with a matching ripe neighbour is
        // never cleared by this action.
        if (crop != null && TaoyuanRules.ready(plot, crop)) {
            val mate = hybridMate(i, crop.id)
            if (mate != null) return breed(i, mate.first, mate.third)
        }
        // Two-press gate. The key includes the plot index, so a first press on plot 2 and then one
        // on plot 3 only re-arms the gate and clears nothing.
        if (pendingAct != "clear:$i") {
            setPendingAct("clear:$i")
            pendingWhat = "\u94f2\u6389 ${i + 1} \u53f7\u5730\u7684${data.cropById[plot.cropId]?.name ?: "\u4f5c\u7269"}"
            return say("\u6e05\u9664 ${i + 1} \u53f7\u5730\u7684${data.cropById[plot.cropId]?.name ?: "\u4f5c\u7269"}" +
                "\uff1f\u518d\u6309\u4e00\u6b21\u786e\u8ba4\uff0c\u5730\u5757\u4f1a\u7a7a\u51fa\u6765\uff0c\u4f5c\u7269\u4e0d\u8fd4\u8fd8\u3002")
        }
        setPendingAct("")
        // tilled is left untouched, so the cleared plot can be replanted at once.
        plot.cropId = ""
        plot.growth = 0
        plot.harvests = 0
        plot.watered = false
        plot.fert = false
        sfx("farm_ui_cancel")
        return say("${i + 1} \u53f7\u5730\u6e05\u7a7a\u4e86\u3002")
    }

    /** A ripe neighbouring plot (left or right) whose crop forms a hybrid with [cropId]:
     *  its index, its crop name and the hybrid. */
    private fun hybridMate(i: Int, cropId: String): Triple<Int, String, TaoyuanData.Hybrid>? {
        // The left neighbour is checked before the right, and the first match wins.
        for (j in intArrayOf(i - 1, i + 1)) {
            if (j < 0 || j >= st.plots.size) continue
            val plot = st.plots[j]
            if (!plot.unlocked || plot.cropId.isEmpty()) continue
            val crop = data.cropById[plot.cropId] ?: continue
            if (!TaoyuanRules.ready(plot, crop)) continue
            // Pairs are matched in either order, so one Hybrid entry serves A+B and B+A.
            val hybrid = data.hybrids.firstOrNull {
                (it.a == cropId && it.b == crop.id) || (it.a == crop.id && it.b == cropId)
            }
            if (hybrid != null) return Triple(j, crop.name, hybrid)
        }
        return null
    }

    private fun breed(i: Int, j: Int, h: TaoyuanData.Hybrid): String {
        // The gate key holds both indices, so confirming needs the same pair that the preview
        // showed.
        val key = "breed:$i:$j"
        val cropA = data.cropById[st.plots[i].cropId]
        val cropB = data.cropById[st.plots[j].cropId]
        val nameA = cropA?.name ?: "\u4f5c\u7269"
        val nameB = cropB?.name ?: "\u4f5c\u7269"
        val sweet = TaoyuanRules.skillLevel(st, "farming") * 10
        // Example: farming level 3 gives sweet 30. Harvest stats of 50 and 90 average to 70, which
        // is capped to 60.
        val yieldScore = minOf(60, (st.stat("harvest_${cropA?.id ?: ""}") + st.stat("harvest_${cropB?.id ?: ""}")) / 2)
        val good = sweet >= h.minSweet && yieldScore >= h.minYield
        // Packs are computed before the gate, so the preview and the commit always agree.
        val packs = if (good) 3 else 2
        if (pendingAct != key) {
            setPendingAct(key)
            pendingWhat = "\u7528 $nameA \u548c $nameB \u6742\u4ea4\uff08\u4e24\u682a\u90fd\u4f1a\u7528\u6389\uff09"
            val verdict = if (good)
                "\u8fd9\u4e24\u682a\u54c1\u8d28\u591f\uff08\u751c\u5ea6 $sweet/${h.minSweet}\uff0c\u4ea7\u91cf $yieldScore/${h.minYield}" +
                    "\uff09\uff0c\u80fd\u5f97\u4e09\u5305\u79cd\u5b50\u3002"
            else
                "\u54c1\u8d28\u4e00\u822c\uff08\u751c\u5ea6 $sweet/${h.minSweet}\uff0c\u4ea7\u91cf $yieldScore/${h.minYield}" +
                    "\uff09\uff0c\u5f97\u4e24\u5305\uff1b\u591a\u79cd\u591a\u6536\u8fd9\u4e00\u5bf9\u4f5c\u7269\u3001\u628a\u8015\u79cd\u7ec3\u4e0a\u53bb\u5c31\u80fd\u5f97\u4e09\u5305\u3002"
            return say("${i + 1} \u53f7\u5730\u7684${nameA} \u548c ${j + 1} \u53f7\u5730\u7684${nameB}" +
                " \u6328\u5728\u4e00\u8d77\uff0c\u80fd\u7ed3\u51fa${h.name}\u3002$verdict" +
                "\u518d\u6309\u4e00\u6b21\u786e\u8ba4\uff1a\u4e24\u682a\u90fd\u4f1a\u7528\u6389\u3002")
        }
        setPendingAct("")
        for (k in intArrayOf(i, j)) {
            val plot = st.plots[k]
            plot.cropId = ""
            plot.growth = 0
            plot.harvests = 0
            plot.watered = false
            plot.fert = false
        }
        // If the result has no crop entry, the seed id is built from the result id.
        val seedId = data.cropById[h.result]?.seedId ?: "seed_${h.result}"
        st.add(seedId, packs)
        st.bump("breed", 1)
        // This is set rather than bumped, so it only records that the hybrid was made.
        st.stats["hybrid_${h.result}"] = 1
        // This can roll the clock past midnight and start a new day.
        advanceMinutes(10)
        sfx("farm_ui_count_up")
        return say("${h.name}\u7684\u79cd\u5b50\u7ed3\u51fa\u6765 $packs \u5305\uff0c\u5728\u4ed3\u5e93\u91cc\u3002" +
            "${i + 1} \u53f7\u548c ${j + 1} \u53f7\u5730\u7a7a\u51fa\u6765\u4e86\u3002")
    }

    private fun harvest(i: Int): String {
        val plot = st.plots[i]
        val crop = data.cropById[plot.cropId] ?: return say("\u8fd9\u5757\u5730\u7684\u4f5c\u7269\u8ba4\u4e0d\u51fa\u6765\u3002")
        val cost = TaoyuanRules.costOf(1, st.hoe)
        if (st.stamina < cost) return noStamina()
        st.stamina -= cost
        // The bonus is read before the flag is cleared, so fertiliser is used up even when the
        // crop regrows.
        val fert = if (plot.fert) 1 else 0
        var n = fert + 1
        plot.fert = false
        // Giant crops have a 10% chance of yielding two extra.
        val giant = crop.giant && rnd.nextInt(100) < 10
        // Example: a fertilised giant gives 1 + 3 = 4 items, and an unfertilised one gives 3.
        if (giant) n = fert + 3
        st.add(crop.id, n)
        plot.harvests += 1
        st.bump("harvest", n)
        st.bump("harvest_${crop.id}", n)
        advanceMinutes(5)
        sfx("farm_ui_count_up")
        val giantNote = if (giant) "\u957f\u6210\u4e86\u5de8\u578b${crop.name}\uff0c" else ""
        // maxHarvest <= 0 means the crop regrows without limit.
        if (crop.regrow > 0 && (crop.maxHarvest <= 0 || plot.harvests < crop.maxHarvest)) {
            // Growth is rewound by regrow days and clamped at 0 in case regrow exceeds days.
            plot.growth = (crop.days - crop.regrow).coerceAtLeast(0)
            plot.watered = false
            return say("\u6536\u4e86 ${crop.name} $n \u4e2a\u3002\u8fd9\u682a\u8fd8\u80fd\u518d\u957f\uff0c${crop.regrow}" +
                " \u5929\u540e\u53c8\u6709\u3002\u4ed3\u5e93\u91cc\u6709 ${st.count(crop.id)} \u4e2a\u3002")
        }
        plot.cropId = ""
        plot.growth = 0
        plot.harvests = 0
        plot.watered = false
        // The plot stays tilled, and fert was already cleared above.
        plot.tilled = true
        return say(giantNote + "\u6536\u4e86 ${crop.name} $n \u4e2a\uff0c${i + 1}" +
            " \u53f7\u5730\u7a7a\u51fa\u6765\u4e86\u3002\u4ed3\u5e93\u91cc\u6709 ${st.count(crop.id)} \u4e2a\u3002")
    }

    private fun plantSeed(seedId: String): String {
        val p = plotForSeed
        if (p < 0 || p >= st.plots.size) return say("\u6ca1\u6709\u9009\u5730\u5757\u3002")
        val crop = data.cropOfSeed(seedId) ?: return say("\u8fd9\u4e0d\u662f\u79cd\u5b50\u3002")
        // The season is checked before take(), so a seed planted out of season is not used up.
        if (!crop.inSeason(st.season())) return say("${crop.name}\u4e0d\u80fd\u5728${st.seasonCn()}\u5b63\u79cd\u3002")
        if (!st.take(seedId, 1)) return say("\u6ca1\u6709${crop.name}\u79cd\u5b50\u4e86\u3002")
        val plot = st.plots[p]
        plot.cropId = crop.id
        plot.plantedDay = st.day
        plot.growth = 0
        plot.watered = false
        plot.harvests = 0
        advanceMinutes(5)
        sfx("farm_ui_confirm")
        st.bump("plant", 1)
        st.stats["discovered_${crop.id}"] = 1
        st.bump("planted_${crop.id}", 1)
        // The seed picker is closed only if there is a screen to return to.
        if (stack.isNotEmpty()) back()
        return say("\u5728 ${p + 1} \u53f7\u5730\u79cd\u4e0b\u4e86${crop.name}\uff0c" +
            "${crop.days} \u5929\u540e\u6210\u719f\u3002\u8bb0\u5f97\u6d47\u6c34\u3002")
    }

    private fun noStamina(): String {
        sfx("farm_ui_disabled")
        return say("\u4f53\u529b\u4e0d\u591f\u4e86\uff08${st.stamina}/${st.maxStamina}" +
            "\uff09\u3002\u56de\u5c4b\u7761\u4e00\u89c9\u5427\u3002")
    }

    // ── Life clock ──────────────────────────────────────────────────────

    /** Moves the clock forward; past midnight the player falls asleep where they stand,
     *  the day advances with only half stamina restored, and a save is requested. */
    private fun advanceMinutes(m: Int) {
        st.minutes += m
        // 1440 minutes is 24 hours. Only this path starts a new day.
        if (st.minutes >= 1440) {
            // The season is captured before advanceDay so that a season change can be detected
            // afterwards.
            val season = st.season()
            val events = TaoyuanRules.advanceDay(st, data, rnd)
            st.stamina = st.maxStamina / 2
            st.flags["sleptDay"] = st.day.toString()
            pushSpeech("\u592a\u665a\u4e86\uff0c\u4f60\u5728\u5730\u91cc\u7761\u7740\u4e86\u3002\u9192\u6765\u662f" +
                "${st.dateText()}\uff0c\u4f53\u529b\u53ea\u6062\u590d\u4e86\u4e00\u534a\u3002")
            val report = if (st.season() != season) seasonReport() else ""
            for (line in events) pushSpeech(line)
            // The season report is built before the day's events are shown but pushed after them.
            if (report.isNotEmpty()) pushSpeech(report)
            recalibrateClock()
            // A save is requested through the outbox; it is not done here.
            command = "save"
        }
    }

    // ── Inventory ───────────────────────────────────────────────────────

    private fun catCn(c: String): String = when (c) {
        "all" -> "\u5168\u90e8"
        "seed" -> "\u79cd\u5b50"
        "crop" -> "\u4f5c\u7269"
        "fish" -> "\u9c7c"
        "food" -> "\u98df\u7269"
        "gift" -> "\u793c\u7269"
        "ore" -> "\u77ff\u77f3"
        "gem" -> "\u5b9d\u77f3"
        "material" -> "\u6750\u6599"
        "machine" -> "\u5668\u5177"
        "processed" -> "\u52a0\u5de5\u54c1"
        "animal", "animal_product" -> "\u755c\u4ea7"
        "misc" -> "\u6742\u9879"
        else -> "\u6742\u9879"
    }

    /** Ids of owned items in [cat] ("all" = every category), cheapest first. */
    private fun bagItems(cat: String): List<String> {
        val list = ArrayList<String>()
        for ((key, n) in st.inv) {
            // Zero or negative counts are skipped.
            if (n <= 0) continue
            if (cat != "all") {
                val item = data.items[key]
                // Items with no entry in data.items only appear under "all".
                if (item == null || item.cat != cat) continue
            }
            list.add(key)
        }
        // Items with no entry sort as price 0.
        list.sortBy { data.items[it]?.sell ?: 0 }
        return list
    }

    private fun itemUse(id: String): String {
        when (bagMode) {
            1 -> {
                // The mode is reset before back(), so the next bag visit opens in plain inventory
                // mode.
                bagMode = 0
                // Keep the recipient: going back may clear curNpc.
                val npc = curNpc
                back()
                return giveGift(npc, id)
            }
            2 -> {
                bagMode = 0
                back()
                return donate(id)
            }
            3 -> {
                bagMode = 0
                back()
                return giveGiftToNeighbor(id)
            }
        }
        val item = data.items[id] ?: return say("\u8ba4\u4e0d\u51fa\u8fd9\u4ef6\u4e1c\u897f\u3002")
        // Items that restore neither stamina nor health are only described and are never consumed.
        if (item.stamina <= 0 && item.health <= 0) {
            if (data.cropOfSeed(id) != null) {
                return say("${item.name}\uff1a${item.desc} \u79cd\u5230\u7530\u91cc\u624d\u6709\u7528\u3002")
            }
            return say("${item.name}\uff1a${item.desc} \u5356\u4ef7 ${TaoyuanRules.sellPrice(item, st.day)} \u6587\u3002" +
                (if (item.sell > 0) "\u957f\u6309\u53ef\u5356\u51fa\u3002" else ""))
        }
        // The item is taken before its effect is applied. Both stats are capped at their maximum.
        if (!st.take(id, 1)) return say("\u6ca1\u6709\u4e86\u3002")
        st.stamina = (st.stamina + item.stamina).coerceAtMost(st.maxStamina)
        st.health = (st.health + item.health).coerceAtMost(st.maxHealth)
        sfx("farm_ui_confirm")
        return say("\u5403\u4e86${item.name}\u3002\u4f53\u529b ${st.stamina}/${st.maxStamina}" +
            "\uff0c\u5065\u5eb7 ${st.health}\u3002")
    }
}
