package com.torrato.ddz

class TaoyuanGame(val data: TaoyuanData, var st: TaoyuanState) {
    private var curShop = ""     // 当前看的商城分类

    // 商城的分类：每个大类收哪些品类。
    private val mallCats = listOf(
        "seed" to setOf("seed", "pied"),
        "material" to setOf("manure", "mushroom", "cutgrass"),
        "food" to setOf("food"),
        "tool" to setOf("tool", "earth", "drink"),
        "animal" to setOf("animal", "made"))
    private var curMachine = ""  // 当前操作的机器
    /**
     * The else branch names "tool" and any key not listed above.
     */
    private fun mallCatName(k: String) = when (k) {
        "animal" -> "动物与畜产"; "food" -> "食材"; "made" -> "加工品"
        "seed" -> "种子"; "material" -> "材料与矿石"; else -> "工具与杂货"
    }
    /**
     * The first group that lists the category wins. A category in no group falls into "tool".
     */
    private fun mallCatOf(cat: String): String = mallCats.firstOrNull { cat in it.second }?.first ?: "tool"

    /** 所有店货并成一个"商城"，按 id 去重——同一种货不会因为在两家店都有而出现两次。 */
    private fun mallStock(): List<TaoyuanData.Item> {
        val seen = HashSet<String>()
        val out = ArrayList<TaoyuanData.Item>(128)
        for (shop in data.shops) {
            for (it in TaoyuanRules.stockOf(shop, st, data)) {
                // Price is checked before seen.add, so a zero-price copy in an earlier shop
                // doesn't claim the id. Among priced copies, the first shop in data.shops wins.
                if (TaoyuanRules.buyPrice(it) > 0 && seen.add(it.id)) out += it
            }
        }
        return out
    }

    /** 商城首页：积分换钱一行，再按大类各列一行（种数和价钱范围）。 */
    private fun shopRows(): List<Row> {
        val stock = mallStock()
        val rows = ArrayList<Row>()
        rows += lrt("用云帆乐园积分换钱（10 积分换 1 文）", "open:exchange", "按这里换", "积分换钱", "10 分 = 1 文")
        for ((key, _) in mallCats) {
            val items = stock.filter { mallCatOf(it.cat) == key }
            if (items.isNotEmpty()) {
                val lo = items.minOf { TaoyuanRules.buyPrice(it) }
                val hi = items.maxOf { TaoyuanRules.buyPrice(it) }
                // Shows one price when all items cost the same, otherwise the low-to-high range.
                val price = if (lo == hi) "${lo} 文" else "${lo} 到 ${hi} 文"
                rows += lrt(mallCatName(key) + "：" + items.size + " 种，" + price, "shopcat:" + key, "",
                    mallCatName(key), "${items.size} 种", price)
            }
        }
        return rows
    }

    private fun shopListRows(): List<Row> {
        // No category chosen yet means the seed list.
        val cat = curShop.ifEmpty { "seed" }
        val items = mallStock().filter { mallCatOf(it.cat) == cat }.sortedBy { TaoyuanRules.buyPrice(it) }
        val rows = ArrayList<Row>()
        // Upgrade rows come before the goods. toolUpRows always returns four rows, so the tool
        // page never shows the "no goods" row.
        if (cat == "tool") rows.addAll(toolUpRows())
        for (item in items) {
            val price = TaoyuanRules.buyPrice(item)
            val have = st.count(item.id)
            // Negative when money covers the price, e.g. price 30 with 50 in hand gives -20. Only
            // positive amounts are shown.
            val lacking = price - st.money
            var tag = ""
            val label = item.name + "，" + price + " 文" +
                (if (have > 0) "（你有 ${have}）" else "") +
                (if (lacking > 0L) "，差 ${lacking} 文" else "")
            val action = "buy:" + item.id
            // Being short of money outranks how many are owned.
            if (lacking > 0L) tag = "差 ${lacking} 文"
            else if (have > 0) tag = "有 ${have}"
            rows += lrt(label, action, tag, item.name, "${price} 文")
        }
        if (rows.isEmpty()) rows += Row("这一类现在没有货。", "noop")
        return rows
    }

    /** 工具升级行：满 5 级到顶，否则列出要花的钱和矿石。 */
    private fun toolUpRows(): List<Row> {
        val rows = ArrayList<Row>(4)
        for ((name, lv) in listOf("锄头" to st.hoe, "镐" to st.pick, "斧头" to st.axe, "武器" to st.weapon)) {
            if (lv >= 5) {
                rows += Row("${name}：${lv} 级，已经到顶了", "noop")
                continue
            }
            val cost = TaoyuanRules.toolUpMoney(lv)
            val (ore, need) = TaoyuanRules.toolUpOre(lv)
            val oreName = data.nameOf(ore)
            val have = st.count(ore)
            // Both the money and the ore must be enough. The note names the money first when both
            // fall short.
            val ok = st.money >= cost && have >= need
            rows += Row("${name}：${lv} 级 → ${lv + 1} 级，${cost} 文 + ${oreName}×${need}" +
                (if (ok) "" else "（" + (if (st.money < cost) "钱不够" else "${oreName} 只有 ${have} 个") + "）"),
                if (ok) "toolup:${name}" else "noop")
        }
        return rows
    }

    private fun upgradeTool(name: String): String {
        // Any name other than the first three is treated as the weapon, matching the when below.
        val lv = when (name) {
            "锄头" -> st.hoe; "镐" -> st.pick; "斧头" -> st.axe; else -> st.weapon
        }
        if (lv >= 5) return say("${name}已经到顶了。")
        val cost = TaoyuanRules.toolUpMoney(lv)
        val (ore, need) = TaoyuanRules.toolUpOre(lv)
        val oreName = data.nameOf(ore)
        // Every check runs before anything is deducted, so a refusal leaves money, ore and levels
        // unchanged.
        if (st.money < cost) return say("钱不够，要 ${cost} 文。")
        val have = st.count(ore)
        if (have < need) return say("${oreName} 不够，要 ${need} 个，你只有 ${have} 个。")
        st.money = st.money - cost
        st.take(ore, need)
        when (name) {
            "锄头" -> st.hoe = lv + 1; "镐" -> st.pick = lv + 1; "斧头" -> st.axe = lv + 1; else -> st.weapon = lv + 1
        }
        sfx("farm_ui_count_up")
        return say("${name}升到 ${lv + 1} 级，以后干活更省体力。")
    }

    /** 菜谱解锁条件形如"烹饪等级N"，返回 N；没有这种条件就是 0。 */
    private fun recipeLockNeed(r: TaoyuanData.Recipe): Int {
        val s = r.unlock.trim()
        if (!s.startsWith("烹饪等级")) return 0
        // "烹饪等级3" gives 3. A suffix that isn't a number gives 0, which leaves the recipe unlocked.
        return s.removePrefix("烹饪等级").toIntOrNull() ?: 0
    }

    private fun cookRows(): List<Row> {
        val skill = TaoyuanRules.skillLevel(st, "cooking")
        val ready = ArrayList<Row>()
        val lacking = ArrayList<Row>()
        val locked = ArrayList<Row>()
        for (recipe in data.recipes) {
            val enough = recipe.ings.all { st.count(it.first) >= it.second }
            val ings = recipe.ings.joinToString("、") { data.nameOf(it.first) + "×" + it.second }
            val need = recipeLockNeed(recipe)
            // The lock is checked before the materials, so a locked recipe is listed as locked
            // even when its materials are on hand.
            if (need > skill) {
                locked += lrt("${recipe.name}：烹饪 ${need} 级解锁（你现在 ${skill} 级）。" + ings,
                    "nolock:" + recipe.id, "", recipe.name, "烹饪 ${need} 级")
                continue
            }
            if (enough) {
                ready += lrt("${recipe.name}：${ings}，体力+${recipe.stamina}",
                    "recipe:" + recipe.id, "能做", recipe.name, "体力+${recipe.stamina}")
                continue
            }
            // 只列前两样缺的材料和各缺多少
            val lack = recipe.ings.filter { st.count(it.first) < it.second }.take(2)
                .joinToString("、") { data.nameOf(it.first) + "×" + (it.second - st.count(it.first)) }
            lacking += lrt("${recipe.name}：${ings}，体力+${recipe.stamina}（材料不够）",
                "nocook:" + recipe.id, "差材料", recipe.name, "缺 " + lack)
        }
        val rows = ArrayList<Row>(8)
        rows.addAll(fold("cook_ready", "现在能做", ready, true))
        rows.addAll(fold("cook_short", "差材料", lacking))
        rows.addAll(fold("cook_lock", "还没解锁", locked))
        return rows
    }

    private fun machineRows(): List<Row> {
        val built = ArrayList<Row>()
        val todo = ArrayList<Row>()
        for (machine in data.machines) {
            val have = machine.id in st.machines
            val busy = st.jobs.any { it.machine == machine.id }
            if (have) {
                var tag = "空闲"
                val label = machine.name + "（已建，" + (if (busy) "正在加工" else "空闲") + "）"
                val action = "machine:" + machine.id
                if (busy) tag = "忙"
                built += lrt(label, action, tag, machine.name, if (busy) "加工中" else "空着")
                continue
            }
            todo += lrt("${machine.name}：${machine.money} 文，${machine.desc}",
                "machine:" + machine.id, "没建", machine.name, "${machine.money} 文")
        }
        val rows = ArrayList<Row>(4)
        rows.addAll(fold("mach_built", "已建好的", built, true))
        rows.addAll(fold("mach_todo", "还没建", todo, built.isEmpty()))
        if (rows.isEmpty()) rows += Row("这里的机器一台都还没有。", "noop")
        return rows
    }

    private fun procRows(): List<Row> {
        val rows = ArrayList<Row>()
        for (proc in data.procs) {
            // Only recipes of the current machine. An empty curMachine matches only recipes whose
            // machine is empty.
            if (proc.machine == curMachine) {
                val have = st.count(proc.input)
                val ok = have >= proc.inQty
                val label = "${proc.name}：${data.nameOf(proc.input)}×${proc.inQty}，${proc.days} 天" +
                    (if (ok) "" else "（不够，有 ${have}）")
                val id = proc.id
                rows += lrt(label, (if (ok) "proc:" else "noproc:") + id,
                    if (ok) "能做" else "差 ${proc.inQty - have} 个", proc.name, "${proc.days} 天")
            }
        }
        if (rows.isEmpty()) rows += Row("这台机器没有配方。", "noop")
        return rows
    }
}
