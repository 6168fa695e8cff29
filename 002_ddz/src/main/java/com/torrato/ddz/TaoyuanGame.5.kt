package com.torrato.ddz

import java.util.Random

class TaoyuanGame(
    private val data: TaoyuanData,
    private var state: TaoyuanState,
    private var clockNow: () -> Long = { System.currentTimeMillis() },
    random: Random? = null
) {

    private var rnd: Random = random ?: Random()

    // 待二次确认的操作及其说明
    private var pendingAct = ""
    private var pendingWhat = ""

    // ===== 卖掉动物（返一半价钱）=====
    private fun sellAnimal(idx: Int): String {
        if (idx < 0 || idx >= state.animals.size) return say("没有这只动物。")
        val a = state.animals[idx]
        val d = data.animalByType[a.type] ?: return say("认不出。")
        // 二次确认
        if (pendingAct != "sellanimal:$idx") {
            setPendingAct("sellanimal:$idx")
            // The price uses integer division, so a cost of 25 shows and pays 12.
            pendingWhat = "卖掉${a.name}，只值 ${d.cost / 2} 文"
            return say("卖掉${a.name}？只值 ${d.cost / 2} 文，而且好感白养了。再按一次确认。")
        }
        // Clearing the pending action first means a third press asks again instead of selling
        // twice.
        setPendingAct("")
        state.earn(d.cost / 2)
        state.animals.removeAt(idx)
        return say("卖掉了${a.name}，得 ${d.cost / 2} 文。")
    }

    // ===== 四季觅食（耗 3 体力、10 游戏分钟）=====
    // 季节池：不同池子权重不同
    private fun foragePool(): List<Pair<String, Int>> = when (state.season()) {
        "spring" -> listOf("bamboo" to 30, "wild_mushroom" to 22, "wild_berry" to 18, "pine_cone" to 12, "camphor_seed" to 8, "rabbit_foot" to 3, "stamina_fruit" to 1, "ancient_seed" to 1)
        "summer" -> listOf("bamboo" to 28, "wild_berry" to 22, "mulberry" to 18, "wild_mushroom" to 13, "pine_resin" to 8, "rabbit_foot" to 3, "stamina_fruit" to 2, "ancient_seed" to 1)
        "autumn" -> listOf("bamboo" to 26, "wild_mushroom" to 18, "wild_berry" to 14, "pine_cone" to 12, "pine_resin" to 10, "camphor_oil" to 8, "camphor_seed" to 6, "stamina_fruit" to 2, "ancient_seed" to 2)
        else -> listOf("bamboo" to 24, "winter_bamboo_shoot" to 22, "wintersweet" to 16, "camphor_seed" to 10, "wild_mushroom" to 8, "rabbit_foot" to 4, "ancient_seed" to 1)
    }

    fun forageSeasonPool(): List<String> = foragePool().map { it.first }

    private fun forageRows(): List<Row> {
        val pool = foragePool().map { data.items[it.first]?.name ?: it.first }.joinToString("、")
        return listOf(
            Row("采一株（3 体力）", "forage_pick"),
            Row("这一季山里能采到：$pool", "noop"),
            Row("采到的东西直接进仓库，能加工、能做菜、能建机器。竹子最有用。", "noop")
        )
    }

    private fun foragePick(): String {
        if (state.stamina < 3) return noStamina()
        state.stamina -= 3
        advanceMinutes(10)
        val pool = foragePool()
        val total = pool.sumOf { it.second }
        // r falls in [0, total). Spring's weights sum to 95, and r = 40 skips bamboo (30), leaving
        // 10, which lands in wild_mushroom (22).
        var r = rnd.nextInt(total)
        var id = pool.last().first
        for ((it, w) in pool) { if (r < w) { id = it; break }; r -= w }
        // 运气：斧头等级越高，多采一个的机会越大
        val bonus = if (rnd.nextInt(100) < 10 + (state.axe - 1) * 8) 1 else 0
        // The bonus chance is 10 + (axe - 1) * 8 percent: axe 1 gives 10%, axe 3 gives 26%. One or
        // two items are added.
        state.add(id, 1 + bonus)
        state.bump("forage", 1)
        sfx("farm_ui_count_up")
        val name = data.items[id]?.name ?: id
        val tip = when (id) {
            "bamboo" -> "竹子能建蜂箱、织布机、制茶机、制香坊，也能烧木炭。"
            "ancient_seed" -> "这是远古种子！种下去 28 天，能结出远古水果，一株能连收好几季。"
            "rabbit_foot" -> "兔脚是好东西，做兔肉药炖用得上。"
            "stamina_fruit" -> "仙桃可遇不可求，做仙桃发糕用。"
            "winter_bamboo_shoot" -> "冬笋能做冬笋炒肉、冬笋饭、冬至进补汤。"
            else -> ""
        }
        val lucky = if (bonus > 0) "运气好，一下采到两个" else "采到"
        return say("$lucky$name。仓库里有 ${state.count(id)} 个。体力 ${state.stamina}。$tip")
    }

    // ===== 钓鱼小游戏 =====
    // 简化成"等一等→按确认钓"的等待交互；抛竿后要等咬钩，错过就跑。
    private var fishing = false
    private var biteAt = 0L           // 几时上鱼（ms）
    private var fishWindow = 0L       // 收竿窗口截止
    private var fishWindowMs = 0L     // 咬钩窗口时长（ms）
    private var fishTarget = ""       // 这一竿要钓的鱼 id

    // 抛竿时可能钓到的杂物
    private val JUNK = listOf("catfish", "carp", "crucian", "bighead", "mandarin")

    private fun fishWeatherOk(f: TaoyuanData.Fish): Boolean {
        if (f.weather.isEmpty() || f.weather.any { it == "any" }) return true
        // This translates the state's weather names into the fish table's words. Any unlisted
        // weather counts as sunny.
        val w = when (state.weather) { "rain" -> "rainy"; "storm" -> "stormy"; "snow" -> "snowy"; "cloudy" -> "cloudy"; "wind" -> "windy"; else -> "sunny" }
        return f.weather.any { it.trim() == w }
    }

    // 抛竿：扣一点体力，随机定一条鱼，一会儿上鱼。鱼饵、鱼钩能放宽咬钩窗口。
    private fun fishCast(): String {
        if (fishing) return say("已经抛竿了，等鱼咬钩。")
        val cost = TaoyuanRules.costOf(4, state.hoe)
        if (state.stamina < cost) return noStamina()
        state.stamina -= cost
        fishing = true
        // 对口饵料：优先用 好饵>标准饵>基础饵（消耗一个）
        val lure = when { state.count("bait_good") > 0 -> "bait_good"; state.count("standard_bait") > 0 -> "standard_bait"; state.count("bait_basic") > 0 -> "bait_basic"; else -> "" }
        val acc = when (lure) { "bait_good" -> 700L; "standard_bait" -> 450L; "bait_basic" -> 250L; else -> 0L }
        if (lure.isNotEmpty()) state.take(lure, 1)
        // The tackle is only checked, never consumed, unlike bait and feed.
        val rod = if (state.count("tackle_basic") > 0) 400L else 0L
        // 有鱼饲料时一半机会撒下去
        val autoStrength = state.count("fish_feed") > 0 && rnd.nextInt(100) < 50
        if (autoStrength) state.take("fish_feed", 1)
        val base = if (acc > 0) 700L else 1200L
        // With bait the bite comes 700–2899 ms after casting; without bait, 1200–4999 ms.
        val wait = base + rnd.nextInt(if (acc > 0) 2200 else 3800)
        biteAt = clockNow() + wait
        fishWindow = 0L  // 标"上鱼了"时再填
        // 选鱼：①季节+②天气 过滤；③撒了鱼饲料时更可能钓到难鱼；④窗口按难度定
        val pool = run {
            var c = data.fish.filter { it.seasons.contains(state.season()) }
            c = c.filter { fishWeatherOk(it) }
            // If weather removes every fish, fall back to the season filter alone. The pool may
            // still be empty, which leads to junk.
            if (c.isEmpty()) c = data.fish.filter { it.seasons.contains(state.season()) }
            if (autoStrength) {
                val strong = c.filter { it.difficulty == "hard" || it.difficulty == "legendary" }
                if (strong.isNotEmpty() && rnd.nextInt(100) < 45) c = strong
            }
            c
        }
        // 10% 钓到杂物，池里没鱼也钓到杂物；否则从池里的鱼中选
        fishTarget = if (rnd.nextInt(100) < 10) {
            JUNK[rnd.nextInt(JUNK.size)]
        } else if (pool.isNotEmpty()) {
            pool[rnd.nextInt(pool.size)].id
        } else JUNK[rnd.nextInt(JUNK.size)]
        // Junk ids not found in fishById get the "normal" window of 1400 ms.
        val tf = data.fishById[fishTarget]
        val win = when (tf?.difficulty ?: "normal") {
            "easy" -> 1650L; "medium" -> 1150L; "hard" -> 950L; "legendary" -> 780L; else -> 1400L
        }
        // For example, a hard fish with good bait and tackle gives 950 + 700 + 400 = 2050 ms.
        fishWindowMs = win + acc + rod
        sfx("farm_ui_tap")
        // 小提示：看看用了啥
        val tips = StringBuilder()
        if (lure.isNotEmpty()) tips.append("用了${data.items[lure]?.name ?: "鱼饵"}。")
        if (autoStrength) tips.append("撒了鱼饲料。")
        if (state.count("tackle_basic") > 0) tips.append("鱼钩在手。")
        if (tf != null && (tf.difficulty == "hard" || tf.difficulty == "legendary")) tips.append("这条不好钓，咬钩窗口短，手要快。")
        return say("抛竿了。${tips}听到「咬钩」就按确认，别早也别晚。体力 ${state.stamina}。")
    }

    // 收竿：窗口内按 = 上钩；太早 = 空竿；太晚 = 鱼跑了。
    private fun fishPull(): String {
        if (!fishing) return say("还没抛竿。")
        val now = clockNow()
        // A zero window means the bite hasn't been marked yet, so any pull now counts as too
        // early, whatever the clock says.
        if (fishWindow == 0L) { // 还没到咬钩点 → 太早了，鱼没咬
            fishing = false
            sfx("farm_ui_cancel")
            return say("收竿了，什么都没钓到。")
        }
        // A pull exactly at fishWindow still counts as caught.
        if (now > fishWindow) { // 错过窗口，鱼跑了
            fishing = false
            fishWindow = 0L
            sfx("farm_ui_disabled")
            return say("慢了一步，鱼跑了。")
        }
        // 上钩！
        fishing = false
        fishWindow = 0L
        val f = data.fishById[fishTarget]
        if (f != null) {
            state.add(f.id, 1)
            state.bump("fish", 1)
            advanceMinutes(20)
            sfx("farm_ui_count_up")
            return say("钓到${f.name}！卖 ${f.sell} 文。仓库里有 ${state.count(f.id)} 条。")
        }
        // 不是鱼就按物品入库
        val it = data.items[fishTarget]
        // Non-fish catches also count toward the "fish" tally and take 20 minutes.
        if (it != null) { state.add(it.id, 1); state.bump("fish", 1); advanceMinutes(20); sfx("farm_ui_count_up"); return say("钓上来${it.name}，算不上东西，但回收机能用。仓库里有 ${state.count(it.id)} 个。") }
        // Nothing is added and no time passes. The cast's stamina is still spent.
        return say("钓上来个认不出的东西。")
    }
}
