/*
 * Stateless farming-game rules: prices, tool upgrade and tier costs, skill levels, shop hours and
 * stock, crop growth, weather, the nightly day rollover and delivery orders. Functions read
 * catalog entries from TaoyuanData and read or change TaoyuanState, and any randomness comes from
 * the Random passed in. advanceDay is the main mutator and calls nextWeather and newOrder.
 */
package com.torrato.ddz

import java.util.Random
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin

/** Pure game rules (no Android classes). */
object TaoyuanRules {

    const val MIN_FISH = 20
    const val MIN_FORAGE = 10
    const val MIN_HARVEST = 5
    const val MIN_MINE = 15
    const val MIN_PLANT = 5
    const val MIN_TALK = 10
    const val MIN_TILL = 10
    const val MIN_WATER = 5
    const val POINTS_PER_WEN = 10
    const val ST_CHOP = 4
    const val ST_FISH = 4
    const val ST_FORAGE = 3
    const val ST_HARVEST = 1
    const val ST_MINE = 5
    const val ST_TILL = 4
    const val ST_WATER = 2
    const val TOOL_MAX = 5
    /** Ore needed to upgrade a tool to `level`. */
    fun toolUpOre(level: Int): Pair<String, Int> = when (level) {
        1 -> "copper_ore" to 5
        2 -> "iron_ore" to 8
        3 -> "gold_ore" to 10
        else -> "crystal_ore" to 12
    }

    /**
     * Cost grows with the square of the level, e.g. level 3 costs 3*300*3 = 2700.
     */
    fun toolUpMoney(level: Int): Int = level * 300 * level
    /** Tool-tier cost discount (10% per tier above the first, 40% cap). */
    fun costOf(base: Int, toolLevel: Int): Int {
        // Level 1 or below gets no discount and level 5 or above gets 40%, so the multiplier stays
        // within 0.6..1.0; e.g. base 10 at level 3 gives round(10*0.8) = 8, and max(1, ...) keeps
        // small bases from reaching 0.
        val disc = (toolLevel - 1).coerceIn(0, 4) * 0.10
        return max(1, Math.round(base * (1 - disc).coerceAtLeast(0.6)).toInt())
    }

    fun marketMul(day: Int): Float {
        // Adds an 8-day wave (±0.15) and a 3-day wave (±0.05), so the raw value spans 0.8..1.2 and
        // the clamp lifts the lows to 0.85; e.g. day 2 gives 1 + 0.15 - 0.043 ≈ 1.107.
        val v = 1 + sin(2.0 * day * PI / 8.0) * 0.15 + sin(2.0 * day * PI / 3.0) * 0.05
        return v.toFloat().coerceIn(0.85f, 1.25f)
    }

    /** Processed goods and food sell at a fixed price; everything else follows the daily market. */
    fun sellPrice(item: TaoyuanData.Item, day: Int): Int {
        val cat = item.cat
        val m = if (cat == "processed" || cat == "food") 1f else marketMul(day)
        // The product is truncated, e.g. sell 10 at 0.93 yields 9, and max(1, ...) keeps any item
        // sellable for at least 1.
        return max(1, (item.sell * m).toInt())
    }

    // ---- skills (1-10 levels derived from usage counters) ----
    fun skillLevel(s: TaoyuanState, kind: String): Int {
        val stat = when (kind) {
            "combat" -> s.stat("kill")
            "farming" -> s.stat("harvest")
            "mining" -> s.stat("dig")
            "fishing" -> s.stat("fish")
            "foraging" -> s.stat("forage")
            "cooking" -> s.stat("cook")
            else -> 0
        }
        // Every 10 uses adds a level: 0..9 is level 1, 25 is level 3, 90 or more is capped at 10;
        // an unknown kind counts 0 and so gives level 1.
        return (stat / 10 + 1).coerceIn(1, 10)
    }

    /** Map a recipe/quest description (Chinese) to a skill key. */
    fun skillKindOf(desc: String): String = when {
        // Checks run in this order and the first match wins, so a text with both a farming and a
        // mining keyword maps to farming; no match gives an empty string.
        desc.contains("种") || desc.contains("耕") -> "farming"
        desc.contains("采集") || desc.contains("山林") -> "foraging"
        desc.contains("钓") -> "fishing"
        desc.contains("矿") -> "mining"
        desc.contains("战") || desc.contains("武") -> "combat"
        else -> ""
    }

    // ---- shops ----
    fun shopOpen(sh: TaoyuanData.Shop, s: TaoyuanState): Boolean {
        // Open hours are the half-open range [open, close). Day 1 maps to "mon" and day 8 back to
        // "mon"; the double modulo keeps the index non-negative even for day 0 or below.
        if (s.hour() < sh.open || s.hour() >= sh.close) return false
        if (sh.closedDays.contains(
                listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")[((s.day - 1) % 7 + 7) % 7]
            )
        ) return false
        return !sh.closedWeather.contains(s.weather)
    }

    /**
     * With no buy price the item costs twice its sell value, at least 2.
     */
    fun buyPrice(it: TaoyuanData.Item): Int =
        if (it.buy > 0) it.buy else max(2, it.sell * 2)

    /** What a given shop carries dynamically. */
    fun stockOf(sh: TaoyuanData.Shop, s: TaoyuanState, data: TaoyuanData): List<TaoyuanData.Item> {
        val ids = mutableListOf<String>()
        val out = mutableListOf<TaoyuanData.Item>()
        when (sh.id) {
            "wanwupu" -> {
                // in-season seeds are listed first, without the duplicate check
                data.crops.filter { it.inSeason(s.season()) && it.seedPrice > 0 }.forEach {
                    // Seed items whose id is missing from data.items are skipped silently.
                    data.items[it.seedId]?.let { si -> out += si }
                }
                ids += listOf(
                    "wood", "stone", "firewood", "fertilizer", "hay", "feed_basic",
                    "stamina_potion", "standard_bait", "lychee", "hawthorn", "apricot",
                    "battery", "scarecrow", "tapper", "crab_pot", "water_purifier",
                    "jade_ring", "silk_ribbon", "zhiji_jade"
                )
            }
            "yaopu" -> ids += listOf(
                "stamina_potion", "health_potion", "ginseng", "herb", "bear_gall"
            )
            "yugupu" -> ids += listOf(
                "bait_basic", "bait_good", "tackle_basic",
                "standard_bait", "fish_feed"
            )
            "tiejiangpu" -> ids += listOf(
                "stone", "coal", "copper_ore", "iron_ore", "gold_ore", "crystal_ore",
                "wood", "quartz"
            )
            "chouduanzhuang" -> ids += listOf(
                "silk", "hanhai_silk", "hanhai_spice", "hanhai_turquoise",
                "rain_totem", "hanhai_cactus_seed", "hanhai_date_seed"
            )
            "biaoju" -> ids += listOf("health_potion", "bone_fragment", "tiger_bone", "bear_gall")
            else -> ids += listOf("hay", "feed_basic", "fertilizer")
        }
        // Ids missing from the catalog are skipped, and an item already in the list, including a
        // seed added above, is not added again.
        for (id in ids) {
            val it = data.items[id]
            if (it != null && out.none { o -> o.id == it.id }) out += it
        }
        return out
    }

    // ---- farming ----
    fun growthText(plot: TaoyuanState.Plot, crop: TaoyuanData.Crop?): String =
        if (crop == null) "空着" else {
            // Growth is clamped for display only, so a negative or overshooting counter still
            // reads sensibly.
            val g = plot.growth.coerceIn(0, crop.days)
            if (g >= crop.days) "已成熟" else if (g == 0) "刚种下" else "第 $g 天，共 ${crop.days} 天"
        }
    fun ready(plot: TaoyuanState.Plot, crop: TaoyuanData.Crop?): Boolean =
        crop != null && plot.growth >= crop.days

    fun rainy(w: String) = w == "rain" || w == "storm"
    fun windy(w: String) = w == "wind" || w == "storm"

    fun nextWeather(season: String, rnd: Random): String {
        // r is 0..99 and thresholds are cumulative; spring is 24% rain, 10% cloudy, 12% wind and
        // 54% sunny, and any season not named falls to the snow table.
        val r = rnd.nextInt(100)
        return when (season) {
            "spring" -> when { r < 24 -> "rain"; r < 34 -> "cloudy"; r < 46 -> "wind"; else -> "sunny" }
            "summer" -> when { r < 16 -> "storm"; r < 30 -> "rain"; r < 38 -> "cloudy"; r < 47 -> "wind"; else -> "sunny" }
            "autumn" -> when { r < 18 -> "rain"; r < 28 -> "cloudy"; r < 40 -> "wind"; else -> "sunny" }
            else -> when { r < 26 -> "snow"; r < 48 -> "cloudy"; r < 56 -> "wind"; else -> "sunny" }
        }
    }

    /** Advance the farm one day. Returns the summary lines for the new day. */
    fun advanceDay(s: TaoyuanState, data: TaoyuanData, rnd: Random): List<String> {
        val tips = mutableListOf<String>()
        // A rainToday flag equal to the current day counts as rain even when the weather itself is
        // dry.
        val rain = rainy(s.weather) || s.flags["rainToday"] == s.day.toString()
        var grown = 0
        var ripe = 0
        for (p in s.plots) {
            if (p.cropId.isEmpty()) continue
            val c = data.cropById[p.cropId] ?: continue
            // A plot advances at most to crop.days, and ripe counts only plots that reach maturity
            // on this step.
            if (p.watered || rain) {
                if (p.growth < c.days) {
                    p.growth++; grown++
                    if (p.growth >= c.days) ripe++
                }
            } else if (c.deepWater && p.growth > 0) {
                // Unwatered deep-water crops lose a day of growth, never below 0.
                p.growth--
            }
            p.watered = false
        }
        // The ripe message replaces the grown message rather than adding to it.
        if (ripe > 0) tips += "有 $ripe 块地熟了"
        else if (grown > 0) tips += "$grown 块地长了一天"

        // animals: missed feeding drops friendship, ready products wait
        var ready = 0
        for (a in s.animals) {
            // Each unfed animal loses 5 friendship, floored at 0; below 20 its pending product is
            // cancelled by resetting readyDay to 0, which means none.
            if (a.lastFedDay < s.day) { a.friendship = max(a.friendship - 5, 0); if (a.friendship < 20) a.readyDay = 0 }
            if (a.readyDay in 1..s.day) ready++
        }
        if (ready > 0) tips += "$ready 只动物有产物可以收"

        // workshops progress
        val it = s.jobs.iterator()
        // The explicit iterator allows jobs to be removed during the loop.
        while (it.hasNext()) {
            val j = it.next()
            val pr = data.procById[j.procId]
            if (pr == null) { it.remove(); continue }
            // E.g. a job started on day 3 with a 2-day process finishes at the rollover of day 5,
            // yielding outQty times the job count.
            if (s.day - j.startDay >= pr.days) {
                s.add(pr.output, pr.outQty * j.count)
                tips += "${pr.name}做好了"
                it.remove()
            }
        }

        // day rollover resets
        s.day++
        s.minutes = 6 * 60
        s.weather = nextWeather(s.season(), rnd)
        s.flags.remove("rainToday")
        s.stamina = s.maxStamina
        // Health recovers 10 per night, capped at maxHealth.
        if (s.health < s.maxHealth) s.health = (s.health + 10).coerceAtMost(s.maxHealth)
        // fresh bulletin each morning
        s.orders.clear(); repeat(3) { s.orders += newOrder(s, data, rnd) }

        // season rollover: out-of-season plots lose their crops.
        if (s.dayOfSeason() == 1) {
            tips += "换季了，现在是${s.seasonCn()}季。上一季的作物如果没收，已经枯了"
            for (p in s.plots) {
                if (p.cropId.isEmpty()) continue
                val c = data.cropById[p.cropId] ?: continue
                if (c.seasons.isNotEmpty() && !c.inSeason(s.season())) {
                    p.cropId = ""; p.growth = 0; p.harvests = 0; p.fert = false
                }
            }
        }
        return tips
    }

    // ---- orders ----
    // 随机订单
    fun newOrder(s: TaoyuanState, data: TaoyuanData, rnd: Random): TaoyuanState.Order {
        val pool = mutableListOf<TaoyuanData.Item>()
        // The pool holds in-season crops that have a seed price and whose produce sells for at
        // least 8, plus fish of the current season.
        data.crops.filter { it.inSeason(s.season()) && it.seedPrice > 0 }
            .forEach { c -> data.items[c.id]?.let { if (it.sell >= 8) pool += it } }
        data.fish.filter { s.season() in it.seasons }
            .forEach { f -> data.items[f.id]?.let { pool += it } }
        val o = TaoyuanState.Order()
        if (pool.isEmpty()) {
            // With an empty pool a fixed order is returned and no npc is assigned.
            o.itemId = "cabbage"; o.need = 2; o.reward = 80; return o
        }
        val it = pool[rnd.nextInt(pool.size)]
        o.itemId = it.id
        // need is 2..4, and the reward is 135% of its value in Long math, e.g. sell 20 and need 3
        // give 60*135/100 = 81.
        o.need = 2 + rnd.nextInt(3)
        o.reward = (it.sell.toLong() * o.need * 135 / 100)
        // With no npcs in the data the order keeps its default npc.
        if (data.npcs.isNotEmpty()) o.npc = data.npcs[rnd.nextInt(data.npcs.size)].id
        return o
    }

}
