package com.torrato.ddz

import java.util.ArrayDeque

class TaoyuanGame {
    private val data = TaoyuanData()
    private var st = TaoyuanState()

    private var screen = Sc.HOME

    private var friendIdx = -1      // 正在串门的好友下标，-1 = 在自己农场
    private var friendCrops: ArrayList<String> = arrayListOf()   // 好友地里每块地的名儿

    // ---- 集市·摆摊 + 积分 ----
    enum class Sc { HOME, FIELD, SEED, BAG, BAG_CAT, SHOP, SHOP_LIST, COOK, MACHINE, PROC, ANIMALS, ANIMAL_BUY, POND, MINE, NPC, NPC_ONE, HEART, ORDERS, ACH, MUSEUM, SOCIAL, FRIEND, HELP, MARKET, MYSTALL, LIST_PICK, LIST_PRICE, EXCHANGE, FORAGE, GUIDE, NEIGHBOR }
    private val market = ArrayList<StallItem>()
    private val myStall = ArrayList<StallItem>()
    /**
     * Exchange rows turn into a "query" prompt while this is negative.
     */
    private var points = -1          // -1 = 还没查过
    private var listItem = ""        // 上架流程里选中的物品id
    private var listQty = 1
    /**
     * mkok stays a noop until this is above zero.
     */
    private var listPrice = 0        // 0 = 还没定价
    private val social = ArrayDeque<String>()   // 待发出的集市/积分请求，如 mkt|list、pay|q

    /** 离开好友农场，回到自己这边 */
    fun leaveFriend(): String {
        // Friend state is reset even when not on the friend screen.
        friendIdx = -1; friendCrops.clear()
        if (screen == Sc.FRIEND) { back(); return sayBack() }
        return "没在好友农场里。"
    }

    /** 集市上这件东西的所有摊位，按价格从低到高 */
    private fun offersOf(id: String): List<StallItem> = market.filter { it.itemId == id }.sortedBy { it.price }
    /** 这件的行情：最低、最高、均价（没人摆 → null） */
    private fun quoteOf(id: String): Triple<Int, Int, Int>? {
        val ms = offersOf(id); if (ms.isEmpty()) return null
        // Price times qty is summed as Long so large stalls don't overflow Int. Qty is floored at
        // 1 so all-zero stock can't divide by zero. The mean is weighted by quantity: 3 at 10 plus
        // 1 at 20 gives 50/4 = 12.
        val sum = ms.sumOf { it.price.toLong() * it.qty }; val n = ms.sumOf { it.qty }.coerceAtLeast(1)
        // offersOf is sorted by price ascending, so first is the lowest and last is the highest.
        return Triple(ms.first().price, ms.last().price, (sum / n).toInt())
    }
    /** 上回在集市买这个花了多少 */
    private fun lastDeal(id: String): Int = st.flags["deal.$id"]?.toIntOrNull() ?: 0
    private fun noteDeal(id: String, price: Int) {
        // Empty ids and non-positive prices are ignored. dealN counts purchases while deal keeps
        // only the latest price.
        if (id.isEmpty() || price <= 0) return
        st.flags["deal.$id"] = price.toString()
        st.flags["dealN.$id"] = ((st.flags["dealN.$id"]?.toIntOrNull() ?: 0) + 1).toString()
    }
    /** 这个价在全场同款里算什么价位 */
    private fun priceTag(id: String, price: Int): String {
        val q = quoteOf(id) ?: return ""
        // When lowest equals highest every stall asks the same price, so no ranking is shown.
        return if (q.first == q.second) "（全场都是 ${q.first} 文）"
        else when {
            price <= q.first -> "（全场最低）"
            price >= q.second -> "（全场最贵，别家最低 ${q.first} 文）"
            else -> "（比最低贵 ${price - q.first} 文，均价 ${q.third} 文）"
        }
    }

    private fun marketRows(): List<Row> {
        val r = mutableListOf<Row>()
        val mine = myStall.sumOf { it.price.toLong() * it.qty }
        r += lrt("我的店：${myStall.size} 件在卖，标价共 ${mine} 文" + if (myStall.isEmpty()) "（想开店，先上架一件东西）" else "", "open:mystall", if (myStall.isEmpty()) "空着" else "${myStall.size} 件", "我的店", if (myStall.isEmpty()) "还没摆货" else "共 $mine 文")
        // 集市上一件一行，标出它在同款里贵还是便宜
        if (market.isEmpty()) r += Row("集市上还没人摆摊。你可以先上架一件。", "noop")
        else market.withIndex()
            .sortedWith(compareBy({ it.value.itemId }, { it.value.price }))
            .forEach { (i, st) ->
                val q = quoteOf(st.itemId)
                val tag = if (q == null) "" else when {
                    st.price <= q.first -> "最低"
                    st.price >= q.second -> "最贵"
                    else -> "贵 ${st.price - q.first} 文"
                }
                // i is the index into market taken before sorting, so mkbuy points at the real
                // stall, not the displayed row.
                r += lrt("${data.nameOf(st.itemId)}，${st.price} 文，${st.sellerName}卖的，还剩 ${st.qty} 件${priceTag(st.itemId, st.price)}", "mkbuy:$i", tag,
                    data.nameOf(st.itemId), "剩 ${st.qty}", "${st.price} 文")
            }
        // 刷新、玩法说明收进「更多」
        r += fold("market_more", "更多", listOf(
            lr("刷新集市（看看有没有新货）", "mkrefresh", "刷新", "问一次"),
            lr("集市怎么用：自己定价、自己上架；卖出去了钱直接进你的口袋。", "noop", "玩法", "看说明"),
        ))
        return r
    }

    private fun myStallRows(): List<Row> {
        val r = mutableListOf<Row>()
        r += lrm("上架一件东西（从仓库里挑）", "mklnew", "上架一件", "从仓库挑")
        if (myStall.isEmpty()) r += Row("你的店还空着，一件都没摆。", "noop")
        else myStall.forEach { st ->
            // 跟别家同款的最低价比一比
            val rival = offersOf(st.itemId).filter { it.idx != st.idx }.minOfOrNull { it.price }
            val tag = when {
                rival == null -> "没同款"
                st.price <= rival -> "同款最低"
                else -> "贵 ${st.price - rival} 文"
            }
            val rivalTip = when {
                rival == null -> "（集市上没有同款）"
                st.price <= rival -> "（同款最低，$rival 文起）"
                else -> "（别家 $rival 文，比人家贵 ${st.price - rival} 文）"
            }
            r += lrt("${data.nameOf(st.itemId)}，${st.price} 文一件，剩 ${st.qty} 件$rivalTip（按这里下架）", "mktake:${st.idx}",
                tag, data.nameOf(st.itemId), "剩 ${st.qty}", "${st.price} 文")
        }
        r += fold("stall_more", "更多", listOf(Row("别人买走之后，钱会直接加到你的钱袋里，下次进园能看到。", "noop")))
        return r
    }

    private fun listPickRows(): List<Row> {
        val r = mutableListOf<Row>()
        st.inv.filter { it.value > 0 }.mapNotNull { (iid, n) ->
            val def = data.itemOf(iid) ?: return@mapNotNull null
            // Items unknown to data or with a zero or negative sell price can't be listed.
            val sp = TaoyuanRules.sellPrice(def, st.day).takeIf { it > 0 } ?: return@mapNotNull null
            Triple(def, n, sp)
        }.sortedByDescending { it.third }.forEach { (def, n, sp) ->
            r += lrt("${def.name} ×$n，系统卖价 $sp 文", "mkpick:${def.id}", "共 ${sp.toLong() * n} 文", def.name, "×$n")
        }
        // Rows are added only by the loop above, so empty means nothing is sellable.
        if (r.isEmpty()) r += Row("仓库里没有能卖的东西。", "noop")
        return r
    }

    private fun listPriceRows(): List<Row> {
        val def = data.itemOf(listItem) ?: return listOf(Row("这件东西找不到了。按返回回我的店。", "noop"))
        val sys = TaoyuanRules.sellPrice(def, st.day)
        val have = st.count(listItem)
        val q = quoteOf(listItem)   // 同款当前行情：(最低, 最高, 均价)
        val last = lastDeal(listItem)

        val rows = mutableListOf<Row>()
        // ---- 先讲清行情：系统卖价、你定的价、上回买的价、集市同款行情
        rows += lrd(
            "${def.name}：单价比系统卖价 $sys 文" +
                (if (listPrice in 1..999_999) "，你定的是 $listPrice 文" else "") +
                (if (last > 0) "。你上次买它花了 $last 文" else ""),
            "noop", def.name, "仓库 $have 件", if (q != null) "行情 ${q.first} 到 ${q.second} 文，均价 ${q.third} 文" else "集市上没有同款")
        // ---- 再给几个价：均价、系统价、两倍价，或者自己输 ----
        if (q != null) rows += lrt("照着均价标：${q.third} 文一件（集市上 ${offersOf(listItem).size} 个摊子）", "mkprice:${q.third}", "最容易卖", "均价", "${q.third} 文")
        rows += lr("按系统价卖：$sys 文一件", "mkprice:$sys", "系统价", "$sys 文")
        // Twice the system sell price, e.g. 15 gives 30.
        val dbl = sys * 2; rows += lr("按两倍价卖：$dbl 文一件", "mkprice:$dbl", "两倍", "$dbl 文")
        rows += lrt("自己输一个价（几文一件）", "mkcustom", "不常用", "自定义价", "自己输")

        // ---- 再定量：一共摆几件。还没定价时这一行是 noop。
        rows += lrm(
            if (listPrice <= 0) "先定个价，再上架"
            else "就这个价上架 $listQty 件，一共 ${listPrice * listQty} 文（长按改数量）",
            if (listPrice > 0) "mkok" else "noop", "上架 $listQty 件", "$listPrice 文", "共 ${listPrice * listQty} 文")
        return rows
    }

    /** 积分兑换屏的行 */
    private fun exchangeRows(): List<Row> {
        val r = mutableListOf<Row>()
        // ---- 先讲清：我有多少积分、怎么个换法；还没查到时点这一行去查
        r += lrt(
            "我的积分：" + (if (points < 0) "还没查到，按这里查一下" else "$points 分") +
                "。兑换比例：10 积分换 1 文，积分是乐享互娱全平台共用的那份。",
            "pq", if (points < 0) "点一下查" else "$points 分", "积分", if (points < 0) "还没查到" else "$points 分")
        // 三个常用档：10、50、100 文
        listOf(10, 50, 100).forEach { c ->
            val need = c * 10; val ok = points >= need
            // While points is unknown (below zero) no shortfall is shown. The rate is 10 points
            // per coin, so 50 coins needs 500.
            r += lrt("换 $c 文（要 $need 积分）" + if (ok || points < 0) "" else "，积分不够", "pexc:$c",
                if (points < 0) "" else if (ok) "剩 ${points - need} 分" else "差 ${need - points} 分", "换 $c 文", "要 $need 分")
        }
        // 自己定换多少
        r += lrt("自己定换多少文", "pcustom", "不常用", "自定", "输入")
        // 说明收进「更多」
        r += fold("ex_more", "更多", listOf(
            Row("说明：换来的钱进你的钱袋，积分当场扣掉，不能反悔。", "noop"),
        ))
        return r
    }

    /**
     * Requests go to the tail of social, behind any still pending.
     */
    fun reqMarket() { social.addLast("mkt|list") }
    fun reqPoints() { social.addLast("pay|q") }
}
