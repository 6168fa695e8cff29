package com.torrato.ddz

import java.util.ArrayDeque

class TaoyuanGame {
    enum class Sc {
        HOME, FIELD, SEED, BAG, BAG_CAT, SHOP, SHOP_LIST, COOK, MACHINE, PROC, ANIMALS, ANIMAL_BUY, POND,
        MINE, NPC, NPC_ONE, HEART, ORDERS, ACH, MUSEUM, SOCIAL, FRIEND, HELP, MARKET, MYSTALL,
        LIST_PICK, LIST_PRICE, EXCHANGE, FORAGE, GUIDE, NEIGHBOR,
    }

    private lateinit var data: TaoyuanData
    private lateinit var st: TaoyuanState

    var screen = Sc.HOME
    var sel = 0
    var pageNo = 0
    private val stack = ArrayDeque<Nav>()
    private class Nav(val sc: Sc, val ctx: String, val sel: Int, val page: Int)

    val market: ArrayList<StallItem> = arrayListOf()
    val myStall: ArrayList<StallItem> = arrayListOf()
    // 集市快照刷新时间
    var marketAt: Long = 0
    var points: Int = 0
    private var listItem: String = ""
    private var listPrice: Int = 0
    var listQty: Int = 1
    var pendingWhat = ""
    private var pendingAct = ""
    private var pendingBuyItem = ""
    private var pendingBuyPrice = 0
    private var tookSomething = false
    var command = ""
    val social = ArrayDeque<String>()

    fun pointsLoad(n: Int): String { points = n; return "" }

    fun marketLoad(tsv: String): String {
        // 先存前一个自己（写穿架上的），用于快照刷新时自动算卖了多少目标数量。
        val prevMine = myStall.map { Triple(it.itemId, it.price, it.qty) }
        market.clear()
        myStall.clear()
        for (line in tsv.split(*charArrayOf())) {
            if (line.isBlank()) continue
            val f = line.split(*charArrayOf())
            when (f[0]) {
                "mine" -> if (f.size >= 5) myStall.add(StallItem(st.uid, st.player, f[1], f[2].toIntOrNull() ?: 0, f[3].toIntOrNull() ?: 0, f[4].toIntOrNull() ?: 0))
                "list" -> if (f.size >= 7) market.add(StallItem(f[1].toIntOrNull() ?: 0, f[2], f[3], f[4].toIntOrNull() ?: 0, f[5].toIntOrNull() ?: 0, f[6].toIntOrNull() ?: 0))
            }
        }
        marketAt = System.currentTimeMillis()
        // 对比刷新前后自己架上每个 物品@价格 的数量，少了的就是卖出去的；刚下架过东西时不算。
        val deals = ArrayList<String>()
        if (!tookSomething) {
            val prev = HashMap<String, Int>()
            for ((id, price, q) in prevMine) { val k = "$id@$price"; prev[k] = (prev[k] ?: 0) + q }
            val now  = HashMap<String, Int>()
            for (m in myStall)               { val k = "${m.itemId}@${m.price}"; now[k] = (now[k] ?: 0) + m.qty }
            for ((k, oldQty) in prev) {
                val newQty = now[k] ?: 0
                if (oldQty > newQty) {
                    val id = k.substringBefore("@")
                    val price = k.substringAfter("@").toIntOrNull() ?: 0
                    val sold = oldQty - newQty
                    noteDeal(id, price)
                    deals += "${sold}${data.nameOf(id)}${price}"
                }
            }
        }
        tookSomething = false
        val head = if (market.isEmpty() && myStall.isEmpty()) "集市上现在什么都没挂，你的店也空着。"
        else "集市上现在有 ${market.size} 件，你的店有 ${myStall.size}"
        return if (deals.isEmpty()) head else "$head 你的店卖出去了：${deals.joinToString("")}，钱已经进你的钱袋。"
    }

    // 给院子起名：去掉分隔符和换行，最多 12 个字。
    fun setYardName(n: String): String {
        val s = n.replace('|', '/').replace('\t', ' ').replace('\n', ' ').trim().take(12)
        if (s.isEmpty()) {
            if (needYardName()) {
                st.flags["yardNamed"] = "1"
                command = "save"
                return say("${st.yard}，想改名在主界面最后一行。")
            }
            return say("名字不能是空的，还叫${st.yard}")
        }
        st.yard = s
        st.flags["yardNamed"] = "1"
        command = "save"
        sfx("farm_ui_confirm")
        return say(s)
    }

    fun needYardName(): Boolean = st.flags["yardNamed"] != "1"

    // ---------- 上架 ----------

    // 选中要上架的东西：默认一个，定价从出售价起，进定价页。
    private fun pickToList(id: String): String {
        if (st.count(id) <= 0) return say("仓库里没有了。")
        listItem = id
        val it = data.itemOf(id)
        listPrice = if (it != null) TaoyuanRules.sellPrice(it, st.day) else 0
        listQty = 1
        go(Sc.LIST_PRICE)
        return sayBack()
    }

    private fun setListPrice(p: Int): String {
        if (p <= 0) return say("价格要是正数。")
        listPrice = p.coerceIn(1, 999999); sfx("farm_ui_focus"); return say("$listPrice")
    }
    private fun setListQty(k: String): String {
        val have = st.count(listItem)
        listQty = (if (k == "max") have else (k.toIntOrNull() ?: 1)).coerceIn(1, have.coerceAtLeast(1))
        sfx("farm_ui_focus"); return say("$listQty")
    }
    // 数量循环：1→5→全部→1。
    private fun cycleListQty(): String {
        val have = st.count(listItem).coerceAtLeast(1)
        val next = when { listQty <= 1 -> 5.coerceAtMost(have); listQty < have -> have; else -> 1 }
        listQty = next.coerceIn(1, have); sfx("farm_ui_focus")
        return say("$listQty${listPrice.toLong() * listQty}")
    }
    // 不立刻摆架：先要确认一次，再按一次才真摆。
    private fun commitListing(): String {
        if (listItem.isEmpty()) return say("先挑一件东西。")
        if (listPrice <= 0) return say("")
        val have = st.count(listItem); if (have <= 0) return say("仓库里没有了。")
        val q = listQty.coerceIn(1, have)
        val nm = data.nameOf(listItem); val p = listPrice
        if (pendingAct != "") {
            setPendingAct("")
            pendingWhat = "$q$nm$p"
            return say("$q$nm$p${p.toLong() * q} 文。再按一次确认。")
        }
        setPendingAct("")
        social.addLast("$listItem|$p|$q")
        command = "save"
        sfx("farm_ui_confirm")
        listItem = ""; listPrice = 0; listQty = 1
        if (stack.isNotEmpty() && stack.last().sc == Sc.LIST_PICK) stack.removeLast()
        screen = Sc.MYSTALL
        sel = 0
        pageNo = 0
        sfx("farm_ui_page_in")
        return say("$q$nm 摆上货架了，一件 $p")
    }

    // ---------- 下架 ----------

    // 下架：不改本地货架，只记一个动作。
    private fun takeFromStall(idx: Int): String {
        val m = myStall.firstOrNull { it.idx == idx } ?: return say("货架上没有这一件。")
        tookSomething = true; social.addLast("$idx"); sfx("farm_ui_confirm")
        return say(data.nameOf(m.itemId))
    }

    // ---------- 买 ----------

    // 不扣钱、不进包：只把"想买这一件"交给对方回话。
    private fun buyFromStall(i: Int): String {
        if (i < 0 || i >= market.size) return say("这一件已经被别人买走了。")
        val m = market[i]
        if (st.money < m.price) return say("${m.price} 文，你的钱不够。")
        if (m.seller == st.uid) return say("这是你自己店里的东西。")
        pendingBuyItem = m.itemId
        pendingBuyPrice = m.price
        social.addLast("${m.seller}|${m.idx}|1")
        sfx("farm_ui_confirm")
        return say("${m.sellerName}${data.nameOf(m.itemId)}${m.price} 文，等回话。")
    }

    // ---------- 换 ----------

    private fun exchange(wen: Int): String {
        if (wen <= 0) return say("要换多少文？")
        val need = wen * 10
        val points = this.points
        // points<0 表示积分还没注入，这时不拦。
        if (points in 0..<need) return say("$wen$need 积分，你只有 $points")
        social.addLast("$wen"); sfx("farm_ui_confirm")
        return say("$need$wen")
    }

    fun setCustomPrice(p: Int): String {
        if (listItem.isEmpty()) return ""
        return setListPrice(p)
    }

    fun setCustomWen(wen: Int): String = exchange(wen)

    // 等一个钟头：天亮前直接等到 8 点，最晚到 23 点。
    private fun waitHour(): String {
        val hour = st.hour()
        val target = if (hour < 8) 480 else ((hour + 1) * 60).coerceAtMost(1380)
        if (st.minutes >= target) return say(st.hhmm())
        st.minutes = target
        sfx("farm_ui_count_down")
        return say("${st.hhmm()}。天亮了，可以下地了。")
    }

    // 和上次记下的数比，算出这一季的增量。
    private fun seasonReport(): String {
        val keys = listOf("harvest", "sell", "fish", "forage")
        val now = keys.map { st.stat(it).toString() }
        val mark = st.flags["seasonMark"]
        st.flags["seasonMark"] = now.joinToString(",")
        val before = if (!mark.isNullOrEmpty()) mark.split(",") else List(keys.size) { "0" }
        fun d(i: Int): Int = (now.getOrNull(i)?.toIntOrNull() ?: 0) - (before.getOrNull(i)?.toIntOrNull() ?: 0)
        if (d(0) + d(1) + d(2) + d(3) <= 0) return "刚过去的这一季没留下什么数字，新的一季从头来。"
        return "刚过去的这一季：收成 ${d(0)}${d(1)}${d(2)}${d(3)}"
    }
}
