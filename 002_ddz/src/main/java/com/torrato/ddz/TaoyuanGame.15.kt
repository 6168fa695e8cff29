package com.torrato.ddz

// This excerpt is the last section of the TaoyuanGame class. It covers turning server
// replies into on-screen text, the status dump and the start-of-day text, and it holds
// the small helper types the class uses. The members below are declared elsewhere in
// the class and are used here:
//   val maxMine: Int
//   fun say(s: String): String
//   fun cur(): Row?
//   fun noteDeal(id: String, price: Int)
//   fun needYardName(): Boolean
//   fun fieldTodo(): String
//   fun rows(): List<Row>
class TaoyuanGame {

    private lateinit var data: TaoyuanData
    private lateinit var state: TaoyuanState

    private lateinit var screen: Sc
    private lateinit var command: String
    private var selection: Int = 0

    // 集市数据
    class StallItem(var seller: Int, var sellerName: String, var itemId: String, var price: Int, var qty: Int, var idx: Int)
    private val market = ArrayList<StallItem>()   // 市场上在卖的
    private val myStall = ArrayList<StallItem>()  // 我自己摊位上的
    private var points: Int = -1                  // 积分，-1 表示没查到

    // 好友/串门
    class Friend(
        var uid: Int = 0, var name: String = "", var day: Int = 0,
        var wealth: Long = 0, var watered: Boolean = false, var hasCrop: Boolean = false,
        var snap: String = "", var online: Boolean = true, var idle: Int = 0
    )
    private val friends = ArrayList<Friend>()
    private val roster = ArrayList<Friend>()

    // 待买的东西和价钱，服务器回"买好了"时记下这笔买卖
    private var pendingBuyItem: String = ""
    private var pendingBuyPrice: Int = 0
    // 串门那户展示用的名字
    private var nbName: String = ""
    // 串门看到的那行大白话
    private var nbBrief: String = ""

    class Row(
        val label: String,
        val key: String,
        val cols: List<String> = emptyList(),
        val tag: String = "",
        val kind: Int = 0,
        val fold: Boolean = false
    )

    // 导航记录：屏、上下文、选中行、页码
    private class Nav(val sc: Sc, val ctx: String, val sel: Int, val page: Int)

    enum class Sc {
        HOME,
        FIELD,
        SEED,
        BAG,
        BAG_CAT,
        SHOP,
        SHOP_LIST,
        COOK,
        MACHINE,
        PROC,
        ANIMALS,
        ANIMAL_BUY,
        POND,
        MINE,
        NPC,
        NPC_ONE,
        HEART,
        ORDERS,
        ACH,
        MUSEUM,
        SOCIAL,
        FRIEND,
        HELP,
        MARKET,
        MYSTALL,
        LIST_PICK,
        LIST_PRICE,
        EXCHANGE,
        FORAGE,
        GUIDE,
        NEIGHBOR
    }

    // 把服务器那边一条社交回执翻成大白话
    fun socialResult(tsv: String): String {
        if (tsv.isBlank()) return ""
        // Split always returns at least one element, so p[0] is safe once blank input has returned
        // early.
        val p = tsv.split('|')
        return when (p[0]) {
            "ok" -> ""
            "error" -> say(p.getOrElse(1) { "服务器那边没成功。" })
            "mkt" -> mktResult(p)
            "peek" -> {
                // A blank brief is replaced with the default line, and that replaced text is what
                // nbBrief keeps.
                val brief = p.getOrElse(1) { "" }.trim()
                val b = if (brief.isEmpty()) "看不出有什么要忙的" else brief
                nbBrief = b
                say("${nbName}家：${b}")
            }
            "gift" -> say(p.getOrElse(2) { "礼物已经送到。" })
            "water" -> say(p.getOrElse(2) { "帮他浇水成功。" })
            "pay" -> payResult(p)
            else -> say(tsv)
        }
    }

    private fun mktResult(p: List<String>): String {
        // Missing fields default to empty, so a bare "mkt|buy" still records the pending deal.
        val op = p.getOrElse(1) { "" }; val extra = p.getOrElse(2) { "" }
        val toast = when (op) {
            "list" -> "集市上 ${market.size} 件在卖，你的店 ${myStall.size} 件。"
            "buy" -> {
                // 有待买的就记下这笔买卖
                if (pendingBuyItem.isNotEmpty()) { noteDeal(pendingBuyItem, pendingBuyPrice); pendingBuyItem = ""; pendingBuyPrice = 0 }
                "买好了，东西已经放进仓库。"
            }
            "put" -> "已经摆上货架了。"
            "take" -> "已经下架，东西回到仓库。"
            else -> ""
        }
        // put/take/buy 都改了集市，要重新同步
        if (op == "buy" || op == "put" || op == "take") command = "resync"
        // Any server text in field 2 replaces the toast and drops the pending purchase, so it is
        // never recorded later as a finished deal.
        if (extra.isNotEmpty()) { pendingBuyItem = ""; pendingBuyPrice = 0; return say(extra) }
        return if (toast.isEmpty()) "" else say(toast)
    }

    private fun payResult(p: List<String>): String {
        return when (p.getOrElse(1) { "" }) {
            "q" -> {
                // A missing or non-numeric count also becomes -1, the same value that marks the
                // points as unknown.
                val n = p.getOrElse(2) { "-1" }.toIntOrNull() ?: -1
                points = n
                if (n >= 0) say("你有 ${n} 积分。") else say("积分没查到，可能是没登录或没联网。")
            }
            "exc" -> {
                val ok = p.getOrElse(2) { "" } == "ok"
                val msg = p.getOrElse(3) { "" }
                // Only a successful exchange asks for a resync; a failed one only shows its
                // message.
                if (ok) { command = "resync"; say(if (msg.isEmpty()) "换好了，钱已经进你的钱袋。" else msg) }
                else say(if (msg.isEmpty()) "这次没换成。" else msg)
            }
            else -> ""
        }
    }

    // 调试用：整个状态导成一行
    fun dump(): String {
        val r = rows()
        // The row field shows "-" with no rows, otherwise selection over count, for example "2/5".
        return "院子=${state.yard} 日期=${state.dateText()} 天气=${state.weatherCn()} 钱=${state.money} 体力=${state.stamina}/${state.maxStamina} 屏=${screen} 行=${if (r.isEmpty()) "-" else "$selection/${r.size}"} 项=${cur()?.label ?: "-"} 田地=${state.plots.count { it.unlocked }} 熟=${state.plots.count { TaoyuanRules.ready(it, data.cropById[it.cropId]) }} 仓库种数=${state.inv.size} 好友=${friends.size} 村里=${roster.size} 矿=${maxMine}"
    }

    fun startText(): String {
        val start = fieldTodo()
        val head = "${state.yard}，${state.dateText()}，${state.weekCn()}，${state.hhmm()}，${state.weatherCn()}。你有 ${state.money} 文，体力 ${state.stamina}。"
        // While the yard still needs a name, the naming prompt replaces the field to-do text and
        // the command becomes "askyard".
        return if (needYardName()) { command = "askyard"; head + "先给你的院子取个名字吧，默认叫桃园清城。" }
        else head + start
    }

}
