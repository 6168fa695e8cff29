package com.torrato.ddz

import java.util.ArrayDeque
import java.util.HashMap
import java.util.HashSet
import java.util.Random

/**
 * 桃园清城的纯逻辑层（不依赖 Android）。
 * 所有交互以文字反馈；音效以事件形式交给上层。
 */
class TaoyuanGame(val data: TaoyuanData, var st: TaoyuanState, var rnd: Random) {

    enum class Sc {
        HOME, FIELD, SEED, BAG, BAG_CAT, SHOP, SHOP_LIST, COOK, MACHINE, PROC, ANIMALS, ANIMAL_BUY,
        POND, MINE, NPC, NPC_ONE, HEART, ORDERS, ACH, MUSEUM, SOCIAL, FRIEND, HELP, MARKET, MYSTALL, LIST_PICK, LIST_PRICE, EXCHANGE,
        FORAGE, GUIDE, NEIGHBOR
    }

    var screen = Sc.HOME; private set
    var sel = 0; private set
    var pageNo = 0; private set
    private var curShop = ""; private var curNpc = ""; private var curCat = ""; private var curMachine = ""
    private var plotForSeed = -1
    private var friendIdx = -1; private var friendName = ""; private var friendCrops = ArrayList<String>()
    private var nbName = ""; private var nbOnline = true; private var nbBrief = ""; private var nbIdle = 0; private var nbWatered = false; private var nbUid = 0; private var nbDay = 0
    private var heart: TaoyuanData.Heart? = null
    private var heartScene = 0
    private var heartChoiceRow = -1
    private var bagMode = 0
    private var pendingWhat = ""

    /** 清空待办动作时，连同它所指的对象一起清掉。 */
    private var pendingAct = ""
        set(v) {
            field = v
            if (v.isEmpty()) pendingWhat = ""
        }
    private var pendingHeart = ""
    private var pendingBuyPrice = 0
    val friends = ArrayList<Friend>()
    val roster = ArrayList<Friend>()
    var clockNow: () -> Long = { System.currentTimeMillis() }
    private var clockSlot = -1

    private var clockWallAt = 0L
    private var listItem = ""
    private var listQty = 1
    private var listPrice = 0
    private var pendingBuyItem = ""
    private var fishWindowMs = 1400L

    private var fishWindow = 0L
    private var tookSomething = false
    private var friendWatered = false
    var mineDepth = 1; private set
    private var mobName = ""
    private var mobHp = 0
    private var mobAtk = 0
    private var weatherRolls = 0
    private var fishTarget = ""
    private var fishing = false
    private val JUNK = listOf("trash", "driftwood", "broken_cd", "soggy_newspaper")
    /**
     * Built once on first use from data.hybrids; later changes to that list are not seen.
     */
    private val hybridResults: Set<String> by lazy { data.hybrids.mapTo(HashSet<String>(data.hybrids.size * 2)) { it.result } }
    private var biteAt = 0L

    /** 待朗读的文字队列。 */
    private val speech = ArrayDeque<String>()

    /** 可有声化的事件（key 形如 farm_ui_*），最多攒 8 个。 */
    private val sounds = ArrayDeque<String>()

    private var command = ""
    private val social = ArrayDeque<String>()

    var worldClock = false
    private val stack = ArrayDeque<Nav>()

    var marketAt = 0L

    val market = ArrayList<StallItem>()

    var maxMine: Int
        get() = st.stat("mineMax").coerceAtLeast(1)
        set(v) { if (v > st.stat("mineMax")) st.stats["mineMax"] = v }

    private class Nav(val sc: Sc, val ctx: String, val sel: Int, val page: Int)

    var points = -1

    val myStall = ArrayList<StallItem>()

    private val MUSEUM_STAGES: List<Triple<Int, Long, String>> = listOf(
        Triple(5, 1000L, ""),
        Triple(15, 3000L, "ancient_seed"),
        Triple(30, 6000L, "prismatic_shard"),
        Triple(60, 12000L, "iridium_ore"))
    private val foldFlip = HashMap<String, Boolean>()
    private val mallCats: List<Pair<String, Set<String>>> = listOf(
        "seed" to setOf("seed"),
        "animal" to setOf("animal", "animal_product"),
        "material" to setOf("material", "ore", "gem"),
        "food" to setOf("crop", "fish", "food"),
        "made" to setOf("processed"),
        "tool" to setOf("machine", "gift", "misc"))
    private val museumGroups: List<Pair<String, String>> = listOf(
        "fish" to "鱼", "crop" to "作物", "ore" to "矿石", "gem" to "宝石",
        "processed" to "加工品", "animal_product" to "畜产", "material" to "材料")

    fun weatherRolls(): Int = weatherRolls

    /**
     * The flag holds a day number as text, so the warning counts only for the current day.
     */
    private fun lateWarned() = st.flags["lateWarn"] == st.day.toString()

    /**
     * Zeroing both forces the wall-clock mapping to be rebuilt on next use.
     */
    fun recalibrateClock() { clockWallAt = 0L; clockSlot = -1 }

    private fun listRow(label: String, key: String, vararg cols: String) = Row(label, key, cols.toList())
    private fun taggedRow(label: String, key: String, tag: String, vararg cols: String) = Row(label, key, cols.toList(), tag)
    private fun mutedRow(label: String, key: String, vararg cols: String) = Row(label, key, cols.toList(), "", 3)
    private fun sectionRow(label: String, vararg cols: String) = Row(label, "noop", cols.toList(), "", 4)
    private fun detailRow(label: String, key: String, vararg cols: String) = Row(label, key, cols.toList(), "", 2)

    /**
     * Empty text is returned but never queued.
     */
    private fun say(s: String): String { if (s.isNotEmpty()) speech.addLast(s); return s }
    /**
     * Events beyond 8 unread sounds are dropped silently.
     */
    private fun sfx(name: String) { if (sounds.size < 8) sounds.addLast(name) }
    fun takeSpeech(): String = if (speech.isEmpty()) "" else speech.removeFirst()

    /** 从外部推入一句朗读，队列最多 24 条。 */
    fun pushSpeech(s: String) { if (speech.size < 24) speech.addLast(s) }
    fun takeSound(): String = if (sounds.isEmpty()) "" else sounds.removeFirst()
    fun takeCommand(): String { val c = command; command = ""; return c }
    fun takeSocial(): String = if (social.isEmpty()) "" else social.removeFirst()

    fun title(): String {
        var t = when (screen) {
            Sc.HOME -> st.yard
            Sc.FIELD -> "农场"
            Sc.SEED -> "选种子"
            Sc.BAG -> "仓库"
            Sc.BAG_CAT -> "仓库 · " + catCn(curCat)
            Sc.SHOP -> "系统商城"
            Sc.SHOP_LIST -> mallCatName(curShop)
            Sc.COOK -> "厨房"
            Sc.MACHINE -> "加工坊"
            Sc.PROC -> "加工 · " + (data.machines.firstOrNull { it.id == curMachine }?.name ?: "")
            Sc.ANIMALS -> "牧场"
            Sc.ANIMAL_BUY -> "买动物"
            Sc.POND -> "池塘"
            Sc.FORAGE -> "山林"
            Sc.MINE -> "矿洞 · 第 $mineDepth 层"
            Sc.NPC, Sc.SOCIAL -> "村民"
            Sc.NPC_ONE -> "村民 · " + (data.npcById[curNpc]?.name ?: "?")
            Sc.HEART -> "心事 · " + (heart?.title ?: "")
            Sc.ORDERS -> "今日订单"
            Sc.ACH -> "成就"
            Sc.MUSEUM -> "博物馆"
            Sc.GUIDE -> "图鉴"
            Sc.NEIGHBOR -> nbName + "的家"
            Sc.FRIEND -> friendName + "的农场"
            Sc.HELP -> "桃园清城 · 说明"
            Sc.MARKET -> "集市"
            Sc.MYSTALL -> "我的店"
            Sc.LIST_PICK -> "上架 · 挑一件"
            Sc.LIST_PRICE -> "上架 · 定价"
            Sc.EXCHANGE -> "积分兑换"
        }
        // 每页 9 行，超过一页时报页码
        val list = rows()
        if (list.size > 9) {
            // Ceiling division over 9-row pages. For example, 10 rows give 2 pages and 18 rows
            // give 2.
            val pages = (list.size + 8) / 9
            t = "$t · 第 ${pageNo + 1}/$pages 页"
        }
        return t + "｜" + clockSuffix()
    }

    private fun clockSuffix(): String {
        if (screen == Sc.HOME) {
            return "第 ${st.day} 天 ${st.weekCn()} ${st.hhmm()} ${st.weatherCn()}"
        }
        return "${st.hhmm()} ${st.weatherCn()}"
    }

    fun rowCount(): Int = rows().size

    fun rowLabel(i: Int): String {
        val list = rows()
        return if (i >= 0 && i < list.size) list[i].label else ""
    }

    fun index(): Int = sel

    fun focusText(): String {
        val list = rows()
        if (list.isEmpty()) return "这里没有可操作的东西。"
        // Same clamp as cur(). Reading the focus can therefore move sel.
        if (sel < 0 || sel >= list.size) sel = if (sel > 0) list.lastIndex else 0
        return list[sel].label
    }

    private fun cur(): Row? {
        val list = rows()
        if (list.isEmpty()) return null
        // The row list can shrink after an action. A selection past the end snaps to the last row,
        // and a negative one snaps to 0.
        if (sel < 0 || sel >= list.size) sel = if (sel > 0) list.lastIndex else 0
        return list[sel]
    }

    fun keyNow(): String = cur()?.key ?: ""

    /** 进入新界面，把当前位置压栈以便返回。 */
    private fun go(sc: Sc, ctx: String = "") {
        // Push before switching screens: ctxOf() reads the context of the screen being left, so
        // pushing after `screen = sc` would save the wrong one.
        stack.addLast(Nav(screen, ctxOf(), sel, pageNo))
        screen = sc
        // Clearing pendingAct also clears pendingWhat through its setter.
        pendingAct = ""
        when (sc) {
            Sc.BAG_CAT -> curCat = ctx
            Sc.SHOP_LIST -> curShop = ctx
            Sc.PROC -> curMachine = ctx
            Sc.NPC_ONE -> curNpc = ctx
            else -> {}
        }
        sel = 0
        pageNo = 0
        sfx("farm_ui_page_in")
    }

    private fun ctxOf(): String = when (screen) {
        Sc.BAG_CAT -> curCat
        Sc.SHOP_LIST -> curShop
        Sc.PROC -> curMachine
        Sc.NPC_ONE -> curNpc
        else -> ""
    }

    fun back(): String {
        pendingAct = ""
        // While a heart scene is open, back advances the scene rather than leaving the screen.
        if (heart != null) return heartNext()
        if (bagMode != 0) {
            bagMode = 0
            return say("算了，不送了。")
        }
        if (stack.isEmpty()) {
            if (screen == Sc.HOME) {
                // Only an empty stack on HOME asks to exit. The request is left for the caller to
                // read once through takeCommand().
                command = "askexit"
                return ""
            }
            // With nothing to return to, this goes home via go(). That pushes the current screen,
            // so the next back() from HOME returns there instead of asking to exit.
            go(Sc.HOME)
            return sayBack()
        }
        val nav = stack.removeLast()
        screen = nav.sc
        // Restore the per-screen context saved by go(), so the list reopens on the same shop,
        // category, machine or villager.
        when (nav.sc) {
            Sc.BAG_CAT -> curCat = nav.ctx
            Sc.SHOP_LIST -> curShop = nav.ctx
            Sc.PROC -> curMachine = nav.ctx
            Sc.NPC_ONE -> curNpc = nav.ctx
            else -> {}
        }
        sel = nav.sel
        pageNo = nav.page
        sfx("farm_ui_page_out")
        return sayBack()
    }

    private fun sayBack(): String = say(title() + "。" + focusText())

    fun step(delta: Int): String {
        val n = rows().size
        if (n == 0) return say("这里没有可操作的东西。")
        val old = sel
        // A large delta stops at the first or last row instead of wrapping.
        val next = (old + delta).coerceIn(0, n - 1)
        if (next == old) {
            sfx("farm_ui_scroll_end")
            return say(if (delta > 0) "已经是最后一项。" else "已经是第一项。")
        }
        sel = next
        // Keep the page in step with the selection. For example, sel 9 is the first row of page 2
        // (pageNo 1).
        pageNo = next / 9
        pendingAct = ""
        sfx("farm_ui_focus")
        return focusText()
    }
}
