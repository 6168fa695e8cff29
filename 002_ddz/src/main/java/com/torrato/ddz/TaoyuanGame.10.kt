package com.torrato.ddz

import java.util.HashMap
import java.util.Random

class TaoyuanGame {

    private val data = TaoyuanData()
    private var st = TaoyuanState()
    private var rnd: Random = Random()

    private var screen = Sc.HOME
    private var pendingWhat: String? = null   // 等二次确认的动作
    private var pendingAct: String? = null
    private var pageNo = 0
    private var worldClock = false

    private var command: String? = null

    enum class Sc {
        HOME, FIELD, SEED, BAG, BAG_CAT, SHOP, SHOP_LIST, COOK, MACHINE, PROC,
        ANIMALS, ANIMAL_BUY, POND, MINE, NPC, NPC_ONE, HEART, ORDERS, ACH, MUSEUM, SOCIAL, FRIEND, HELP,
        MARKET, MYSTALL, LIST_PICK, LIST_PRICE, EXCHANGE, FORAGE, GUIDE, NEIGHBOR
    }

    // ===== 规则 =====
    private fun sleepNow(): String {
        if (worldClock) {
            // 现实时钟：一天只能睡一次，用日期标记挡住连按跳天
            if (st.flags["sleptDay"] == st.day.toString()) {
                sfx("farm_ui_disabled")
                return say("今天已经睡过了。${st.dateText()}，现在 ${st.hhmm()}，等天走吧。")
            }
            st.stamina = st.maxStamina
            st.flags["sleptDay"] = st.day.toString()
            sfx("farm_ui_toggle_on")
            command = "save"
            return say("睡了一觉，体力满了。天是天在走的，现在是${st.dateText()}。")
        }
        val ripe = st.plots.count { TaoyuanRules.ready(it, data.cropById[it.cropId]) }
        val canDeliver = st.orders.count { !it.done && st.count(it.itemId) >= it.need }
        val warn = buildList {
            if (ripe > 0) add("${ripe} 块地熟了还没收")
            if (canDeliver > 0) add("${canDeliver} 张订单能交")
        }
        // The first press with warnings only arms the "sleep" confirmation and returns; the next
        // press finds pendingAct already "sleep" and goes on to advance the day.
        if (warn.isNotEmpty() && pendingAct != "sleep") {
            setPendingAct("sleep"); pendingWhat = "睡到明天：" + warn.joinToString("、")
            return say("还有" + warn.joinToString("、") + "。睡了就过了今天。再按一次确认。")
        }
        // Clearing the pending action here means any later press will need confirming again.
        setPendingAct("")
        val before = st.season()
        val msgs = TaoyuanRules.advanceDay(st, data, rnd)
        // Recorded after advanceDay, so it holds the day just reached, not the one slept through.
        st.flags["sleptDay"] = st.day.toString()
        recalibrateClock()
        // The season is sampled before advancing, so the report is only added on the day the
        // season actually changes.
        val seasonChange = if (st.season() != before) seasonReport() else ""
        sfx("farm_ui_toggle_on"); (msgs + if (seasonChange.isEmpty()) emptyList() else listOf(seasonChange)).forEach { pushSpeech(it) }
        command = "save"
        return say("${st.dateText()}，${st.weatherCn()}。体力 ${st.stamina}/${st.maxStamina}。" + fieldTodo())
    }

    // 地里一句话：今天该去哪
    private fun fieldTodo(): String {
        val ripe = st.plots.count { TaoyuanRules.ready(it, data.cropById[it.cropId]) }
        val thirsty = st.plots.count { it.unlocked && it.cropId.isNotEmpty() && !it.watered }
        // A readyDay of 0 or less means nothing is pending; otherwise the product is ready once
        // the day reaches readyDay (readyDay 5 counts from day 5 on).
        val juicers = st.animals.count { it.readyDay in 1..st.day }
        val mills = st.jobs.size
        val emptyTilled = st.plots.count { it.unlocked && it.cropId.isEmpty() && it.tilled }
        // This counts packets, not kinds: 3 turnip plus 2 bean seeds give 5. Items missing from
        // data count as 0.
        val seedCount = st.inv.entries.sumOf { if (data.itemOf(it.key)?.cat == "seed") it.value else 0 }
        val canDeliver = st.orders.count { !it.done && st.count(it.itemId) >= it.need }
        val warn = buildList {
            if (ripe > 0) add("${ripe} 块地熟了")
            if (canDeliver > 0) add("${canDeliver} 张订单能交")
            if (juicers > 0) add("${juicers} 只动物有产物")
            if (mills > 0) add("${mills} 台机器在加工")
        }
        val suggest = buildList {
            if (thirsty > 0) add("${thirsty} 块地要浇水")
            if (emptyTilled > 0 && seedCount > 0) add("${emptyTilled} 块空地可以种（种子 ${seedCount} 包）")
        }
        if (warn.isEmpty() && suggest.isEmpty()) return "今天没有急事，可以去钓鱼、挖矿、逛集市。"
        val parts = (warn + suggest).joinToString("，")
        return "$parts。"
    }

    // 第一行一句话：今天该去哪
    private fun todoRow(): Row {
        val ripe = st.plots.count { TaoyuanRules.ready(it, data.cropById[it.cropId]) }
        if (ripe > 0) return lrt("该去收菜了：${ripe} 块地熟了，放着会烂在地里", "open:field#todo", "最急", "收菜", "$ripe 块")
        val canDeliver = st.orders.count { !it.done && st.count(it.itemId) >= it.need }
        if (canDeliver > 0) return lrt("该交订单了：${canDeliver} 张能交，今天的单过了今天就没了", "open:orders#todo", "最急", "交订单", "$canDeliver 张")
        val juicers = st.animals.count { it.readyDay in 1..st.day }
        if (juicers > 0) return lrt("该去牧场了：${juicers} 只动物有产物", "open:animals#todo", "待办", "牧场", "$juicers 只")
        val mills = st.jobs.size
        if (mills > 0) return lrt("该去加工坊了：${mills} 台机器做好了", "open:machine#todo", "待办", "加工坊", "$mills 台")
        val thirsty = st.plots.count { it.unlocked && it.cropId.isNotEmpty() && !it.watered }
        if (thirsty > 0) return lrt("该浇水了：${thirsty} 块地今天还没浇", "open:field#todo", "待办", "浇水", "$thirsty 块")
        val emptyTilled = st.plots.count { it.unlocked && it.cropId.isEmpty() && it.tilled }
        val seedCount = st.inv.entries.sumOf { if (data.itemOf(it.key)?.cat == "seed") it.value else 0 }
        if (emptyTilled > 0 && seedCount > 0) return lrt("该播种了：${emptyTilled} 块空地耕好了，仓库里有 ${seedCount} 包种子", "open:field#todo", "待办", "播种", "$emptyTilled 块")
        return lrt("今天没什么急事，可以去钓鱼、挖矿或者逛集市", "open:pond#todo", "随便逛逛", "去池塘", "钓鱼")
    }

    // ===== 清单 =====
    fun rows(): List<Row> {
        val r = when (screen) {
            Sc.HOME -> homeRows(); Sc.FIELD -> fieldRows(); Sc.SEED -> seedRows()
            Sc.BAG -> bagRows(); Sc.BAG_CAT -> bagCatRows(); Sc.SHOP -> shopRows()
            Sc.SHOP_LIST -> shopListRows(); Sc.COOK -> cookRows(); Sc.MACHINE -> machineRows()
            Sc.PROC -> procRows(); Sc.ANIMALS -> animalRows(); Sc.ANIMAL_BUY -> animalBuyRows()
            Sc.POND -> pondRows(); Sc.FORAGE -> forageRows(); Sc.MINE -> mineRows(); Sc.NPC -> npcRows()
            Sc.NPC_ONE -> npcOneRows(); Sc.HEART -> heartRows(); Sc.ORDERS -> orderRows()
            Sc.ACH -> achRows(); Sc.GUIDE -> guideRows(); Sc.MUSEUM -> museumRows(); Sc.NEIGHBOR -> neighborRows()
            Sc.SOCIAL -> socialRows(); Sc.FRIEND -> friendRows(); Sc.HELP -> helpRows()
            Sc.MARKET -> marketRows(); Sc.MYSTALL -> myStallRows()
            Sc.LIST_PICK -> listPickRows(); Sc.LIST_PRICE -> listPriceRows()
            Sc.EXCHANGE -> exchangeRows()
        }
        // Focus is clamped before the rows are published, so it never points past a shorter list.
        clampFocus(r)
        TaoyuanRows.layout = layoutOf(screen)
        // Each page holds 9 rows, so page 2 starts at row 18.
        TaoyuanRows.first = pageNo * 9
        TaoyuanRows.rows = r
        return r
    }

    // 各页的排版方式：1、2，其余为 0
    private fun layoutOf(sc: Sc): Int = when (sc) {
        Sc.HOME, Sc.SEED, Sc.BAG, Sc.BAG_CAT, Sc.SHOP, Sc.SHOP_LIST, Sc.COOK,
        Sc.MACHINE, Sc.PROC, Sc.ANIMAL_BUY, Sc.ORDERS, Sc.ACH, Sc.MUSEUM, Sc.GUIDE,
        Sc.NEIGHBOR, Sc.SOCIAL, Sc.MARKET, Sc.MYSTALL,
        Sc.LIST_PICK, Sc.LIST_PRICE, Sc.EXCHANGE -> 1
        Sc.FIELD, Sc.ANIMALS, Sc.FRIEND -> 2
        else -> 0
    }

    // 折叠开关：按 id 记每个折叠组的开合，没记过的按 openDefault。
    private val foldFlip = HashMap<String, Boolean>()
    private fun fold(id: String, title: String, items: List<Row>, openDefault: Boolean = false): List<Row> {
        // An empty group yields no header at all, not an empty fold.
        if (items.isEmpty()) return emptyList()
        val open = foldFlip[id] ?: openDefault
        val head = Row("$title，${items.size} 项，${if (open) "已展开" else "已收起"}。按这里${if (open) "收起" else "展开"}。",
            "grp:$id", listOf(title), "${items.size} 项", 1, !open)
        // A collapsed group contributes only its header row.
        return if (open) listOf(head) + items else listOf(head)
    }

}
