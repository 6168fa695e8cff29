/*
 * Runs a text-and-voice farming game on top of TaoyuanState, with no Android dependencies. Each
 * screen in Sc builds a fresh list of Row objects. Navigation calls (step, page, tap, back) move a
 * selection over that list. act and actAlt hand the focused row's colon-separated key to a
 * handler, which changes the state and returns spoken text. Results reach the host through four
 * queues that the host drains regularly: speech, sounds, outbound social requests, and a one-shot
 * command string. Game time moves forward in two ways: each action adds its own minutes, and tick
 * converts real time into minutes. Server replies come back through socialResult, marketLoad,
 * loadSocial and pointsLoad.
 */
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

    /**
     * Every value needs a branch in title() and rows(), whose when expressions have no else.
     * layoutOf has an else branch, so a new screen silently gets layout 0 unless it is listed
     * there.
     */
    enum class Sc {
        HOME, FIELD, SEED, BAG, BAG_CAT, SHOP, SHOP_LIST, COOK, MACHINE, PROC, ANIMALS, ANIMAL_BUY,
        POND, MINE, NPC, NPC_ONE, HEART, ORDERS, ACH, MUSEUM, SOCIAL, FRIEND, HELP, MARKET, MYSTALL, LIST_PICK, LIST_PRICE, EXCHANGE,
        FORAGE, GUIDE, NEIGHBOR
    }

    /**
     * screen, sel and pageNo move together. sel indexes into rows(), and every path that sets sel
     * also sets pageNo to sel / 9.
     */
    var screen = Sc.HOME; private set
    var sel = 0; private set
    var pageNo = 0; private set
    /**
     * Per-screen context strings. go() and back() save and restore them through Nav, but only for
     * BAG_CAT, SHOP_LIST, PROC and NPC_ONE.
     */
    private var curShop = ""; private var curNpc = ""; private var curCat = ""; private var curMachine = ""
    /**
     * The plot index chosen in plotAct just before the SEED screen opens. plantSeed reads it back,
     * and -1 means no plot has been chosen.
     */
    private var plotForSeed = -1
    /**
     * The friend visit state that openFriendRow fills in. friendCrops holds the crop names taken
     * from the friend's snapshot string.
     */
    private var friendIdx = -1; private var friendName = ""; private var friendCrops = ArrayList<String>()
    /**
     * The neighbour card state that openNeighbor fills in. nbBrief stays empty until a "peek"
     * reply arrives through socialResult.
     */
    private var nbName = ""; private var nbOnline = true; private var nbBrief = ""; private var nbIdle = 0; private var nbWatered = false; private var nbUid = 0; private var nbDay = 0
    /**
     * A non-null value means a heart scene is playing. back() then advances the scene instead of
     * leaving the screen.
     */
    private var heart: TaoyuanData.Heart? = null
    private var heartScene = 0
    private var heartChoiceRow = -1
    /**
     * Redirects the next itemUse. Values 1, 2 and 3 turn a bag pick into a gift to a villager, a
     * donation, or a gift to a neighbour. itemUse and back() both reset it to 0.
     */
    private var bagMode = 0
    /**
     * The human-readable description of the action that is waiting for a second press.
     * pendingWhat() returns it while pendingAct is set.
     */
    private var pendingWhat = ""

    /** 清空待办动作时，连同它所指的对象一起清掉。 */
    private var pendingAct = ""
        set(v) {
            // Assigning an empty string is how every handler cancels a confirmation. The
            // description is wiped at the same time, so it can never outlive its action.
            field = v
            if (v.isEmpty()) pendingWhat = ""
        }
    /**
     * The id of a heart scene that maybeHeart found ready. The host collects it once through
     * takePendingHeartHint.
     */
    private var pendingHeart = ""
    /**
     * pendingBuyItem and pendingBuyPrice remember the last stall purchase that was sent. When the
     * "buy" reply arrives, mktResult records the deal from them.
     */
    private var pendingBuyPrice = 0
    /**
     * friends is filled by loadSocial from a friend-list reply, and roster from a village-list
     * reply. Both are replaced wholesale on each reply.
     */
    val friends = ArrayList<Friend>()
    val roster = ArrayList<Friend>()
    /**
     * Replaceable time source used for fishing. biteAt is set from it, and fishPull compares
     * against it, so tests can inject a fixed clock.
     */
    var clockNow: () -> Long = { System.currentTimeMillis() }
    /**
     * The index of the three-hour slot (minutes / 180) at the last clock tick. -1 means the slot
     * has not been sampled since the last recalibration.
     */
    private var clockSlot = -1

    /**
     * The wall-clock time up to which real time has already been turned into game minutes. 0 tells
     * clockTick to re-anchor on its next call.
     */
    private var clockWallAt = 0L
    /**
     * The listing draft shared by pickToList, setListPrice, setListQty, cycleListQty and
     * commitListing. commitListing resets it after it queues the listing.
     */
    private var listItem = ""
    private var listQty = 1
    private var listPrice = 0
    private var pendingBuyItem = ""
    /**
     * The length of the bite window, computed fresh on each cast from the fish's difficulty, the
     * bait and the tackle.
     */
    private var fishWindowMs = 1400L

    /**
     * An absolute deadline in clockNow() time. 0 means the fish has not bitten yet. tick fills it
     * in once now reaches biteAt.
     */
    private var fishWindow = 0L
    /**
     * takeFromStall sets this. The next marketLoad then skips sale detection, so an item the
     * player took down is not counted as sold.
     */
    private var tookSomething = false
    private var friendWatered = false
    /**
     * The current mine floor, from 1 to 150. mineUp and a knockout reset it to 1, and the deepest
     * floor ever reached is kept separately in maxMine.
     */
    var mineDepth = 1; private set
    private var mobName = ""
    /**
     * mobHp > 0 means a fight is in progress. While it lasts, mineRows offers only attack, defend
     * and flee, and mineDown refuses to go further down.
     */
    private var mobHp = 0
    private var mobAtk = 0
    /**
     * Counts how many times the weather was re-rolled, including rolls that gave the same weather.
     * It is exposed through weatherRolls().
     */
    private var weatherRolls = 0
    /**
     * Chosen at cast time. It may be a fish id or one of the JUNK ids. fishPull looks it up as a
     * fish first, then as a plain item.
     */
    private var fishTarget = ""
    private var fishing = false
    private val JUNK = listOf("trash", "driftwood", "broken_cd", "soggy_newspaper")
    /**
     * Built on first use from data.hybrids. sell() uses it to mark hybrid crops that have been
     * sold, and the "hybridsShipped" achievement reads those marks.
     */
    private val hybridResults: Set<String> by lazy { data.hybrids.mapTo(HashSet<String>(data.hybrids.size * 2)) { it.result } }
    /**
     * The clockNow() time at which the fish bites. tick compares against it to open the window.
     */
    private var biteAt = 0L

    /** 待朗读的文字队列。 */
    private val speech = ArrayDeque<String>()

    /** 可有声化的事件（key 形如 farm_ui_*），最多攒 8 个。 */
    private val sounds = ArrayDeque<String>()

    /**
     * Single slot for host commands such as "save", "askexit", "askyard", "askprice", "askwen" and
     * "resync". A later write in the same step overwrites an earlier one, and takeCommand clears
     * the slot.
     */
    private var command = ""
    /**
     * Outbound requests for the host to send, as pipe-separated strings such as "water|uid",
     * "gift|uid|item|qty", "peek|uid", "mkt|list" and "pay|q".
     */
    private val social = ArrayDeque<String>()

    /**
     * When true, sleepNow only restores stamina once per day and does not advance the day; the day
     * is left to move on its own.
     */
    var worldClock = false
    private val stack = ArrayDeque<Nav>()

    /**
     * The wall time of the last marketLoad, taken from System.currentTimeMillis rather than
     * clockNow.
     */
    var marketAt = 0L

    val market = ArrayList<StallItem>()

    /**
     * The getter never reports less than 1. The setter only writes when the new floor is deeper
     * than the stored "mineMax" stat, so the value never goes down.
     */
    var maxMine: Int
        get() = st.stat("mineMax").coerceAtLeast(1)
        set(v) { if (v > st.stat("mineMax")) st.stats["mineMax"] = v }

    /**
     * One back-stack entry: the screen, its context string, the selection and the page, all
     * restored by back().
     */
    private class Nav(val sc: Sc, val ctx: String, val sel: Int, val page: Int)

    /**
     * The platform points balance. -1 means not yet known, and exchange() then lets any request
     * through.
     */
    var points = -1

    /**
     * The player's own listings, rebuilt from the "mine" records on every marketLoad.
     */
    val myStall = ArrayList<StallItem>()

    /**
     * Museum reward tiers as (donations needed, money, extra item id). The "museumStage" flag is
     * the index of the next tier to claim, so tiers are claimed strictly in order.
     */
    private val MUSEUM_STAGES: List<Triple<Int, Long, String>> = listOf(
        Triple(5, 1000L, ""),
        Triple(15, 3000L, "ancient_seed"),
        Triple(30, 6000L, "prismatic_shard"),
        Triple(60, 12000L, "iridium_ore"))
    /**
     * Open or closed state per fold group id. A group with no entry uses the openDefault that
     * fold() was given.
     */
    private val foldFlip = HashMap<String, Boolean>()
    /**
     * Maps a mall category key to the item categories it covers. mallCatOf takes the first match,
     * and any category not listed falls under "tool".
     */
    private val mallCats: List<Pair<String, Set<String>>> = listOf(
        "seed" to setOf("seed"),
        "animal" to setOf("animal", "animal_product"),
        "material" to setOf("material", "ore", "gem"),
        "food" to setOf("crop", "fish", "food"),
        "made" to setOf("processed"),
        "tool" to setOf("machine", "gift", "misc"))
    /**
     * The order in which museumRows shows its donation groups, each with its display title.
     */
    private val museumGroups: List<Pair<String, String>> = listOf(
        "fish" to "鱼", "crop" to "作物", "ore" to "矿石", "gem" to "宝石",
        "processed" to "加工品", "animal_product" to "畜产", "material" to "材料")

    fun weatherRolls(): Int = weatherRolls

    /**
     * The "lateWarn" flag holds the day number as a string. The midnight warning therefore fires
     * at most once per day.
     */
    private fun lateWarned() = st.flags["lateWarn"] == st.day.toString()

    /**
     * Makes the next clockTick re-anchor to the current time instead of converting the gap into
     * minutes. It is called after a day changes.
     */
    fun recalibrateClock() { clockWallAt = 0L; clockSlot = -1 }

    /**
     * Shorthand Row builders. lr gives kind 0 and lrt adds a tag. lrm, lrd and sectionRow set
     * kinds 3, 2 and 4, and sectionRow always uses the "noop" key.
     */
    private fun lr(label: String, key: String, vararg cols: String) = Row(label, key, cols.toList())
    private fun lrt(label: String, key: String, tag: String, vararg cols: String) = Row(label, key, cols.toList(), tag)
    private fun lrm(label: String, key: String, vararg cols: String) = Row(label, key, cols.toList(), "", 3)
    private fun sectionRow(label: String, vararg cols: String) = Row(label, "noop", cols.toList(), "", 4)
    private fun lrd(label: String, key: String, vararg cols: String) = Row(label, key, cols.toList(), "", 2)

    /**
     * Queues non-empty text and also returns it, so a handler can speak and report its result with
     * one call. Empty text is returned but not queued.
     */
    private fun say(s: String): String { if (s.isNotEmpty()) speech.addLast(s); return s }
    /**
     * Sound events beyond the eighth waiting one are dropped, not queued.
     */
    private fun sfx(name: String) { if (sounds.size < 8) sounds.addLast(name) }
    /**
     * Returns "" when nothing is waiting, so the host can poll it in a loop until it gets an empty
     * string.
     */
    fun takeSpeech(): String = if (speech.isEmpty()) "" else speech.removeFirst()

    /** 从外部推入一句朗读，队列最多 24 条。 */
    fun pushSpeech(s: String) { if (speech.size < 24) speech.addLast(s) }
    fun takeSound(): String = if (sounds.isEmpty()) "" else sounds.removeFirst()
    /**
     * Reading the command clears it, so each command reaches the host only once.
     */
    fun takeCommand(): String { val c = command; command = ""; return c }
    fun takeSocial(): String = if (social.isEmpty()) "" else social.removeFirst()

    /**
     * Builds the screen heading from three parts: a per-screen name, a page indicator when the
     * list runs past one page, and a clock suffix. Calling rows() here also clamps the selection
     * and republishes TaoyuanRows.
     */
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
            // Ceiling division: 10 rows gives (10 + 8) / 9 = 2 pages, and 18 rows gives exactly 2.
            val pages = (list.size + 8) / 9
            t = "$t · 第 ${pageNo + 1}/$pages 页"
        }
        return t + "｜" + clockSuffix()
    }

    private fun clockSuffix(): String {
        // Only the home screen shows the day number and weekday. Every other screen shows just the
        // time and the weather.
        if (screen == Sc.HOME) {
            return "第 ${st.day} 天 ${st.weekCn()} ${st.hhmm()} ${st.weatherCn()}"
        }
        return "${st.hhmm()} ${st.weatherCn()}"
    }

    /**
     * Rebuilds the whole row list on each call, so the count always reflects the current state.
     */
    fun rowCount(): Int = rows().size

    fun rowLabel(i: Int): String {
        val list = rows()
        return if (i >= 0 && i < list.size) list[i].label else ""
    }

    fun index(): Int = sel

    /**
     * Clamps a stale selection: an index past the end moves to the last row, a negative one moves
     * to row 0. This matters when the list shrinks after an action, for example after selling a
     * whole stack.
     */
    fun focusText(): String {
        val list = rows()
        if (list.isEmpty()) return "这里没有可操作的东西。"
        if (sel < 0 || sel >= list.size) sel = if (sel > 0) list.lastIndex else 0
        return list[sel].label
    }

    /**
     * Applies the same clamping as focusText. act and actAlt call it, so they always work on a row
     * that exists.
     */
    private fun cur(): Row? {
        val list = rows()
        if (list.isEmpty()) return null
        if (sel < 0 || sel >= list.size) sel = if (sel > 0) list.lastIndex else 0
        return list[sel]
    }

    fun keyNow(): String = cur()?.key ?: ""

    /** 进入新界面，把当前位置压栈以便返回。 */
    private fun go(sc: Sc, ctx: String = "") {
        // The current screen is saved with its context before anything changes. back() can then
        // return to the exact row and page.
        stack.addLast(Nav(screen, ctxOf(), sel, pageNo))
        screen = sc
        // Opening a screen cancels any half-confirmed action, so a second press elsewhere cannot
        // confirm it by accident.
        pendingAct = ""
        when (sc) {
            Sc.BAG_CAT -> curCat = ctx
            Sc.SHOP_LIST -> curShop = ctx
            Sc.PROC -> curMachine = ctx
            Sc.NPC_ONE -> curNpc = ctx
            else -> {}
        }
        // Every new screen starts at its first row and first page.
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

    /**
     * Back is resolved in a fixed order. A playing heart scene advances, a gift or donation pick
     * is cancelled while the screen stays, the stack is popped, and an empty stack either asks to
     * exit from home or jumps home.
     */
    fun back(): String {
        pendingAct = ""
        if (heart != null) return heartNext()
        if (bagMode != 0) {
            bagMode = 0
            return say("算了，不送了。")
        }
        if (stack.isEmpty()) {
            if (screen == Sc.HOME) {
                // Back on the home screen with nothing stacked asks the host to confirm quitting
                // through the command slot.
                command = "askexit"
                return ""
            }
            // With an empty stack and a screen other than home, go() pushes the current screen, so
            // the stack holds one entry after the jump home.
            go(Sc.HOME)
            return sayBack()
        }
        // Restores the screen, its context, the selection and the page exactly as go() saved them.
        val nav = stack.removeLast()
        screen = nav.sc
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

    /**
     * Moves the focus by delta, clamped to the list. For example, with 12 rows, sel 8 and delta
     * +1, sel becomes 9 and pageNo becomes 1. Hitting either end plays the end sound instead of
     * moving.
     */
    fun step(delta: Int): String {
        val n = rows().size
        if (n == 0) return say("这里没有可操作的东西。")
        val old = sel
        val next = (old + delta).coerceIn(0, n - 1)
        if (next == old) {
            sfx("farm_ui_scroll_end")
            return say(if (delta > 0) "已经是最后一项。" else "已经是第一项。")
        }
        sel = next
        pageNo = next / 9
        // Moving the focus cancels any pending two-press confirmation.
        pendingAct = ""
        sfx("farm_ui_focus")
        return focusText()
    }

    /**
     * While a line is out at the pond, any confirm press means "pull", whichever row has focus.
     */
    fun act(): String {
        if (screen == Sc.POND && fishing) { pendingAct = ""; return fishPull() }
        val k = cur()?.key ?: return say("\u8fd9\u91cc\u6ca1\u6709\u53ef\u64cd\u4f5c\u7684\u4e1c\u897f\u3002")
        return dispatch(k)
    }

    /**
     * The secondary action, for example a long press. It goes to alt() with the focused row's key.
     */
    fun actAlt(): String = cur()?.key?.let { alt(it) } ?: say("\u8fd9\u91cc\u6ca1\u6709\u53ef\u64cd\u4f5c\u7684\u4e1c\u897f\u3002")

    /**
     * Lists of up to 9 rows have a single page, so paging falls back to single steps. Otherwise
     * the focus jumps to the first row of the new page: with 20 rows (3 pages), moving to page 2
     * puts sel at 18.
     */
    fun page(delta: Int): String {
        val total = rows().size
        if (total <= 9) return step(delta)
        val pages = (total + 8) / 9
        val next = (pageNo + delta).coerceIn(0, pages - 1)
        if (next == pageNo) { sfx("farm_ui_scroll_end"); return say(if (delta > 0) "\u5DF2\u7ECF\u662F\u6700\u540E\u4E00\u9875\u3002" else "\u5DF2\u7ECF\u662F\u7B2C\u4E00\u9875\u3002") }
        pageNo = next
        sel = next * 9
        pendingAct = ""
        sfx("farm_ui_page_in")
        return focusText()
    }

    /**
     * True while an action waits for a second press, and also while a fish is on the line.
     */
    fun hasPending(): Boolean = pendingAct.isNotEmpty() || (screen == Sc.POND && fishing)

    fun pendingWhat(): String {
        if (pendingAct.isNotEmpty()) return pendingWhat
        if (screen == Sc.POND && fishing) return "\u63D0\u7AFF\uFF01\u9C7C\u5728\u94A9\u4E0A"
        return ""
    }

    /**
     * Direct selection, for example by touch. An index out of range is ignored silently. Choosing
     * a different row cancels a pending confirmation, while choosing the same row keeps it.
     */
    fun tap(index: Int): String {
        if (index < 0 || index >= rows().size) return ""
        if (index != sel) { pendingAct = "" }
        sel = index
        pageNo = index / 9
        sfx("farm_ui_focus")
        return focusText()
    }

    private fun dispatch(k: String): String {
        val p = k.split(':')
        when (p[0]) {
            "open" -> {
                when (p[1].substringBefore('#')) {
                    "field" -> go(Sc.FIELD)
                    "bag" -> go(Sc.BAG)
                    "shop" -> go(Sc.SHOP)
                    "cook" -> go(Sc.COOK)
                    "animals" -> go(Sc.ANIMALS)
                    "pond" -> go(Sc.POND)
                    "mine" -> go(Sc.MINE)
                    "forage" -> go(Sc.FORAGE)
                    "npc" -> go(Sc.NPC)
                    "machine" -> go(Sc.MACHINE)
                    "museum" -> go(Sc.MUSEUM)
                    "orders" -> go(Sc.ORDERS)
                    "social" -> go(Sc.SOCIAL)
                    "market" -> { go(Sc.MARKET); reqMarket() }
                    "exchange" -> { go(Sc.EXCHANGE); reqPoints() }
                    "guide" -> go(Sc.GUIDE)
                    "buyanimal" -> go(Sc.ANIMAL_BUY)
                    "ach" -> go(Sc.ACH)
                    "mystall" -> go(Sc.MYSTALL)
                    "help" -> go(Sc.HELP)
                    else -> return say("\u8fd9\u91cc\u8fd8\u6ca1\u6709\u505a\u3002")
                }
                // Every successful "open" announces the new screen's title and its first row.
                return sayBack()
            }
            "cat" -> { go(Sc.BAG_CAT, p[1]); return sayBack() }
            "grp" -> return toggleFold(p[1])
            "item" -> return itemUse(p[1])
            "plot" -> return plotAct(p[1].toInt())
            "proc" -> return startProc(p[1])
            "animal" -> return animalAct(p[1].toInt())
            "buyan" -> return buyAnimal(p[1])
            "npc" -> { go(Sc.NPC_ONE, p[1]); return sayBack() }
            "gift" -> { bagMode = 1; go(Sc.BAG_CAT, "crop"); val n = data.npcById[p[1]]?.name ?: "\u4ed6"; return say("\u9001\u4ec0\u4e48\u7ed9${n}\uFF1F") }
            "talk" -> return talkTo(p[1])
            "heart" -> return playHeart(p[1])
            "hnext" -> return heartNext()
            "hchoice" -> return heartChoose(p[1].toInt())
            "order" -> return fulfill(p[1].toInt())
            "achclaim" -> return claimAch(p[1])
            "friend" -> return openFriendRow(p[1].toInt())
            "machine" -> return buildOrOpen(p[1])
            "shop" -> { go(Sc.SHOP_LIST, p[1]); return sayBack() }
            "mine_down" -> return mineDown()
            "mine_up" -> return mineUp()
            "mine_dig" -> return mineDig()
            "forage_pick" -> return foragePick()
            "fish_cast" -> return fishCast()
            "fish_pull" -> return fishPull()
            "mob" -> return mobAct(p[1])
            "recipe" -> return cook(p[1], 1)
            "mklnew" -> { go(Sc.LIST_PICK); return sayBack() }
            "mkrefresh" -> { reqMarket(); return say("\u6B63\u5728\u95EE\u96C6\u5E02\u4E0A\u73B0\u5728\u6709\u4EC0\u4E48\u2026") }
            "mkpick" -> return pickToList(p[1])
            "mkprice" -> return setListPrice(p[1].toIntOrNull() ?: 0)
            "mkbuy" -> return buyFromStall(p[1].toIntOrNull() ?: -1)
            "mstage" -> return claimMuseumStage()
            "mkcustom" -> { command = "askprice"; return say("\u8BF7\u8F93\u5165\u6BCF\u4EF6\u7684\u4EF7\u683C\uFF0C\u5355\u4F4D\u6587\u3002") }
            "mkqty" -> return setListQty(p[1])
            "mkok" -> return commitListing()
            "mktake" -> return takeFromStall(p[1].toIntOrNull() ?: -1)
            "donate" -> return donate(p[1])
            "waterfriend" -> return waterFriend()
            "neighbor" -> return openNeighbor(p[1].toIntOrNull() ?: -1)
            "npeek" -> return neighborPeek()
            "nwater" -> return neighborWater()
            "ngift" -> return neighborGift()
            "rename" -> { command = "askyard"; return say("\u8BF7\u8F93\u5165\u9662\u5B50\u7684\u65B0\u540D\u5B57\u3002") }
            "pq" -> { reqPoints(); return say("\u6B63\u5728\u95EE\u79EF\u5206\u2026") }
            "pexc" -> return exchange(p[1].toIntOrNull() ?: 0)
            "pcustom" -> { command = "askwen"; return say("\u8BF7\u8F93\u5165\u8981\u6362\u591A\u5C11\u6587\u3002\u5341\u79EF\u5206\u6362\u4E00\u6587\u3002") }
            "wait" -> return waitHour()
            "sleep" -> return sleepNow()
            "nocook" -> return say("\u6750\u6599\u4E0D\u591F\uFF0C\u5148\u53BB\u79CD\u6216\u8005\u53BB\u4E70\u3002")
            "seed" -> if (p[1] == "bad") { sfx("farm_ui_disabled"); return say("\u8fd9\u4e2a\u4e0d\u662f\u5f53\u5b63\u7684\u79cd\u5b50\uff0c\u79cd\u4e0b\u53bb\u4e5f\u4e0d\u4f1a\u957f\u3002") } else return plantSeed(p[1])
            "shopcat" -> { go(Sc.SHOP_LIST, p[1]); return sayBack() }
            "buy" -> return buy(p[1], 1)
            "shopclosed" -> return say("\u8FD9\u5BB6\u5E97\u73B0\u5728\u5173\u95E8\u4E86\uFF0C\u8425\u4E1A\u65F6\u95F4\u662F\u767D\u5929\u3002")
            "info" -> return say("\u8FD9\u662F\u4ECA\u5929\u7684\u6982\u51B5\u3002\u5F80\u4E0B\u662F\u5404\u4E2A\u53BB\u5904\u3002")
            "noop" -> return say("\u8FD9\u4E00\u9879\u53EA\u662F\u8BF4\u660E\uFF0C\u6CA1\u6709\u64CD\u4F5C\u3002")
            "nolock" -> { val r = data.recipeById[p[1]]; return say("\u8FD9\u9053\u83DC\u8981\u70F9\u996A ${r?.let { recipeLockNeed(it) } ?: 0} \u7EA7\u624D\u89E3\u9501\u3002\u4F60\u73B0\u5728 ${TaoyuanRules.skillLevel(st, "cooking")} \u7EA7\uFF0C\u591A\u505A\u51E0\u9053\u83DC\u5C31\u5347\u4E86\u3002") }
            "noproc" -> return say("\u539F\u6599\u4E0D\u591F\u3002")
            "buyplot" -> return say("\u518D\u6309\u4E00\u6B21\u786E\u8BA4\u4E70\u5730\u3002")
            "guide" -> return guideDetail(p[1].toIntOrNull() ?: -1)
            "toolup" -> return upgradeTool(p[1])
        }
        return say("\u8fd9\u4e00\u9879\u8fd8\u4e0d\u80fd\u7528\u3002")
    }

    /**
     * Secondary actions on the same keys. For example, "item" sells the whole stack, "recipe"
     * cooks up to 5 portions, "buy" buys 10, and "mkok" cycles the listing quantity. Any other
     * verb gets a refusal.
     */
    private fun alt(k: String): String {
        val p = k.split(':')
        when (p[0]) {
            "plot" -> return plotAlt(p[1].toInt())
            "recipe" -> return cook(p[1], 5)
            "buy" -> return buy(p[1], 10)
            "item" -> return sell(p[1], st.count(p[1]))
            "npc" -> return npcDetail(p[1])
            "animal" -> return sellAnimal(p[1].toInt())
            "mkok" -> return cycleListQty()
            "friend" -> return giftToFriend(p[1].toInt())
        }
        return say("\u8fd9\u4e00\u9879\u6ca1\u6709\u5176\u4ed6\u64cd\u4f5c\u3002")
    }

    /**
     * Primary action on a plot. The plot's state picks the case: locked plots are bought after a
     * second press, bare empty ones are tilled, tilled empty ones open seed selection, ripe ones
     * are harvested, dry ones are watered, and watered ones only report their progress.
     */
    private fun plotAct(i: Int): String {
        if (i < 0 || i >= st.plots.size) return say("\u6ca1\u6709\u8fd9\u5757\u5730\u3002")
        val plot = st.plots[i]
        if (!plot.unlocked) {
            // The price grows by 2000 for each plot past index 5. Index 7 (plot 8) costs 4000, and
            // index 9 costs 8000. fieldRows shows the same formula.
            val price = (i - 5) * 2000L
            if (st.money < price) return say("\u8fd9\u5757\u5730\u8981 $price \u6587\uff0c\u4f60\u7684\u94b1\u4e0d\u591f\u3002")
            // A second press on the same locked plot confirms the purchase.
            if (pendingAct != "buyplot:$i") { pendingAct = "buyplot:$i"; pendingWhat = "\u82b1 $price \u6587\u4e70 ${i+1} \u53f7\u5730"; return say("${i+1} \u53f7\u5730\uff0c\u8981\u82b1 $price \u6587\u3002\u518d\u6309\u4e00\u6b21\u786e\u8ba4\u4e70\u4e0b\u3002") }
            // The confirming press is handled here: the money is taken, the plot is unlocked, and
            // the "plots" stat goes up.
            pendingAct = ""
            st.money -= price
            plot.unlocked = true
            sfx("farm_ui_confirm")
            st.bump("plots", 1)
            return say("\u4e70\u4e0b\u4e86 ${i+1} \u53f7\u5730\uff0c\u5171 ${st.plots.count { it.unlocked }} \u5757\u3002")
        }
        // crop stays null while the plot is empty. The empty-plot branches below never read it.
        val crop = data.cropById[plot.cropId]
        if (plot.cropId.isEmpty()) {
            if (!plot.tilled) {
                // Tilling costs a flat 4 stamina and 10 game minutes. Tool levels do not change
                // it.
                if (st.stamina < 4) return noStamina()
                st.stamina -= 4; plot.tilled = true; advanceMinutes(10); sfx("farm_bd_hammer"); st.bump("till", 1)
                return say("\u8015\u597d\u4e86 ${i+1} \u53f7\u5730\u3002\u4f53\u529b ${st.stamina}\u3002")
            }
            // Remembers which plot to plant before opening seed selection. plantSeed reads that
            // index, then returns here with back().
            plotForSeed = i; go(Sc.SEED) ; return sayBack()
        }
        if (TaoyuanRules.ready(plot, crop)) return harvest(i)
        if (!plot.watered) {
            // The watering cost depends on a base of 2 and the watering can level, through
            // TaoyuanRules.costOf. Watering takes 5 game minutes.
            val cost = TaoyuanRules.costOf(2, st.can)
            if (st.stamina < cost) return noStamina()
            st.stamina -= cost; plot.watered = true; advanceMinutes(5); sfx("farm_ui_confirm"); st.bump("water", 1)
            return say("\u7ed9 ${i+1} \u53f7\u5730\u6d47\u4e86\u6c34\u3002${crop?.name}\uff0c${TaoyuanRules.growthText(plot, crop)}\u3002\u4f53\u529b ${st.stamina}\u3002")
        }
        // An already watered, unripe plot only reports its growth and plays the disabled sound.
        sfx("farm_ui_disabled")
        return say("${i+1} \u53f7\u5730\u4eca\u5929\u5df2\u7ecf\u6d47\u8fc7\u4e86\u3002${crop?.name}\uff0c${TaoyuanRules.growthText(plot, crop)}\u3002")
    }


    // ── Plots ───────────────────────────────────────────────────────────
    /** Secondary action on a plot: fertilise an empty tilled plot, cross-breed with a ripe
     *  neighbour, or (after a second press) clear the crop. */
    private fun plotAlt(i: Int): String {
        if (i < 0 || i >= st.plots.size) return say("\u6ca1\u6709\u8fd9\u5757\u5730\u3002")
        val plot = st.plots[i]
        if (!plot.unlocked) return say("\u8fd9\u5757\u5730\u8fd8\u6ca1\u4e70\u3002")
        if (plot.cropId.isEmpty()) {
            if (!plot.tilled) return say("\u8fd9\u5757\u5730\u8fd8\u6ca1\u8015\u3002")
            if (plot.fert) return say("\u5df2\u7ecf\u65bd\u8fc7\u80a5\u4e86\u3002")
            // Fertiliser is consumed right away. The flag then adds one unit to the next harvest.
            if (st.take("fertilizer", 1)) {
                plot.fert = true
                return say("\u7ed9 ${i + 1} \u53f7\u5730\u65bd\u4e86\u80a5\uff0c\u6536\u6210\u4f1a\u591a\u4e00\u4efd\u3002")
            }
            return say("\u6ca1\u6709\u80a5\u6599\u3002\u7cfb\u7edf\u5546\u57ce\u7684\u300c\u6750\u6599\u4e0e\u77ff\u77f3\u300d\u91cc\u6709\u5356\u3002")
        }
        val crop = data.cropById[plot.cropId]
        // Cross-breeding is offered only when this crop and a neighbouring crop are both ripe and
        // form a known hybrid. Otherwise the secondary action falls through to clearing the plot.
        if (crop != null && TaoyuanRules.ready(plot, crop)) {
            val mate = hybridMate(i, crop.id)
            if (mate != null) return breed(i, mate.first, mate.third)
        }
        // The first press arms "clear:i", and only a second press on the same plot clears it.
        if (pendingAct != "clear:$i") {
            pendingAct = "clear:$i"
            pendingWhat = "\u94f2\u6389 ${i + 1} \u53f7\u5730\u7684${data.cropById[plot.cropId]?.name ?: "\u4f5c\u7269"}"
            return say("\u6e05\u9664 ${i + 1} \u53f7\u5730\u7684${data.cropById[plot.cropId]?.name ?: "\u4f5c\u7269"}" +
                "\uff1f\u518d\u6309\u4e00\u6b21\u786e\u8ba4\uff0c\u5730\u5757\u4f1a\u7a7a\u51fa\u6765\uff0c\u4f5c\u7269\u4e0d\u8fd4\u8fd8\u3002")
        }
        // Clearing removes the crop, its progress and any fertiliser, but the plot stays tilled
        // and can be replanted at once.
        pendingAct = ""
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
        // The left neighbour is checked first, so it wins when both neighbours could pair with
        // this crop. A hybrid matches whichever way its two parents are listed.
        for (j in intArrayOf(i - 1, i + 1)) {
            if (j < 0 || j >= st.plots.size) continue
            val plot = st.plots[j]
            if (!plot.unlocked || plot.cropId.isEmpty()) continue
            val crop = data.cropById[plot.cropId] ?: continue
            if (!TaoyuanRules.ready(plot, crop)) continue
            val hybrid = data.hybrids.firstOrNull {
                (it.a == cropId && it.b == crop.id) || (it.a == crop.id && it.b == cropId)
            }
            if (hybrid != null) return Triple(j, crop.name, hybrid)
        }
        return null
    }

    /**
     * Cross-breeds two adjacent ripe plots after a second press on the same pair. Both plots are
     * emptied, and the hybrid's seed packets go into storage.
     */
    private fun breed(i: Int, j: Int, h: TaoyuanData.Hybrid): String {
        val key = "breed:$i:$j"
        val cropA = data.cropById[st.plots[i].cropId]
        val cropB = data.cropById[st.plots[j].cropId]
        val nameA = cropA?.name ?: "\u4f5c\u7269"
        val nameB = cropB?.name ?: "\u4f5c\u7269"
        // Farming level 3 gives a sweetness of 30.
        val sweet = TaoyuanRules.skillLevel(st, "farming") * 10
        // The average number of harvests of the two parent crops, capped at 60. For example, 40
        // and 20 harvests give 30.
        val yieldScore = minOf(60, (st.stat("harvest_${cropA?.id ?: ""}") + st.stat("harvest_${cropB?.id ?: ""}")) / 2)
        // Both thresholds must be met to earn 3 packets. Otherwise the result is 2.
        val good = sweet >= h.minSweet && yieldScore >= h.minYield
        val packs = if (good) 3 else 2
        // The verdict and packet count are computed before confirmation, so the first press tells
        // the player what the second press will give.
        if (pendingAct != key) {
            pendingAct = key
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
        pendingAct = ""
        for (k in intArrayOf(i, j)) {
            val plot = st.plots[k]
            plot.cropId = ""
            plot.growth = 0
            plot.harvests = 0
            plot.watered = false
            plot.fert = false
        }
        // Uses the hybrid crop's own seed id when it is defined, and otherwise builds one from the
        // result id.
        val seedId = data.cropById[h.result]?.seedId ?: "seed_${h.result}"
        st.add(seedId, packs)
        st.bump("breed", 1)
        // Marks this hybrid as discovered. achProgress counts the "hybrid_" keys.
        st.stats["hybrid_${h.result}"] = 1
        advanceMinutes(10)
        sfx("farm_ui_count_up")
        return say("${h.name}\u7684\u79cd\u5b50\u7ed3\u51fa\u6765 $packs \u5305\uff0c\u5728\u4ed3\u5e93\u91cc\u3002" +
            "${i + 1} \u53f7\u548c ${j + 1} \u53f7\u5730\u7a7a\u51fa\u6765\u4e86\u3002")
    }

    /**
     * Harvesting costs stamina based on 1 and the hoe level, through costOf. The yield is 1, plus
     * 1 for fertiliser, and a giant crop raises the base to 3. For example, a fertilised giant
     * gives 1 + 3 = 4.
     */
    private fun harvest(i: Int): String {
        val plot = st.plots[i]
        val crop = data.cropById[plot.cropId] ?: return say("\u8fd9\u5757\u5730\u7684\u4f5c\u7269\u8ba4\u4e0d\u51fa\u6765\u3002")
        val cost = TaoyuanRules.costOf(1, st.hoe)
        if (st.stamina < cost) return noStamina()
        st.stamina -= cost
        val fert = if (plot.fert) 1 else 0
        var n = fert + 1
        // The fertiliser bonus is used up by this harvest, including on crops that regrow.
        plot.fert = false
        // Giant crops have a 10% chance of yielding two extra.
        val giant = crop.giant && rnd.nextInt(100) < 10
        if (giant) n = fert + 3
        st.add(crop.id, n)
        plot.harvests += 1
        // Both the overall "harvest" stat and the per-crop stat go up. breed() reads the per-crop
        // stat as its yield score.
        st.bump("harvest", n)
        st.bump("harvest_${crop.id}", n)
        advanceMinutes(5)
        sfx("farm_ui_count_up")
        val giantNote = if (giant) "\u957f\u6210\u4e86\u5de8\u578b${crop.name}\uff0c" else ""
        // A maxHarvest of 0 or less means unlimited regrowth. Otherwise the crop regrows until it
        // has been harvested maxHarvest times.
        if (crop.regrow > 0 && (crop.maxHarvest <= 0 || plot.harvests < crop.maxHarvest)) {
            // Growth restarts partway, so only the regrow days remain. For example, 10 days to
            // ripen with regrow 3 sets growth to 7.
            plot.growth = (crop.days - crop.regrow).coerceAtLeast(0)
            plot.watered = false
            return say("\u6536\u4e86 ${crop.name} $n \u4e2a\u3002\u8fd9\u682a\u8fd8\u80fd\u518d\u957f\uff0c${crop.regrow}" +
                " \u5929\u540e\u53c8\u6709\u3002\u4ed3\u5e93\u91cc\u6709 ${st.count(crop.id)} \u4e2a\u3002")
        }
        // A crop that does not regrow leaves a tilled, empty plot behind, ready for new seeds.
        plot.cropId = ""
        plot.growth = 0
        plot.harvests = 0
        plot.watered = false
        plot.tilled = true
        return say(giantNote + "\u6536\u4e86 ${crop.name} $n \u4e2a\uff0c${i + 1}" +
            " \u53f7\u5730\u7a7a\u51fa\u6765\u4e86\u3002\u4ed3\u5e93\u91cc\u6709 ${st.count(crop.id)} \u4e2a\u3002")
    }

    /**
     * Plants one seed on the plot chosen in plotAct. The crop must be in season and the seed must
     * be in storage, and the seed is used up only after both checks pass.
     */
    private fun plantSeed(seedId: String): String {
        val p = plotForSeed
        if (p < 0 || p >= st.plots.size) return say("\u6ca1\u6709\u9009\u5730\u5757\u3002")
        val crop = data.cropOfSeed(seedId) ?: return say("\u8fd9\u4e0d\u662f\u79cd\u5b50\u3002")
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
        // Planting marks the crop as seen in the guide and counts toward the "itemCount"
        // achievement.
        st.stats["discovered_${crop.id}"] = 1
        st.bump("planted_${crop.id}", 1)
        // Leaves the seed screen and goes back to the field. back() queues its own title line
        // first, so the planting message is spoken after it.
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
        // Every timed action goes through here. A jump of several minutes can carry the clock past
        // 1440 in one call.
        st.minutes += m
        if (st.minutes >= 1440) {
            // The season is captured before the day changes, so a season change can be detected
            // and reported afterwards.
            val season = st.season()
            val events = TaoyuanRules.advanceDay(st, data, rnd)
            // Passing midnight overrides whatever stamina the day change set, leaving exactly half
            // of the maximum.
            st.stamina = st.maxStamina / 2
            st.flags["sleptDay"] = st.day.toString()
            pushSpeech("\u592a\u665a\u4e86\uff0c\u4f60\u5728\u5730\u91cc\u7761\u7740\u4e86\u3002\u9192\u6765\u662f" +
                "${st.dateText()}\uff0c\u4f53\u529b\u53ea\u6062\u590d\u4e86\u4e00\u534a\u3002")
            // The season report is built before the day's event lines are queued, but it is spoken
            // after them.
            val report = if (st.season() != season) seasonReport() else ""
            for (line in events) pushSpeech(line)
            if (report.isNotEmpty()) pushSpeech(report)
            recalibrateClock()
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
            if (n <= 0) continue
            if (cat != "all") {
                val item = data.items[key]
                if (item == null || item.cat != cat) continue
            }
            list.add(key)
        }
        // Sorted by base sell price, with unknown items counted as 0. The first entries are the
        // cheapest, which giftToFriend relies on.
        list.sortBy { data.items[it]?.sell ?: 0 }
        return list
    }

    private fun itemUse(id: String): String {
        // Pending gift, donation or neighbour-gift modes take over the bag pick. Each mode resets
        // itself and leaves the bag screen before acting.
        when (bagMode) {
            1 -> {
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
        // Items that restore neither stamina nor health are only described. Seeds get their own
        // hint, other items their sell price.
        if (item.stamina <= 0 && item.health <= 0) {
            if (data.cropOfSeed(id) != null) {
                return say("${item.name}\uff1a${item.desc} \u79cd\u5230\u7530\u91cc\u624d\u6709\u7528\u3002")
            }
            return say("${item.name}\uff1a${item.desc} \u5356\u4ef7 ${TaoyuanRules.sellPrice(item, st.day)} \u6587\u3002" +
                (if (item.sell > 0) "\u957f\u6309\u53ef\u5356\u51fa\u3002" else ""))
        }
        // Eating uses one item and raises stamina and health, each capped at its maximum.
        if (!st.take(id, 1)) return say("\u6ca1\u6709\u4e86\u3002")
        st.stamina = (st.stamina + item.stamina).coerceAtMost(st.maxStamina)
        st.health = (st.health + item.health).coerceAtMost(st.maxHealth)
        sfx("farm_ui_confirm")
        return say("\u5403\u4e86${item.name}\u3002\u4f53\u529b ${st.stamina}/${st.maxStamina}" +
            "\uff0c\u5065\u5eb7 ${st.health}\u3002")
    }

    /**
     * Sells up to n units at the day's price from TaoyuanRules.sellPrice. Selling 5 or more needs
     * a second press whose key includes the quantity, so a changed count asks again. For example,
     * 12 units at 50 each asks once for 600 and sells on the second press.
     */
    private fun sell(id: String, n: Int): String {
        val item = data.items[id] ?: return say("认不出这件东西。")
        if (item.sell <= 0) return say(item.name + "卖不掉。")
        val count = st.count(id)
        if (count <= 0) return say("没有" + item.name + "。")
        val qty = minOf(n, count)
        val total = TaoyuanRules.sellPrice(item, st.day).toLong() * qty
        // Selling five or more asks for a second press to confirm.
        if (qty >= 5 && pendingAct != "sell:$id:$qty") {
            pendingAct = "sell:$id:$qty"
            pendingWhat = "卖掉 $qty 个${item.name}，得 $total 文"
            return say("卖 $qty 个${item.name}，共 $total 文。再按一次确认。")
        }
        pendingAct = ""
        st.take(id, qty)
        st.earn(total)
        st.bump("sell", qty)
        // Selling a hybrid result marks it as shipped, for the "hybridsShipped" achievement.
        if (hybridResults.contains(id)) {
            st.stats["hsold_$id"] = 1
        }
        sfx("farm_ui_count_up")
        return say("卖了 $qty 个${item.name}，得 $total 文。现在有 ${st.money} 文。")
    }

    /**
     * Buys 10 units when n is 10, and 1 unit otherwise, at TaoyuanRules.buyPrice. There is no
     * confirmation step. The purchase is refused only when the player cannot afford the total.
     */
    private fun buy(id: String, n: Int): String {
        val item = data.items[id] ?: return say("店里没有这件东西。")
        val buyPrice = TaoyuanRules.buyPrice(item)
        val count = st.count(id)
        var qty = 1
        if (n == 10) {
            qty = minOf(10, maxOf(1, 999))
        }
        val total = buyPrice.toLong() * qty
        if (st.money < total) {
            return say(item.name + " " + total + " 文，你的钱不够。")
        }
        st.money = st.money - total
        st.add(id, qty)
        st.bump("buy", qty)
        // Spending is also recorded in the "spend" stat, narrowed to Int.
        st.bump("spend", total.toInt())
        sfx("farm_bd_shop_bell")
        return say("买了 $qty 个${item.name}，花 $total 文。剩 ${st.money} 文，仓库里有 ${count + qty} 个。")
    }

    /**
     * Cooks up to `times` portions. It stops early when stamina or ingredients run out, and each
     * portion takes 20 game minutes.
     */
    private fun cook(id: String, times: Int): String {
        val recipe = data.recipeById[id] ?: return say("没有这个菜谱。")
        val need = recipeLockNeed(recipe)
        // Recipes whose unlock text asks for a higher cooking level are refused before anything is
        // consumed.
        if (need > TaoyuanRules.skillLevel(st, "cooking")) {
            sfx("farm_ui_disabled")
            return say(recipe.name + "要烹饪 " + need + " 级才解锁。")
        }
        // Each portion costs 2 stamina.
        val affordable = st.stamina / 2
        if (affordable <= 0) {
            sfx("farm_ui_disabled")
            return say("体力不够了（" + st.stamina + "/" + st.maxStamina + "），做不动。先吃点东西或者睡一觉。")
        }
        // For example, with 7 stamina and times 5, at most 3 portions are tried.
        val tries = minOf(times, affordable)
        var made = 0
        for (k in 0 until tries) {
            // Ingredients are checked again before each portion, so a batch can stop after any
            // portion once the storage runs dry.
            if (!recipe.ings.all { st.count(it.first) >= it.second }) break
            for (pair in recipe.ings) {
                st.take(pair.first, pair.second)
            }
            st.add(recipe.id, 1)
            made++
        }
        // When no portion could be made, every missing ingredient is listed with its shortfall.
        if (made == 0) {
            val miss = recipe.ings.filter { st.count(it.first) < it.second }
            return say("材料不够：" + miss.joinToString("、") {
                data.nameOf(it.first) + "还差 " + (it.second - st.count(it.first)) + " 个"
            } + "。")
        }
        st.stamina = (st.stamina - made * 2).coerceAtLeast(0)
        advanceMinutes(made * 20)
        st.bump("cook", made)
        sfx("farm_ui_count_up")
        return say("做了 $made 份${recipe.name}。体力 ${st.stamina}，仓库里有 ${st.count(recipe.id)} 份。")
    }

    /**
     * Opens the job screen for a machine the player owns. Otherwise it builds the machine after a
     * second press, once the money and every material cost are covered.
     */
    private fun buildOrOpen(id: String): String {
        val machine = data.machines.firstOrNull { it.id == id } ?: return say("没有这个机器。")
        if (st.machines.contains(id)) {
            go(Sc.PROC, id)
            return sayBack()
        }
        if (st.money < machine.money) {
            return say(machine.name + "要 " + machine.money + " 文，钱不够。")
        }
        // Missing materials are listed with their shortfalls before the player is asked to
        // confirm.
        val missing = machine.costs.filter { st.count(it.first) < it.second }
        if (missing.isNotEmpty()) {
            return say("还差材料：" + missing.joinToString("、") {
                data.nameOf(it.first) + " " + (it.second - st.count(it.first)) + " 个"
            })
        }
        if (pendingAct != "build:$id") {
            pendingAct = "build:$id"
            pendingWhat = "花 " + machine.money + " 文建" + machine.name
            return say("建造" + machine.name + "，花 " + machine.money + " 文加材料。再按一次确认。")
        }
        // The confirming press reruns the whole function, so money and materials are checked again
        // just before they are taken.
        pendingAct = ""
        st.money = st.money - machine.money
        for (pair in machine.costs) {
            st.take(pair.first, pair.second)
        }
        st.machines.add(id)
        sfx("farm_bd_build_done")
        st.bump("build", 1)
        return say(machine.name + "建好了。")
    }

    /**
     * Starts a processing job. The input is consumed at once, and the job records its machine,
     * recipe and start day.
     */
    private fun startProc(id: String): String {
        val proc = data.procById[id] ?: return say("没有这个加工配方。")
        // A machine runs one job at a time.
        if (st.jobs.any { it.machine == proc.machine }) {
            val name = data.machines.firstOrNull { it.id == proc.machine }?.name ?: "机器"
            return say("这台" + name + "正在忙，等它做完。")
        }
        if (st.count(proc.input) < proc.inQty) {
            return say(data.nameOf(proc.input) + "不够，要 " + proc.inQty + " 个。")
        }
        st.take(proc.input, proc.inQty)
        val job = TaoyuanState.Job()
        job.machine = proc.machine
        job.procId = proc.id
        job.startDay = st.day
        job.count = 1
        st.jobs.add(job)
        sfx("farm_ui_confirm")
        return say("开始做" + proc.name + "，" + proc.days + " 天后好。")
    }

    /**
     * The animal's readyDay holds its production state. 0 means nothing is scheduled, a value from
     * 1 up to today means the product is ready to collect, and a later value means production is
     * under way.
     */
    private fun animalAct(i: Int): String {
        if (i >= 0 && i < st.animals.size) {
            val animal = st.animals[i]
            val def = data.animalByType[animal.type] ?: return say("认不出这只动物。")
            val day = st.day
            val readyDay = animal.readyDay
            // Product is ready: collect it.
            if (readyDay in 1..day) {
                if (def.productId.isEmpty()) {
                    return say(animal.name + "今天没有可收的东西。")
                }
                st.add(def.productId, 1)
                animal.readyDay = 0
                animal.lastCollectDay = st.day
                // Friendship is capped at 1000. Collecting adds 5, petting 2 and feeding 10.
                animal.friendship = (animal.friendship + 5).coerceAtMost(1000)
                st.bump("animalProduct", 1)
                sfx("farm_ui_count_up")
                return say("收了 " + def.productName + "。仓库里有 " + st.count(def.productId) + " 个。" +
                    animal.name + "好感 " + animal.friendship + "。再喂一次它才会接着产。")
            }
            val producing = animal.readyDay > st.day
            // Petting happens only when the animal was already fed today and something is
            // scheduled or ready. A collected animal with readyDay 0 can be fed again the same
            // day.
            if (animal.lastFedDay >= st.day && animal.readyDay != 0) {
                animal.friendship = (animal.friendship + 2).coerceAtMost(1000)
                sfx("farm_ui_focus")
                return say("摸了摸" + animal.name + "。好感 " + animal.friendship + "。今天已经喂过了。")
            }
            // Hay is used before basic feed. Only one unit is used per feeding.
            val feed = when {
                st.count("hay") > 0 -> "hay"
                st.count("feed_basic") > 0 -> "feed_basic"
                else -> ""
            }
            if (feed.isEmpty()) {
                return say("没有饲料了。系统商城的「材料与矿石」里有干草和饲料。")
            }
            st.take(feed, 1)
            animal.lastFedDay = st.day
            animal.friendship = (animal.friendship + 10).coerceAtMost(1000)
            // Feeding an animal that is already producing does not move its ready day. For
            // example, feeding on day 5 with produceDays 3 schedules the product for day 8.
            if (!producing) {
                animal.readyDay = st.day + def.produceDays
            }
            sfx("farm_ui_confirm")
            val tail = if (producing) {
                "还有 " + (animal.readyDay - st.day).coerceAtLeast(1) + " 天有" + def.productName
            } else {
                def.produceDays.toString() + " 天后有" + def.productName
            }
            return say("喂了" + animal.name + "。好感 " + animal.friendship + "，" + tail + "。")
        }
        return say("没有这只动物。")
    }

    /**
     * Buys an animal in up to three confirmed steps. The pasture holds at most 24 animals. Missing
     * housing is built first, for 4000, 6000 or 8000 by building type, and then the animal itself
     * is bought.
     */
    private fun buyAnimal(type: String): String {
        val def = data.animalByType[type] ?: return say("没有这种动物。")
        if (st.animals.size >= 24) {
            return say("牧场满了，最多 24 只。")
        }
        // The animal's building has to be put up first.
        if (!st.buildings.contains(def.building)) {
            val label = when (def.building) {
                "coop" -> "鸡舍（4000 文）"
                "barn" -> "牲口棚（6000 文）"
                else -> "马厩（8000 文）"
            }
            if (pendingAct != "buildbarn:" + def.building) {
                pendingAct = "buildbarn:" + def.building
                pendingWhat = "盖" + label
                return say("还没有" + label + "。再按一次，花这笔钱先盖起来。")
            }
            pendingAct = ""
            // These costs must match the prices in the labels above. Any building other than
            // "coop" or "barn" is treated as the third kind.
            val cost = when (def.building) {
                "coop" -> 4000L
                "barn" -> 6000L
                else -> 8000L
            }
            // The money check comes after the confirming press, so the first press can offer a
            // building the player cannot yet afford.
            if (st.money < cost) {
                return say("盖" + label + "钱不够。")
            }
            st.money = st.money - cost
            st.buildings.add(def.building)
            sfx("farm_bd_build_done")
            return say(label + "盖好了。再按一次就能买" + def.name + "。")
        }
        if (st.money < def.cost) {
            return say(def.name + "要 " + def.cost + " 文，钱不够。")
        }
        if (pendingAct != "buyan:$type") {
            pendingAct = "buyan:$type"
            pendingWhat = "花 " + def.cost + " 文买一只" + def.name
            return say("买一只" + def.name + "，" + def.cost + " 文。再按一次确认。")
        }
        pendingAct = ""
        st.money = st.money - def.cost
        val animal = TaoyuanState.Animal()
        animal.type = type
        // Names get a running number per type. For example, buying a third animal of one type
        // gives its name followed by 3.
        animal.name = def.name + (st.animals.count { it.type == type } + 1)
        animal.lastFedDay = 0
        st.animals.add(animal)
        sfx("farm_ui_confirm")
        return say("买了一只" + animal.name + "。先喂它一次。")
    }

    // ===== 卖掉动物（返一半价钱）=====
    private fun sellAnimal(idx: Int): String {
        // Sells for half the purchase price, rounded down, after a second press whose key includes
        // the index.
        if (idx < 0 || idx >= st.animals.size) return say("没有这只动物。")
        val a = st.animals[idx]
        val d = data.animalByType[a.type] ?: return say("认不出。")
        // 二次确认
        if (pendingAct != "sellanimal:$idx") {
            pendingAct = "sellanimal:$idx"
            pendingWhat = "卖掉${a.name}，只值 ${d.cost / 2} 文"
            return say("卖掉${a.name}？只值 ${d.cost / 2} 文，而且好感白养了。再按一次确认。")
        }
        pendingAct = ""
        st.earn(d.cost / 2)
        st.animals.removeAt(idx)
        return say("卖掉了${a.name}，得 ${d.cost / 2} 文。")
    }

    // ===== 四季觅食（耗 3 体力、10 游戏分钟）=====
    // 季节池：不同池子权重不同
    private fun foragePool(): List<Pair<String, Int>> = when (st.season()) {
        "spring" -> listOf("bamboo" to 30, "wild_mushroom" to 22, "wild_berry" to 18, "pine_cone" to 12, "camphor_seed" to 8, "rabbit_foot" to 3, "stamina_fruit" to 1, "ancient_seed" to 1)
        "summer" -> listOf("bamboo" to 28, "wild_berry" to 22, "mulberry" to 18, "wild_mushroom" to 13, "pine_resin" to 8, "rabbit_foot" to 3, "stamina_fruit" to 2, "ancient_seed" to 1)
        "autumn" -> listOf("bamboo" to 26, "wild_mushroom" to 18, "wild_berry" to 14, "pine_cone" to 12, "pine_resin" to 10, "camphor_oil" to 8, "camphor_seed" to 6, "stamina_fruit" to 2, "ancient_seed" to 2)
        else -> listOf("bamboo" to 24, "winter_bamboo_shoot" to 22, "wintersweet" to 16, "camphor_seed" to 10, "wild_mushroom" to 8, "rabbit_foot" to 4, "ancient_seed" to 1)
    }

    /**
     * The item ids only, in table order, without their weights.
     */
    fun forageSeasonPool(): List<String> = foragePool().map { it.first }

    private fun forageRows(): List<Row> {
        val pool = foragePool().map { data.items[it.first]?.name ?: it.first }.joinToString("、")
        return listOf(
            Row("采一株（3 体力）", "forage_pick"),
            Row("这一季山里能采到：$pool", "noop"),
            Row("采到的东西直接进仓库，能加工、能做菜、能建机器。竹子最有用。", "noop")
        )
    }

    /**
     * Costs a flat 3 stamina and 10 game minutes, then draws one item from the season's weighted
     * table.
     */
    private fun foragePick(): String {
        if (st.stamina < 3) return noStamina()
        st.stamina -= 3
        advanceMinutes(10)
        val pool = foragePool()
        val total = pool.sumOf { it.second }
        var r = rnd.nextInt(total)
        var id = pool.last().first
        // Weighted draw. For example, spring with r = 35 skips bamboo (weight 30), leaves r = 5,
        // and lands on wild mushroom (weight 22).
        for ((it, w) in pool) { if (r < w) { id = it; break }; r -= w }
        // 运气：斧头等级越高，多采一个的机会越大
        val bonus = if (rnd.nextInt(100) < 10 + (st.axe - 1) * 8) 1 else 0
        st.add(id, 1 + bonus)
        st.bump("forage", 1)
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
        return say("$lucky$name。仓库里有 ${st.count(id)} 个。体力 ${st.stamina}。$tip")
    }

    // ===== 钓鱼小游戏 =====
    // 简化成"等一等→按确认钓"的等待交互；抛竿后要等咬钩，错过就跑。

    private fun fishWeatherOk(f: TaoyuanData.Fish): Boolean {
        // A fish with no weather list, or with "any" in it, can be caught in any weather.
        if (f.weather.isEmpty() || f.weather.any { it == "any" }) return true
        // Maps the state's weather names to the adjective forms used in fish data. Any weather not
        // listed counts as sunny.
        val w = when (st.weather) { "rain" -> "rainy"; "storm" -> "stormy"; "snow" -> "snowy"; "cloudy" -> "cloudy"; "wind" -> "windy"; else -> "sunny" }
        return f.weather.any { it.trim() == w }
    }

    // 抛竿：扣一点体力，随机定一条鱼，一会儿上鱼。鱼饵、鱼钩能放宽咬钩窗口。
    private fun fishCast(): String {
        if (fishing) return say("已经抛竿了，等鱼咬钩。")
        val cost = TaoyuanRules.costOf(4, st.hoe)
        if (st.stamina < cost) return noStamina()
        st.stamina -= cost
        fishing = true
        // 对口饵料：优先用 好饵>标准饵>基础饵（消耗一个）
        val lure = when { st.count("bait_good") > 0 -> "bait_good"; st.count("standard_bait") > 0 -> "standard_bait"; st.count("bait_basic") > 0 -> "bait_basic"; else -> "" }
        // The best bait in storage is used first. Its bonus widens the bite window: 700, 450 or
        // 250 ms.
        val acc = when (lure) { "bait_good" -> 700L; "standard_bait" -> 450L; "bait_basic" -> 250L; else -> 0L }
        if (lure.isNotEmpty()) st.take(lure, 1)
        // Having tackle in storage adds 400 ms to the window without using it up.
        val rod = if (st.count("tackle_basic") > 0) 400L else 0L
        // 有鱼饲料时一半机会撒下去
        val autoStrength = st.count("fish_feed") > 0 && rnd.nextInt(100) < 50
        if (autoStrength) st.take("fish_feed", 1)
        val base = if (acc > 0) 700L else 1200L
        // With bait, the bite comes after 700 to 2899 ms. Without bait it comes after 1200 to 4999
        // ms.
        val wait = base + rnd.nextInt(if (acc > 0) 2200 else 3800)
        biteAt = clockNow() + wait
        fishWindow = 0L  // 标"上鱼了"时再填
        // 选鱼：①季节+②天气 过滤；③撒了鱼饲料时更可能钓到难鱼；④窗口按难度定
        val pool = run {
            var c = data.fish.filter { it.seasons.contains(st.season()) }
            c = c.filter { fishWeatherOk(it) }
            // If the weather filter leaves no fish, the pool falls back to every fish of the
            // season.
            if (c.isEmpty()) c = data.fish.filter { it.seasons.contains(st.season()) }
            if (autoStrength) {
                val strong = c.filter { it.difficulty == "hard" || it.difficulty == "legendary" }
                // Fish feed, used on half the casts, gives a 45% chance of limiting the pool to
                // hard and legendary fish, when there are any.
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
        val tf = data.fishById[fishTarget]
        val win = when (tf?.difficulty ?: "normal") {
            "easy" -> 1650L; "medium" -> 1150L; "hard" -> 950L; "legendary" -> 780L; else -> 1400L
        }
        // For example, a hard fish with the best bait and tackle gives 950 + 700 + 400 = 2050 ms.
        // Junk is not in the fish table, so it uses the 1400 ms default.
        fishWindowMs = win + acc + rod
        sfx("farm_ui_tap")
        // 小提示：看看用了啥
        val tips = StringBuilder()
        if (lure.isNotEmpty()) tips.append("用了${data.items[lure]?.name ?: "鱼饵"}。")
        if (autoStrength) tips.append("撒了鱼饲料。")
        if (st.count("tackle_basic") > 0) tips.append("鱼钩在手。")
        if (tf != null && (tf.difficulty == "hard" || tf.difficulty == "legendary")) tips.append("这条不好钓，咬钩窗口短，手要快。")
        return say("抛竿了。${tips}听到「咬钩」就按确认，别早也别晚。体力 ${st.stamina}。")
    }

    // 收竿：窗口内按 = 上钩；太早 = 空竿；太晚 = 鱼跑了。
    private fun fishPull(): String {
        if (!fishing) return say("还没抛竿。")
        val now = clockNow()
        if (fishWindow == 0L) { // 还没到咬钩点 → 太早了，鱼没咬
            fishing = false
            sfx("farm_ui_cancel")
            return say("收竿了，什么都没钓到。")
        }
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
            st.add(f.id, 1)
            st.bump("fish", 1)
            advanceMinutes(20)
            sfx("farm_ui_count_up")
            return say("钓到${f.name}！卖 ${f.sell} 文。仓库里有 ${st.count(f.id)} 条。")
        }
        // 不是鱼就按物品入库
        val it = data.items[fishTarget]
        if (it != null) { st.add(it.id, 1); st.bump("fish", 1); advanceMinutes(20); sfx("farm_ui_count_up"); return say("钓上来${it.name}，算不上东西，但回收机能用。仓库里有 ${st.count(it.id)} 个。") }
        return say("钓上来个认不出的东西。")
    }

    // ===== Mine =====
    private fun oreTable(zone: Int): List<Pair<String, Int>> = when (zone) {
        0 -> listOf("stone" to 47, "coal" to 30, "crystal_ore" to 10, "gold_ore" to 5, "quartz" to 8)
        1 -> listOf("stone" to 25, "coal" to 22, "crystal_ore" to 20, "gold_ore" to 20, "shadow_ore" to 5, "jade" to 8)
        2 -> listOf("coal" to 15, "crystal_ore" to 25, "gold_ore" to 20, "shadow_ore" to 16, "diamond" to 10, "ruby" to 8, "moonstone" to 6)
        3 -> listOf("crystal_ore" to 10, "shadow_ore" to 11, "gold_ore" to 20, "diamond" to 24, "iridium_ore" to 19, "prismatic_shard" to 3, "obsidian" to 10, "ruby" to 3)
        else -> listOf("shadow_ore" to 6, "void_ore" to 24, "gold_ore" to 8, "diamond" to 28, "iridium_ore" to 22, "prismatic_shard" to 6, "obsidian" to 3, "dragon_jade" to 3)
    }

    /**
     * Digging costs stamina based on 5 and the pickaxe level, plus 15 game minutes. The dig either
     * turns up a monster or draws ore from the zone's table.
     */
    private fun mineDig(): String {
        val cost = TaoyuanRules.costOf(5, st.pick)
        if (st.stamina < cost) return noStamina()
        st.stamina -= cost; advanceMinutes(15); st.bump("dig", 1)
        val zone = (mineDepth - 1) / 20
        val r = rnd.nextInt(100)
        sfx("farm_bd_hammer")
        // The monster chance is 12% in zone 0 and rises 4 points per zone, to 28% in zone 4.
        if (r < 12 + zone * 4) {
            val names = listOf("洞穴蝙蝠", "石头蟹", "冰霜鬼", "熔岩蜥", "水晶傀儡")
            val nm = if (zone >= 4) "深渊蛇" else names[zone.coerceIn(0, names.size - 1)]
            // Monster stats grow with the zone. Zone 2 gives attack 16 and 56 hit points.
            mobName = nm; mobAtk = 6 + zone * 5; mobHp = 20 + zone * 18
            return say("挖出个$nm！它挡在前面。可以攻击、防御或者逃跑。")
        }
        val table = oreTable(zone)
        val total = table.sumOf { it.second }
        var pick = rnd.nextInt(total)
        var oreId = table.last().first
        for ((id, w) in table) { if (pick < w) { oreId = id; break }; pick -= w }
        // Below floor 50, a separate roll replaces the ore with an ancient seed 4% of the time, or
        // with a bone fragment 18% of the time.
        if (mineDepth > 50) {
            val b = rnd.nextInt(100)
            if (b < 4) oreId = "ancient_seed" else if (b < 22) oreId = "bone_fragment"
        }
        st.add(oreId, 1)
        // Digging records the current floor as the deepest reached, when it is deeper.
        maxMine = mineDepth
        return say("挖到${data.nameOf(oreId)}，仓库里有 ${st.count(oreId)} 个。体力 ${st.stamina}。")
    }

    /**
     * Goes one floor down for stamina based on 2 and the pickaxe level, plus 3 minutes. It is
     * refused during a fight and at floor 150.
     */
    private fun mineDown(): String {
        if (mobHp > 0) return say("先把${mobName}解决掉。")
        if (mineDepth >= 150) return say("已经到第 150 层了，下面没路了。")
        val cost = TaoyuanRules.costOf(2, st.pick)
        if (st.stamina < cost) return noStamina()
        st.stamina -= cost; advanceMinutes(3)
        val prev = mineZoneName(mineDepth)
        mineDepth++; maxMine = mineDepth; mobHp = 0
        sfx("farm_ui_page_in")
        val now = mineZoneName(mineDepth)
        val tip = when {
            now != prev && now == "骷髅矿穴" -> "进了骷髅矿穴。这里的骨头比石头多，怪也更凶。"
            now != prev -> "进了$now。"
            else -> ""
        }
        return say("下到第 $mineDepth 层。$tip 体力 ${st.stamina}。")
    }

    /**
     * Zone names use their own boundaries at 20, 40, 50 and 100, which differ from the 20-floor
     * ore zones.
     */
    private fun mineZoneName(d: Int) = when { d <= 20 -> "浅矿层"; d <= 40 -> "晶簇层"; d <= 50 -> "暗影层"; d <= 100 -> "骷髅矿穴"; else -> "深渊" }

    /**
     * Resets the depth and any monster, then goes home through go(), which pushes the mine screen
     * like any forward move.
     */
    private fun mineUp(): String { val d = mineDepth; mineDepth = 1; mobHp = 0; go(Sc.HOME); return say("从第 $d 层回到地面。") }

    /**
     * Player damage is weapon × 4 + 5, plus 0 to 5, so weapon level 2 deals 13 to 18. A monster
     * that survives hits back unless the player flees.
     */
    private fun mobAct(kind: String): String {
        if (mobHp <= 0) return say("没有敌人。")
        val baseDmg = st.weapon * 4 + 5
        return when (kind) {
            "atk" -> {
                val dmg = baseDmg + rnd.nextInt(6)
                mobHp -= dmg; sfx("farm_ui_act_pop")
                if (mobHp <= 0) {
                    // The reward is depth × 20, so a kill on floor 30 pays 600. The loot rolls
                    // below get more options in deeper zones.
                    val reward = mineDepth * 20L; st.earn(reward); st.bump("kill", 1); mobHp = 0
                    val zone = (mineDepth - 1) / 20
                    val loot = mutableListOf<String>()
                    if (rnd.nextInt(100) < 35) loot.add("bone_fragment")
                    if (zone >= 2 && rnd.nextInt(100) < 25) loot.add("bear_gall")
                    if (zone >= 3 && rnd.nextInt(100) < 20) loot.add("tiger_bone")
                    if (zone >= 3 && rnd.nextInt(100) < 12) loot.add("hanhai_spice")
                    if (zone >= 4 && rnd.nextInt(100) < 10) loot.add("hanhai_turquoise")
                    loot.forEach { st.add(it, 1) }
                    val lootMsg = if (loot.isEmpty()) "" else "还掉了${loot.joinToString("、") { "${data.nameOf(it)} 1 个" }}。"
                    say("打倒了$mobName，得 $reward 文。$lootMsg")
                } else {
                    // The counter-hit is the monster's attack minus 2 to 5, never below 0.
                    val edmg = (mobAtk - 2 - rnd.nextInt(4)).coerceAtLeast(0)
                    st.health = (st.health - edmg).coerceAtLeast(0)
                    // A knockout does not end the game. It sets health to 20 and stamina to 10,
                    // and sends the player back to floor 1.
                    if (st.health <= 0) { st.health = 20; st.stamina = 10; mineDepth = 1; mobHp = 0
                        say("被打倒了。醒来在洞口，掉了一些精神和体力。")
                    } else say("打了$mobName $dmg 点，它还剩 $mobHp。你被咬了 $edmg 点，健康 ${st.health}。")
                }
            }
            "def" -> {
                // Defending halves the monster's attack before taking off another 2 to 4.
                val edmg = (mobAtk / 2 - 2 - rnd.nextInt(3)).coerceAtLeast(0)
                st.health = (st.health - edmg).coerceAtLeast(0)
                if (st.health <= 0) { st.health = 20; st.stamina = 10; mineDepth = 1; mobHp = 0
                    say("被${mobName}撞倒了。醒来在洞口，掉了些精神和体力。")
                } else { sfx("farm_ui_tap"); say("举盾挡住大半，还是被撞掉 $edmg 点。健康 ${st.health}。${mobName}还剩 $mobHp。") }
            }
            "flee" -> { mobHp = 0; sfx("farm_ui_cancel"); say("退开了，${mobName}没追上来。") }
            else -> say("不知道该怎么做。")
        }
    }

    // ===== 村民互动 =====
    private fun talkTo(id: String): String {
        val n = data.npcById[id] ?: return say("村里没这个人。")
        if (st.npcTalkDay[id] == st.day) { sfx("farm_ui_disabled"); return say("今天已经和${n.name}聊过了。明天再来，好感涨得更多。") }
        st.npcTalkDay[id] = st.day
        val aff = (st.npcAff[id] ?: 0) + 8
        st.npcAff[id] = aff; advanceMinutes(10); st.bump("talk", 1)
        sfx("farm_ui_confirm")
        // The tier thresholds are 150, 400 and 800 affinity.
        val tier = when {
            aff >= 800 -> "bestFriend"
            aff >= 400 -> "friendly"
            aff >= 150 -> "acquaintance"
            else -> "stranger"
        }
        // Falls back to the first line pool when the tier has none, and to a fixed line when there
        // are no pools at all.
        val lines = n.lines[tier] ?: n.lines.values.firstOrNull() ?: emptyList()
        var msg = if (lines.isEmpty()) "「今天的天气不错。」" else lines[rnd.nextInt(lines.size)]
        // Both placeholders are replaced with the player's name.
        msg = msg.replace("{player}", st.player).replace("{title}", st.player)
        maybeHeart(n)
        return say("${n.name}：$msg 好感 $aff。")
    }

    /**
     * Gives one item from storage, once per villager per day. Affinity changes by +80 for loved
     * items, +35 for liked ones, -25 for hated ones and +8 otherwise, and stays within 0 to 1000.
     */
    private fun giveGift(id: String, itemId: String): String {
        val n = data.npcById[id] ?: return say("村里没这个人。")
        // The once-a-day check comes before the item is taken, so a refused gift uses nothing.
        if (st.npcGiftDay[id] == st.day) return say("今天已经给${n.name}送过东西了。")
        if (!st.take(itemId, 1)) return say("没有这件东西。")
        val delta = when {
            n.loved.contains(itemId) -> 80
            n.liked.contains(itemId) -> 35
            n.hated.contains(itemId) -> -25
            else -> 8
        }
        st.npcGiftDay[id] = st.day
        val aff = ((st.npcAff[id] ?: 0) + delta).coerceIn(0, 1000)
        st.npcAff[id] = aff
        st.bump("gift", 1)
        sfx(if (delta > 0) "farm_ui_confirm" else "farm_ui_cancel")
        maybeHeart(n)
        val reaction = when { delta >= 80 -> "眼睛都亮了，这是他最喜欢的"; delta >= 35 -> "挺高兴"; delta < 0 -> "脸色不太好，好像不喜欢这个"; else -> "礼貌地收下了" }
        return say("把${data.nameOf(itemId)}送给了${n.name}，他$reaction。好感 $aff。")
    }

    /**
     * Only the first three liked items are named.
     */
    private fun npcDetail(id: String): String {
        val n = data.npcById[id] ?: return say("不认识。")
        val aff = st.npcAff[id] ?: 0
        val likedStr = n.liked.take(3).joinToString("、") { data.nameOf(it) }
        return say("${n.name}，${n.role}，性格${n.personality}。好感 $aff。生日 ${seasonCn(n.birthSeason)}季 ${n.birthDay} 日。喜欢：$likedStr。")
    }

    /**
     * Any season string other than the first three reads as winter.
     */
    private fun seasonCn(s: String) = when (s) { "spring" -> "春"; "summer" -> "夏"; "autumn" -> "秋"; else -> "冬" }

    /** heart/need 是好感门槛；seen 标记已经看过的心事，避免刷。 */
    private fun maybeHeart(n: TaoyuanData.NpcDef) {
        // The "heartToday" flag is set when a heart scene finishes. It stops a second scene from
        // being offered the same day.
        if (st.flags["heartToday"] == st.day.toString()) return
        val aff = st.npcAff[n.id] ?: 0
        val pending = data.hearts.filter { it.npc == n.id && it.need <= aff && it.id !in st.heartsSeen }
        // Offers the unseen scene with the lowest affinity need. It only leaves a hint; the scene
        // starts when the player opens its row.
        val h = pending.minByOrNull { it.need }
        if (h != null) {
            pendingHeart = h.id
            pushSpeech("${n.name}好像有话想跟你说。")
        }
    }

    /** 取走等待播放的心事，并清空。 */
    fun takePendingHeartHint(): String = pendingHeart.also { pendingHeart = "" }

    /** 通用播放一段心事。 */
    private fun playHeart(id: String): String {
        val h = data.hearts.find { it.id == id } ?: return say("这段心事找不到了。")
        heart = h; heartScene = 0; heartChoiceRow = -1
        go(Sc.HEART)
        return sayHeart()
    }

    /**
     * Speaks the current scene. Once past the last scene, it records the heart as seen, sets the
     * daily flag, drops the HEART entry from the stack and switches straight to NPC_ONE.
     */
    private fun sayHeart(): String {
        val h = heart ?: return "心事结束了。"
        if (heartScene >= h.scenes.size) {
            // 心事说完：记为已看、今天不再弹，回到 NPC_ONE。
            st.heartsSeen.add(h.id)
            st.flags["heartToday"] = st.day.toString()
            heart = null
            // go() pushed the previous screen when the scene started. Removing that entry keeps a
            // later back() from returning into the finished scene.
            if (stack.isNotEmpty()) stack.removeLast()
            screen = Sc.NPC_ONE; sel = 0
            sfx("farm_ui_confirm")
            return say("心事说完了。")
        }
        val sc = h.scenes[heartScene]
        heartChoiceRow = 0
        return say(sc.text)
    }

    private fun heartNext(): String {
        val h = heart ?: return "心事结束了。"
        if (heartScene >= h.scenes.size) return sayHeart()
        heartScene += 1
        return sayHeart()
    }

    /**
     * Applies the chosen reply's affinity change, clamped to 0 to 1000, then moves on. The reply
     * is spoken together with the next scene's text. After the last scene, the next continue or
     * back press finishes the heart through sayHeart.
     */
    private fun heartChoose(i: Int): String {
        val h = heart ?: return "心事结束了。"
        if (heartScene in h.scenes.indices) {
            val sc = h.scenes[heartScene]
            if (i in sc.choices.indices) {
                val c = sc.choices[i]
                data.npcById[h.npc]?.let { n ->
                    val now = ((st.npcAff[n.id] ?: 0) + c.affinity).coerceIn(0, 1000)
                    st.npcAff[n.id] = now
                }
                heartScene += 1
                val more = if (heartScene < h.scenes.size) " " + h.scenes[heartScene].text else ""
                return say(c.response + more)
            }
            return say("没有这个选项。")
        }
        return sayHeart()
    }

    /**
     * Delivers an order from storage. It pays the order's reward, marks the order done, and adds
     * 15 affinity, capped at 1000, to the villager who placed it.
     */
    private fun fulfill(i: Int): String {
        if (i !in st.orders.indices) return say("没有这张订单。")
        val o = st.orders[i]
        if (o.done) return say("这张已经交过了。")
        if (st.count(o.itemId) < o.need) {
            return say("还差 ${o.need - st.count(o.itemId)} 个${data.nameOf(o.itemId)}。")
        }
        st.take(o.itemId, o.need)
        st.earn(o.reward)
        o.done = true
        st.bump("order", 1)
        // 交订单给对应的 NPC 加一点好感。
        if (o.npc.isNotEmpty()) st.npcAff[o.npc] = ((st.npcAff[o.npc] ?: 0) + 15).coerceAtMost(1000)
        sfx("farm_ui_confirm")
        val who = if (o.npc.isNotEmpty()) "和${data.npcById[o.npc]?.name ?: "村民"}更熟了。" else ""
        return say("交了 ${o.need} 个${data.nameOf(o.itemId)}，得 ${o.reward} 文。$who")
    }

    // —— 成就（CSV）——

    /** 成就进度：把 cond 字段的不同写法映射到对应的统计。 */
    private fun achProgress(a: TaoyuanData.Ach): Int = when (a.cond.trim()) {
        "cropHarvest" -> st.stat("harvest")
        "fishCaught" -> st.stat("fish")
        "skillLevel" -> TaoyuanRules.skillLevel(st, TaoyuanRules.skillKindOf(a.desc))
        "recipesCooked" -> st.stat("cook")
        "animalCount" -> st.animals.size
        "mineFloor" -> maxMine
        "questsCompleted" -> st.stat("order")
        "moneyEarned" -> maxOf(st.money, st.stat("maxMoney").toLong()).toInt()
        "shippedCount" -> st.stat("sell")
        "itemCount" -> st.stats.keys.count { it.startsWith("discovered_") }
        "allSkillsMax" -> listOf("farming", "foraging", "fishing", "mining", "combat")
            .minOf { TaoyuanRules.skillLevel(st, it) }
        "hybridsDiscovered" -> st.stats.keys.count { it.startsWith("hybrid_") }
        "hybridsShipped" -> st.stats.keys.count { it.startsWith("hsold_") }
        "breedingsDone" -> st.stat("breed")
        "museumDonations" -> st.museum.size
        "monstersKilled" -> st.stat("kill")
        "skullCavernFloor" -> if (maxMine > 50) maxMine else 0
        else -> st.stat(a.cond)   // 其他条件直接按统计键取值
    }

    /**
     * Claims in a fixed order of checks: the achievement exists, has not been claimed, is enabled
     * with a positive count, and progress has reached the count. Only then is the money paid.
     */
    private fun claimAch(id: String): String {
        val a = data.achById[id] ?: return say("没有这个成就。")
        if (id in st.achs) return say("这个成就已经领过了。")
        if (!a.enabled || a.count <= 0) return say("这个成就还没开放。")
        val p = achProgress(a)
        if (p < a.count) return say("还没完成：${a.desc}（$p/${a.count}）")
        st.achs.add(id)
        st.earn(a.money)
        sfx("farm_ui_confirm")
        return say("达成「${a.name}」，得 ${a.money} 文。现在有 ${st.money} 文。")
    }

    // —— 博物馆 ——
    private fun donate(id: String): String {
        if (!st.take(id, 1)) return say("没有这件东西。")
        st.museum.add(id)
        st.bump("donate", 1)
        st.earn(100)
        sfx("farm_ui_confirm")
        val stage = st.flags["museumStage"]?.toIntOrNull() ?: 0
        val ready = stage < MUSEUM_STAGES.size && st.museum.size >= MUSEUM_STAGES[stage].first
        val hint = if (ready) "够第 ${stage + 1} 档奖了，在上面按一下就能领。" else ""
        return say("把${data.nameOf(id)}捐给了博物馆。已捐 ${st.museum.size} 件，奖励 100 文。$hint")
    }

    /** 博物馆奖品的附加说明：铱矿写 5 个，其他物件写 1 个，没有就不写。 */
    private fun extraText(extra: String): String =
        if (extra.isEmpty()) "" else if (extra == "iridium_ore") "，铱矿 5 个" else "，${data.nameOf(extra)} 1 个"

    /** 领取下一档博物馆奖励，捐满这一档的件数才发。 */
    private fun claimMuseumStage(): String {
        // For example, tier 0 needs 5 donations and pays 1000. Tier 3 needs 60 and pays 12000 plus
        // 5 iridium ore.
        val stage = st.flags["museumStage"]?.toIntOrNull() ?: 0
        if (stage >= MUSEUM_STAGES.size) return say("博物馆的奖都领完了，谢谢你把整座馆填满。")
        val (need, money, extra) = MUSEUM_STAGES[stage]
        if (st.museum.size < need) return say("这一档要捐满 $need 件，你还差 ${need - st.museum.size} 件。")
        st.earn(money)
        when {
            extra == "iridium_ore" -> st.add(extra, 5)
            extra.isNotEmpty() -> st.add(extra, 1)
        }
        // Moving the flag forward makes each tier claimable only once, and the save is requested
        // straight away.
        st.flags["museumStage"] = (stage + 1).toString()
        command = "save"
        sfx("farm_ui_confirm")
        return say("领了博物馆第 ${stage + 1} 档奖：$money 文${extraText(extra)}。现在有 ${st.money} 文。")
    }

    // —— 好友 ——
    private fun openFriendRow(i: Int): String {
        val f = friends.getOrNull(i) ?: return say("没有这个好友。")
        friendIdx = i
        friendName = f.name
        friendCrops.clear()
        val parts = f.snap.split(',')
        if (parts.size >= 7 && parts[6].isNotBlank()) {
            friendCrops.addAll(parts[6].split(':').filter { it.isNotBlank() })
        }
        friendWatered = f.watered
        go(Sc.FRIEND)
        return sayBack()
    }

    /**
     * Pays 50 and queues a "water" request for the friend, once per visit and for any friend
     * already marked as watered today.
     */
    fun waterFriend(): String {
        if (friendIdx < 0) return say("没在好友农场里。")
        if (friendWatered) return say("今天已经帮${friendName}浇过水了。")
        friendWatered = true
        if (friendIdx in friends.indices) {
            friends[friendIdx].watered = true
        }
        st.earn(50)
        st.bump("help", 1)
        social.addLast("water|${friends[friendIdx].uid}")
        sfx("farm_ui_confirm")
        return say("帮${friendName}浇了水。他明天会看到，你也得 50 文。")
    }

    /**
     * Sends the cheapest crop, or if there are none the cheapest fish, because bagItems sorts by
     * sell price in ascending order.
     */
    private fun giftToFriend(i: Int): String {
        val f = friends.getOrNull(i) ?: return say("没有这个好友。")
        val it = bagItems("crop").firstOrNull() ?: bagItems("fish").firstOrNull()
            ?: return say("仓库里没有能送人的东西。")
        if (!st.take(it, 1)) return say("没有了。")
        social.addLast("gift|${f.uid}|$it|1")
        sfx("farm_ui_confirm")
        return say("给${f.name}送了 1 个${data.nameOf(it)}，等他上线就能收到。")
    }


    /** 离开好友农场，回到自己这边 */
    fun leaveFriend(): String {
        friendIdx = -1; friendCrops.clear()
        if (screen == Sc.FRIEND) { back(); return sayBack() }
        return "没在好友农场里。"
    }

    /** 集市上这件东西的所有摊位，按价格从低到高 */
    private fun offersOf(id: String): List<StallItem> = market.filter { it.itemId == id }.sortedBy { it.price }

    /** 这件的行情：最低、最高、均价（没人摆 → null） */
    private fun quoteOf(id: String): Triple<Int, Int, Int>? {
        val ms = offersOf(id); if (ms.isEmpty()) return null
        val sum = ms.sumOf { it.price.toLong() * it.qty }; val n = ms.sumOf { it.qty }.coerceAtLeast(1)
        return Triple(ms.first().price, ms.last().price, (sum / n).toInt())
    }

    /** 上回在集市买这个花了多少 */
    private fun lastDeal(id: String): Int = st.flags["deal.$id"]?.toIntOrNull() ?: 0

    /**
     * Stores the last price paid and a running count of deals per item. Empty ids and prices of 0
     * or less are ignored.
     */
    private fun noteDeal(id: String, price: Int) {
        if (id.isEmpty() || price <= 0) return
        st.flags["deal.$id"] = price.toString()
        st.flags["dealN.$id"] = ((st.flags["dealN.$id"]?.toIntOrNull() ?: 0) + 1).toString()
    }

    /** 这个价在全场同款里算什么价位 */
    private fun priceTag(id: String, price: Int): String {
        val q = quoteOf(id) ?: return ""
        return if (q.first == q.second) "（全场都是 ${q.first} 文）"
        else when {
            price <= q.first -> "（全场最低）"
            price >= q.second -> "（全场最贵，别家最低 ${q.first} 文）"
            else -> "（比最低贵 ${price - q.first} 文，均价 ${q.third} 文）"
        }
    }

    /**
     * The player's stall summary comes first. Then every market offer, sorted by item and price,
     * and finally a folded "more" group.
     */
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

    /**
     * Lists the player's own offers, each compared with the cheapest competing offer of the same
     * item. The player's own row is excluded from that comparison by idx.
     */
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

    /**
     * Only owned items that have a definition and a positive sell price can be listed. The most
     * valuable come first.
     */
    private fun listPickRows(): List<Row> {
        val r = mutableListOf<Row>()
        st.inv.filter { it.value > 0 }.mapNotNull { (iid, n) ->
            val def = data.itemOf(iid) ?: return@mapNotNull null
            val sp = TaoyuanRules.sellPrice(def, st.day).takeIf { it > 0 } ?: return@mapNotNull null
            Triple(def, n, sp)
        }.sortedByDescending { it.third }.forEach { (def, n, sp) ->
            r += lrt("${def.name} ×$n，系统卖价 $sp 文", "mkpick:${def.id}", "共 ${sp.toLong() * n} 文", def.name, "×$n")
        }
        if (r.isEmpty()) r += Row("仓库里没有能卖的东西。", "noop")
        return r
    }

    /**
     * The price screen in order: a summary line, the suggested prices (average, system price and
     * double that), a custom-price row, then the quantity and confirm row. For example, a system
     * price of 30 offers 60 as the double price.
     */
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
     * Only queues the request. The market data comes back through marketLoad, and the result text
     * through socialResult.
     */
    fun reqMarket() { social.addLast("mkt|list") }

    fun reqPoints() { social.addLast("pay|q") }

    fun pointsLoad(n: Int): String { points = n; return "" }

    /**
     * Replaces the market and the player's stall from a reply. Records of kind "mine" need 5
     * fields and become the player's listings; records of kind "list" need 7 fields and become
     * offers from others. Shorter records are skipped, and numbers that fail to parse become 0.
     */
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
        // Quantities are added up per item and price on both sides, and any drop is taken as
        // sales. For example, 5 units at 30 going down to 3 records a sale of 2 at 30. This is
        // skipped right after a takedown.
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

    /**
     * Prices are clamped to 1 through 999999.
     */
    private fun setListPrice(p: Int): String {
        if (p <= 0) return say("价格要是正数。")
        listPrice = p.coerceIn(1, 999999); sfx("farm_ui_focus"); return say("$listPrice")
    }

    /**
     * "max" means the whole stock. The quantity is clamped to between 1 and what is owned, and at
     * least 1 even when nothing is owned.
     */
    private fun setListQty(k: String): String {
        val have = st.count(listItem)
        listQty = (if (k == "max") have else (k.toIntOrNull() ?: 1)).coerceIn(1, have.coerceAtLeast(1))
        sfx("farm_ui_focus"); return say("$listQty")
    }

    // 数量循环：1→5→全部→1。
    private fun cycleListQty(): String {
        // For example, owning 12 cycles 1 → 5 → 12 → 1, while owning 3 cycles 1 → 3 → 1.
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
            pendingAct = ""
            pendingWhat = "$q$nm$p"
            return say("$q$nm$p${p.toLong() * q} 文。再按一次确认。")
        }
        pendingAct = ""
        // The listing is queued as an item|price|quantity request and the game is saved. The draft
        // is reset, so a repeated press finds no item.
        social.addLast("$listItem|$p|$q")
        command = "save"
        sfx("farm_ui_confirm")
        listItem = ""; listPrice = 0; listQty = 1
        // Removes the pick screen from the stack, so back() from the stall goes past it, then
        // switches straight to MYSTALL.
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
        // The takedown is only requested. The market refresh that follows rebuilds the stall, and
        // the flag set here stops it from counting the missing item as sold.
        tookSomething = true; social.addLast("$idx"); sfx("farm_ui_confirm")
        return say(data.nameOf(m.itemId))
    }

    // ---------- 买 ----------
    // 不扣钱、不进包：只把"想买这一件"交给对方回话。
    private fun buyFromStall(i: Int): String {
        // Refuses stale indices, prices the player cannot afford and the player's own offers. It
        // does not take money or add items; that waits for the server's reply.
        if (i < 0 || i >= market.size) return say("这一件已经被别人买走了。")
        val m = market[i]
        if (st.money < m.price) return say("${m.price} 文，你的钱不够。")
        if (m.seller == st.uid) return say("这是你自己店里的东西。")
        // Remembered so that mktResult can record the price paid once the "buy" reply confirms the
        // purchase.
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

    /**
     * Used by the host after an "askprice" command. It does nothing when no listing draft exists.
     */
    fun setCustomPrice(p: Int): String {
        if (listItem.isEmpty()) return ""
        return setListPrice(p)
    }

    fun setCustomWen(wen: Int): String = exchange(wen)

    // 等一个钟头：天亮前直接等到 8 点，最晚到 23 点。
    private fun waitHour(): String {
        // For example, 05:30 jumps to 08:00, 14:20 to 15:00 and 22:40 to 23:00. At 23:10 the
        // target is not ahead of the clock, so the time is only read out. Waiting takes no
        // stamina.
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
        // A season with no gains in any stat gets a fixed closing line instead of numbers.
        if (d(0) + d(1) + d(2) + d(3) <= 0) return "刚过去的这一季没留下什么数字，新的一季从头来。"
        return "刚过去的这一季：收成 ${d(0)}${d(1)}${d(2)}${d(3)}"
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
        if (warn.isNotEmpty() && pendingAct != "sleep") {
            pendingAct = "sleep"; pendingWhat = "睡到明天：" + warn.joinToString("、")
            return say("还有" + warn.joinToString("、") + "。睡了就过了今天。再按一次确认。")
        }
        pendingAct = ""
        val before = st.season()
        // advanceDay returns the lines to speak. They are queued with pushSpeech, while the
        // summary returned below is spoken first through say.
        val msgs = TaoyuanRules.advanceDay(st, data, rnd)
        st.flags["sleptDay"] = st.day.toString()
        // Re-anchors the clock, so real time spent before sleeping does not count toward the new
        // day.
        recalibrateClock()
        val seasonChange = if (st.season() != before) seasonReport() else ""
        sfx("farm_ui_toggle_on"); (msgs + if (seasonChange.isEmpty()) emptyList() else listOf(seasonChange)).forEach { pushSpeech(it) }
        command = "save"
        return say("${st.dateText()}，${st.weatherCn()}。体力 ${st.stamina}/${st.maxStamina}。" + fieldTodo())
    }

    // 地里一句话：今天该去哪
    private fun fieldTodo(): String {
        val ripe = st.plots.count { TaoyuanRules.ready(it, data.cropById[it.cropId]) }
        val thirsty = st.plots.count { it.unlocked && it.cropId.isNotEmpty() && !it.watered }
        val juicers = st.animals.count { it.readyDay in 1..st.day }
        val mills = st.jobs.size
        val emptyTilled = st.plots.count { it.unlocked && it.cropId.isEmpty() && it.tilled }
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

    // ===== 主界面、农场、选种子、仓库 =====
    // 主界面：第一行是今天最急的事，下面是各个去处，最后是等一等和睡觉。
    private fun homeRows(): List<Row> {
        val r = ArrayList<Row>()
        if (needYardName()) r += lrt("先给院子起个名字", "rename", "先起名", "起名", st.yard)
        r += todoRow()
        val unlocked = st.plots.count { it.unlocked }
        val ripe = st.plots.count { TaoyuanRules.ready(it, data.cropById[it.cropId]) }
        r += lr("钱 ${st.money} 文，体力 ${st.stamina}/${st.maxStamina}", "info", "钱", "${st.money} 文", "体力 ${st.stamina}")
        r += lr("农场：${unlocked} 块地" + if (ripe > 0) "，${ripe} 块熟了" else "", "open:field", "农场", "$unlocked 块")
        r += lr("仓库：${st.inv.count { it.value > 0 }} 种东西", "open:bag", "仓库", "${st.inv.count { it.value > 0 }} 种")
        r += lr("系统商城", "open:shop", "商城")
        r += lr("厨房", "open:cook", "厨房")
        r += lr("加工坊：${st.jobs.size} 台在做", "open:machine", "加工坊", "${st.jobs.size} 台")
        r += lr("牧场：${st.animals.size} 只动物", "open:animals", "牧场", "${st.animals.size} 只")
        r += lr("池塘钓鱼", "open:pond", "池塘")
        r += lr("山林采集", "open:forage", "山林")
        r += lr("矿洞：最深到过第 $maxMine 层", "open:mine", "矿洞", "$maxMine 层")
        r += lr("村民", "open:npc", "村民")
        r += lr("今日订单：${st.orders.count { !it.done }} 张", "open:orders", "订单", "${st.orders.count { !it.done }} 张")
        r += lr("集市", "open:market", "集市")
        r += lr("积分兑换", "open:exchange", "积分")
        r += lr("好友", "open:social", "好友")
        r += lr("博物馆", "open:museum", "博物馆")
        r += lr("图鉴", "open:guide", "图鉴")
        r += lr("成就", "open:ach", "成就")
        r += lr("等到整点", "wait", "等一等")
        r += lr("睡到明天（会存档）", "sleep", "睡觉")
        r += lr("给院子改名：${st.yard}", "rename", "改名")
        r += lr("怎么玩：说明", "open:help", "说明")
        return r
    }

    // 农场：每块地一行，标签照 TaoyuanGrid.fieldCell 读的格式写。
    private fun fieldRows(): List<Row> {
        val r = ArrayList<Row>()
        st.plots.forEachIndexed { i, p ->
            val pre = "${i + 1} 号地："
            // The first matching condition picks the label: locked, then bare, then empty tilled,
            // then growing.
            val label = when {
                // Same price as plotAct: (index - 5) * 2000.
                !p.unlocked -> "${pre}未开垦，买下要 ${(i - 5) * 2000L} 文"
                p.cropId.isEmpty() && !p.tilled -> "${pre}荒地，按一下耕地"
                p.cropId.isEmpty() -> "${pre}空地" + (if (p.watered) "，已浇水" else "") + (if (p.fert) "，施过肥" else "") + "，按一下播种"
                else -> {
                    val crop = data.cropById[p.cropId]
                    val ready = TaoyuanRules.ready(p, crop)
                    "$pre${crop?.name ?: data.nameOf(p.cropId)}，${TaoyuanRules.growthText(p, crop)}" +
                        (if (ready) "，可以收" else if (p.watered) "，已浇水" else "，要浇水")
                }
            }
            r += lr(label, "plot:$i", "${i + 1} 号")
        }
        return r
    }

    // 选种子：仓库里的种子，不当季的也列出来但种不了。
    private fun seedRows(): List<Row> {
        val r = ArrayList<Row>()
        for (id in bagItems("seed")) {
            val crop = data.cropOfSeed(id) ?: continue
            val ok = crop.inSeason(st.season())
            val label = "${data.nameOf(id)} ×${st.count(id)}，${crop.name}，${crop.days} 天成熟" + if (ok) "" else "，不是当季"
            r += if (ok) lr(label, "seed:$id", crop.name, "×${st.count(id)}") else lrm(label, "seed:bad", crop.name, "×${st.count(id)}")
        }
        // When no seeds are owned, the only row opens the seed section of the mall.
        if (r.isEmpty()) r += lr("仓库里没有种子，去系统商城买。", "shopcat:seed")
        return r
    }

    // 仓库：全部、各分类，再加累计收入和技能两行。
    private fun bagRows(): List<Row> {
        val r = ArrayList<Row>()
        val all = bagItems("all")
        r += lr("全部：${all.size} 种", "cat:all", catCn("all"), "${all.size} 种")
        val cats = LinkedHashMap<String, Int>()
        for (id in all) { val c = data.items[id]?.cat ?: continue; cats[c] = (cats[c] ?: 0) + 1 }
        for ((c, n) in cats) r += lr("${catCn(c)}：$n 种", "cat:$c", catCn(c), "$n 种")
        r += lrd("累计挣了 ${st.stat("income")} 文", "noop", "账目")
        val kinds = listOf("farming" to "种地", "fishing" to "钓鱼", "mining" to "挖矿", "foraging" to "采集", "cooking" to "烹饪", "combat" to "打斗")
        r += lrd("技能：" + kinds.joinToString("，") { "${it.second} ${TaoyuanRules.skillLevel(st, it.first)} 级" }, "noop", "技能")
        return r
    }

    // 仓库的一类：名称 ×数量，按一下用（或送、捐），另一个操作整堆卖掉。
    private fun bagCatRows(): List<Row> {
        val r = ArrayList<Row>()
        for (id in bagItems(curCat.ifEmpty { "all" })) {
            val item = data.items[id]
            val price = item?.let { TaoyuanRules.sellPrice(it, st.day) } ?: 0
            r += lr("${data.nameOf(id)} ×${st.count(id)}，每件卖 $price 文", "item:$id", data.nameOf(id), "×${st.count(id)}", "$price 文")
        }
        if (r.isEmpty()) r += lrm("这一类什么也没有。", "noop")
        return r
    }

    /** Keeps the selection inside [r] and the page on the selection. */
    private fun clampFocus(r: List<Row>) {
        // An empty list resets the focus to 0, so a list that fills later starts at its top.
        if (r.isEmpty()) { sel = 0; pageNo = 0; return }
        if (sel < 0 || sel >= r.size) sel = if (sel > 0) r.lastIndex else 0
        pageNo = sel / 9
    }

    /** The "grp:" key: opens a folded group or folds an open one (the header row says which it is now). */
    private fun toggleFold(id: String): String {
        // Row.fold is true while a header is collapsed, so the new open state equals the old
        // folded state. A header that cannot be found counts as folded and opens.
        val folded = rows().firstOrNull { it.key == "grp:$id" }?.fold ?: true
        foldFlip[id] = folded
        sfx(if (folded) "farm_ui_page_in" else "farm_ui_page_out")
        return say(focusText())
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
        clampFocus(r)
        TaoyuanRows.layout = layoutOf(screen)
        // For example, on page 2 the view starts at row 18.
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

    /**
     * A group with no items gives no rows at all. Otherwise it gives a header of kind 1 whose fold
     * flag is true while the group is collapsed, followed by the items only when it is open.
     */
    private fun fold(id: String, title: String, items: List<Row>, openDefault: Boolean = false): List<Row> {
        if (items.isEmpty()) return emptyList()
        val open = foldFlip[id] ?: openDefault
        val head = Row("$title，${items.size} 项，${if (open) "已展开" else "已收起"}。按这里${if (open) "收起" else "展开"}。",
            "grp:$id", listOf(title), "${items.size} 项", 1, !open)
        return if (open) listOf(head) + items else listOf(head)
    }


    private fun mallCatName(k: String) = when (k) {
        "animal" -> "动物与畜产"; "food" -> "食材"; "made" -> "加工品"
        "seed" -> "种子"; "material" -> "材料与矿石"; else -> "工具与杂货"
    }

    /**
     * Falls back to "tool" when no mall category covers the item category.
     */
    private fun mallCatOf(cat: String): String = mallCats.firstOrNull { cat in it.second }?.first ?: "tool"

    /** 所有店货并成一个"商城"，按 id 去重——同一种货不会因为在两家店都有而出现两次。 */
    private fun mallStock(): List<TaoyuanData.Item> {
        val seen = HashSet<String>()
        val out = ArrayList<TaoyuanData.Item>(128)
        for (shop in data.shops) {
            for (it in TaoyuanRules.stockOf(shop, st, data)) {
                // The first shop that stocks an id wins. Items whose buy price is 0 or less are
                // left out.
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
                val price = if (lo == hi) "${lo} 文" else "${lo} 到 ${hi} 文"
                rows += lrt(mallCatName(key) + "：" + items.size + " 种，" + price, "shopcat:" + key, "",
                    mallCatName(key), "${items.size} 种", price)
            }
        }
        return rows
    }

    /**
     * Lists one mall category, cheapest first, and defaults to seeds. For example, a price of 300
     * with 120 in hand tags the row as 180 short.
     */
    private fun shopListRows(): List<Row> {
        val cat = curShop.ifEmpty { "seed" }
        val items = mallStock().filter { mallCatOf(it.cat) == cat }.sortedBy { TaoyuanRules.buyPrice(it) }
        val rows = ArrayList<Row>()
        // Tool upgrade rows appear only in the tool category, above the goods.
        if (cat == "tool") rows.addAll(toolUpRows())
        for (item in items) {
            val price = TaoyuanRules.buyPrice(item)
            val have = st.count(item.id)
            val lacking = price - st.money
            var tag = ""
            val label = item.name + "，" + price + " 文" +
                (if (have > 0) "（你有 ${have}）" else "") +
                (if (lacking > 0L) "，差 ${lacking} 文" else "")
            val action = "buy:" + item.id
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
        // Each row's key carries the tool's display name, which upgradeTool matches. Rows whose
        // cost cannot be met get a "noop" key.
        for ((name, lv) in listOf("锄头" to st.hoe, "镐" to st.pick, "斧头" to st.axe, "武器" to st.weapon)) {
            if (lv >= 5) {
                rows += Row("${name}：${lv} 级，已经到顶了", "noop")
                continue
            }
            val cost = TaoyuanRules.toolUpMoney(lv)
            val (ore, need) = TaoyuanRules.toolUpOre(lv)
            val oreName = data.nameOf(ore)
            val have = st.count(ore)
            val ok = st.money >= cost && have >= need
            rows += Row("${name}：${lv} 级 → ${lv + 1} 级，${cost} 文 + ${oreName}×${need}" +
                (if (ok) "" else "（" + (if (st.money < cost) "钱不够" else "${oreName} 只有 ${have} 个") + "）"),
                if (ok) "toolup:${name}" else "noop")
        }
        return rows
    }

    /**
     * Costs come from TaoyuanRules.toolUpMoney and toolUpOre for the current level. Upgrades are
     * capped at level 5. Any name other than the first three is treated as the weapon.
     */
    private fun upgradeTool(name: String): String {
        val lv = when (name) {
            "锄头" -> st.hoe; "镐" -> st.pick; "斧头" -> st.axe; else -> st.weapon
        }
        if (lv >= 5) return say("${name}已经到顶了。")
        val cost = TaoyuanRules.toolUpMoney(lv)
        val (ore, need) = TaoyuanRules.toolUpOre(lv)
        val oreName = data.nameOf(ore)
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
        return s.removePrefix("烹饪等级").toIntOrNull() ?: 0
    }

    /**
     * Sorts recipes into three folded groups: ready to cook (open by default), short of
     * ingredients, and locked by cooking level. Rows showing a shortfall name at most two missing
     * ingredients.
     */
    private fun cookRows(): List<Row> {
        val skill = TaoyuanRules.skillLevel(st, "cooking")
        val ready = ArrayList<Row>()
        val lacking = ArrayList<Row>()
        val locked = ArrayList<Row>()
        for (recipe in data.recipes) {
            val enough = recipe.ings.all { st.count(it.first) >= it.second }
            val ings = recipe.ings.joinToString("、") { data.nameOf(it.first) + "×" + it.second }
            val need = recipeLockNeed(recipe)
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

    /**
     * Built machines come first. The "not built" group starts open only when nothing has been
     * built.
     */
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

    /**
     * Shows only the recipes of the machine whose job screen is open. Rows that cannot start get a
     * "noproc" key.
     */
    private fun procRows(): List<Row> {
        val rows = ArrayList<Row>()
        for (proc in data.procs) {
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

    /**
     * Describes each animal from readyDay against today. An animal with nothing scheduled shows as
     * hungry until it is fed.
     */
    private fun animalRows(): List<Row> {
        val out = mutableListOf<Row>()
        st.animals.forEachIndexed { i, a ->
            val def = data.animalByType[a.type]
            val prod = def?.productName ?: "产物"
            val prog = when {
                a.readyDay in 1..st.day -> "有${prod}可以收"
                a.readyDay > st.day -> {
                    val days = (a.readyDay - st.day).coerceAtLeast(1)
                    "$days 天后有${prod}" + if (a.lastFedDay < st.day) "，今天还没喂" else ""
                }
                else -> if (a.lastFedDay < st.day) "饿了，没排产，喂一次才开始下" else "今天喂过了"
            }
            out += Row("${a.name}，好感 ${a.friendship}，$prog", "animal:$i")
        }
        out += Row("买动物", "open:buyanimal")
        return out
    }

    /**
     * Each row buys the animal type. The label names the building still needed, using the same
     * three kinds as buyAnimal.
     */
    private fun animalBuyRows(): List<Row> = data.animals.map {
        val have = it.building in st.buildings
        Row(
            "${it.name}，${it.cost} 文，产${it.productName}" + if (have) "" else "（要先盖${if (it.building == "coop") "鸡舍" else if (it.building == "barn") "牲口棚" else "马厩"}）",
            "buyan:${it.type}",
        )
    }

    /**
     * The first row changes with the fishing state: cast, then wait, then pull once the window is
     * open. The next rows describe today's catchable fish.
     */
    private fun pondRows(): List<Row> {
        val out = mutableListOf<Row>()
        if (!fishing) out += Row("抛竿（${TaoyuanRules.costOf(4, st.hoe)} 体力）", "fish_cast")
        else out += Row(if (fishWindow > 0) "咬钩了！快按确认提竿" else "等鱼咬钩…（按返回可收竿）", "fish_pull")
        val today = data.fish.filter { st.season() in it.seasons && fishWeatherOk(it) }
        out += Row(
            "当季有 ${today.size} 种鱼，${today.take(4).joinToString("、") { it.name }}等",
            "noop",
        )
        // 按出没地点统计鱼的种数，取最多的 4 处
        val locs = today.groupingBy { locCn(it.location) }.eachCount().entries
            .sortedByDescending { it.value }
            .take(4)
            .joinToString("、") { "${it.key} ${it.value}" }
        val hard = today.count { it.difficulty == "hard" || it.difficulty == "legendary" }
        out += Row(
            "出没：${locs.ifEmpty { "各处都有" }}。好钓 ${today.size - hard} 种，难钓 $hard 种 —— 难钓的咬钩窗口更短。",
            "noop",
        )
        return out
    }

    internal fun locCn(l: String) = when (l) {
        "pond" -> "池塘"; "river" -> "河"; "sea" -> "海"; "mine" -> "矿洞水池"
        "waterfall" -> "瀑布"; "cave" -> "山洞"; "swamp" -> "沼泽"
        "creek" -> "溪"; else -> "别处"
    }

    /**
     * During a fight, only the three fight rows are shown.
     */
    private fun mineRows(): List<Row> {
        val out = mutableListOf<Row>()
        if (mobHp > 0) {
            out += Row("攻击$mobName（它还剩 $mobHp）", "mob:atk")
            out += Row("防御", "mob:def")
            out += Row("逃跑", "mob:flee")
            return out
        }
        out += Row("挖矿（${TaoyuanRules.costOf(5, st.pick)} 体力）", "mine_dig")
        out += Row("下一层（第 ${(mineDepth + 1).coerceAtMost(150)} 层）", "mine_down")
        out += Row("回地面", "mine_up")
        out += Row("第 $mineDepth 层 · ${mineZoneName(mineDepth)}，最深 150 层", "noop")
        return out
    }

    private fun npcRows(): List<Row> = data.npcs.map {
        val aff = st.npcAff[it.id] ?: 0
        Row("${it.name}，${it.role}，好感 $aff", "npc:${it.id}")
    }

    /**
     * The villager screen: talk and gift, then a heart-scene row when an unseen scene's need is
     * met, then a details line. The row offers the first matching scene in data order.
     */
    private fun npcOneRows(): List<Row> {
        val n = data.npcById[curNpc] ?: return listOf(Row("找不到这个人。", "noop"))
        val aff = st.npcAff[n.id] ?: 0
        val out = mutableListOf<Row>()
        out += Row("聊天（好感 +8，一天一次）", "talk:${n.id}")
        out += Row("送东西", "gift:${n.id}")
        // 心事：好感达标才可听
        val h = data.hearts.firstOrNull { it.npc == n.id && it.need <= aff && !(it.id in st.heartsSeen) }
        if (h != null) {
            out += Row("听${n.name}说一件心事：${h.title}", "heart:${h.id}")
        }
        out += Row("好感 $aff。生日 ${seasonCn(n.birthSeason)}季 ${n.birthDay} 日。喜欢：${n.liked.take(3).joinToString("、") { data.nameOf(it) }}", "noop")
        return out
    }

    /**
     * A finished heart leaves one "hnext" row, whose press runs the closing steps in sayHeart.
     */
    private fun heartRows(): List<Row> {
        val h = heart ?: return listOf(Row("心事结束了。", "noop"))
        if (heartScene >= h.scenes.size) {
            val npc = data.npcById[h.npc]?.name ?: "他"
            return listOf(Row("说完了，回去找${npc}吧。", "hnext"))
        }
        val s = h.scenes[heartScene]
        if (s.choices.isEmpty()) return listOf(Row("继续", "hnext"))
        return s.choices.mapIndexed { i, c -> Row(c.text, "hchoice:$i") }
    }

    /**
     * Delivered orders keep their row but get a "noop" key.
     */
    private fun orderRows(): List<Row> {
        val out = mutableListOf<Row>()
        st.orders.forEachIndexed { i, o ->
            val have = st.count(o.itemId)
            val item = data.nameOf(o.itemId)
            val missing = o.need - have
            val tail = when {
                o.done -> "（已交）"
                missing <= 0 -> "（你够了，可以交）"
                else -> "（你有 $have，还差 ${missing} 个）"
            }
            out += lrt(
                "$item ×${o.need}，奖励 ${o.reward} 文$tail",
                if (o.done) "noop" else "order:$i",
                when {
                    o.done -> "已交"
                    missing <= 0 -> "能交"
                    else -> "差 ${missing} 个"
                },
                item,
                "×${o.need}",
                "${o.reward} 文",
            )
        }
        if (out.isEmpty()) out += Row("今天没有订单，睡一觉会刷新。", "noop")
        return out
    }

    /**
     * Sorts achievements into "ready to claim" (open by default), "in progress" and "claimed".
     * Disabled achievements, or those with a count of 0 or less, are only counted in a separate
     * note.
     */
    private fun achRows(): List<Row> {
        val locked = mutableListOf<Row>()
        val ready = mutableListOf<Row>()
        val claimed = mutableListOf<Row>()
        var offlineSystems = 0
        data.achs.forEach { a ->
            if (!a.enabled || a.count <= 0) {
                offlineSystems += 1
                return@forEach
            }
            val pg = achProgress(a)
            val got = a.id in st.achs
            val done = !got && pg >= a.count
            val row = lrt(
                "${a.name}：${a.desc}（$pg/${a.count}）${if (got) "，已领" else ""}",
                if (done) "achclaim:${a.id}" else "noop",
                when {
                    done -> "可领"
                    got -> "已领"
                    else -> ""
                },
                a.name,
                "$pg/${a.count}",
            )
            when {
                got -> claimed += row
                done -> ready += row
                else -> locked += row
            }
        }
        return buildList {
            addAll(fold("ach_claim", "可领", ready, true))
            addAll(fold("ach_doing", "进行中", locked))
            addAll(fold("ach_got", "已领", claimed))
            if (offlineSystems > 0) {
                addAll(fold(
                    "ach_soon",
                    "还没开放",
                    listOf(Row("另有 $offlineSystems 项要等杂交、婚育、仙缘这些系统做出来才开放。", "noop")),
                ))
            }
            if (isEmpty()) add(Row("还没有成就。", "noop"))
        }
    }

    /**
     * The order here matters: guideDetailNameOf looks names up by the same index (0 crops, 1 fish,
     * 2 recipes, anything else items).
     */
    private fun guideCats(): List<Pair<String, List<String>>> {
        val bld = data.items.values.filter { it.cat == "ore" || it.cat == "gem" }.map { it.id }
        val prod = data.items.values.filter { it.cat == "animal_product" }.map { it.id }
        return listOf(
            "作物" to data.crops.map { it.id },
            "鱼" to data.fish.map { it.id },
            "菜" to data.recipes.map { it.id },
            "矿石与宝石" to bld,
            "畜产" to prod,
            "全部物品" to data.items.keys.toList(),
        )
    }

    /**
     * Speaks how many entries of one guide section are unseen and names up to five of them. An
     * entry counts as seen when a "discovered_" stat exists for its id.
     */
    private fun guideDetail(i: Int): String {
        val cats = guideCats(); val (label, ids) = cats.getOrNull(i) ?: return say("这一档没有内容。")
        val seen = HashSet<String>()
        for (k in st.stats.keys) if (k.startsWith("discovered_")) seen.add(k.substring("discovered_".length))
        val miss = ids.filter { it !in seen }
        if (miss.isEmpty()) return say("${label}这一档已经收齐了，${ids.size} 种全见过。")
        val show = miss.take(5).joinToString("、", transform = GuideDetailSomeFn(i, this))
        return say("${label}还差 ${miss.size} 种，比如 $show。")
    }

    /**
     * Falls back to the raw id when the lookup for the section finds no name.
     */
    internal fun guideDetailNameOf(i: Int, id: String): String = when (i) {
        0 -> data.cropById[id]?.name
        1 -> data.fishById[id]?.name
        2 -> data.recipes.firstOrNull { it.id == id }?.name
        else -> data.items[id]?.name
    } ?: id

    private fun guideRows(): List<Row> {
        val seen = HashSet<String>()
        for (k in st.stats.keys) {
            if (k.startsWith("discovered_")) seen.add(k.substring("discovered_".length))
        }
        val all = data.crops.size + data.fish.size + data.recipes.size + data.items.size
        val rep = Row(
            "见过的 ${seen.size} 种，占全部 ${all} 种的 ${tenth(seen.size, all)}%。",
            "noop")
        val rows = ArrayList<Row>()
        // One row per guide section, then the overall total. The total adds the four catalogue
        // sizes together.
        guideCats().forEachIndexed { i, (label, ids) ->
            val got = ids.filter { it in seen }.size
            rows.add(lrt(
                "${label}：${got}/${ids.size}，${tenth(got, ids.size)}%（按一下听还差什么）",
                "guide:$i",
                "按一下听",
                label,
                "$got/${ids.size}",
                "${tenth(got, ids.size)}%"))
        }
        rows.add(rep)
        rows.add(Row("每样东西第一次进仓库就会记在这里。", "noop"))
        return rows
    }

    // Share of n in of as a percentage with one decimal place.
    private fun tenth(n: Int, of: Int): String {
        if (of <= 0 || n <= 0) return "0.0"
        val t = (n * 1000) / of
        return if (t == 0) "不到 0.1" else (t / 10.0f).toString()
    }

    /**
     * The tier row first, then a count of what can be donated, then a folded group per museum
     * category. Only the first group that is not empty starts open.
     */
    private fun museumRows(): List<Row> {
        val rows = ArrayList<Row>()
        val idx = st.flags["museumStage"]?.toIntOrNull() ?: 0
        if (idx < MUSEUM_STAGES.size) {
            val (need, gold, extra) = MUSEUM_STAGES[idx]
            if (st.museum.size >= need) {
                rows.add(Row("领博物馆第 ${idx + 1} 档奖：${gold} 文${extraText(extra)}",
                    "mstage"))
            } else {
                rows.add(Row("博物馆第 ${idx + 1} 档奖：还差 ${need - st.museum.size} 件，奖 $gold 文",
                    "noop"))
            }
        } else {
            rows.add(Row("博物馆 ${MUSEUM_STAGES.size} 档奖都领完了，已捐 ${st.museum.size} 件。",
                "noop"))
        }

        val okCats = setOf("fish", "ore", "gem", "crop", "processed", "animal_product", "material")
        // An inventory key can be donated when it is not already in the museum and is either a
        // fish or an item in one of the listed categories.
        val canDonate = st.inv.keys.filter { it !in st.museum &&
            (data.fishById.containsKey(it) || data.items[it]?.cat in okCats) }
        if (canDonate.isNotEmpty()) rows.add(Row("可捐 ${canDonate.size} 种，每件一次，捐一件给 100 文。", "noop"))

        var opened = false
        for ((cat, title) in museumGroups) {
            val ids = canDonate.filter {
                (data.fishById.containsKey(it) && cat == "fish") || (data.items[it]?.cat ?: "") == cat
            }
            if (ids.isEmpty()) continue
            rows.addAll(fold("museum_$cat", title, ids.map { id ->
                lrt(
                    "捐${data.nameOf(id)}（有 ${st.count(id)} 个）",
                    "donate:$id",
                    "",
                    data.nameOf(id),
                    "有 ${st.count(id)} 个"
                )
            }, !opened))
            opened = true
        }
        if (rows.isEmpty()) rows.add(Row("能捐的都捐完了，或者仓库里还没有能进馆的东西。", "noop"))
        return rows
    }

    /**
     * Friends are listed first. Then the rest of the village, skipping anyone who is already a
     * friend. The village group starts open only when there are no friends.
     */
    private fun socialRows(): List<Row> {
        val out = ArrayList<Row>()
        val friendUids = friends.map { it.uid }.toHashSet()
        val friendRows = ArrayList<Row>()
        friends.forEachIndexed { i, f ->
            val crop = if (f.hasCrop) "，地里有作物" else ""
            val wat = if (f.watered) "，今天浇过了" else ""
            friendRows.add(lrt("${f.name}，第 ${f.day} 天，${f.wealth} 文$crop$wat",
                "friend:$i", if (f.hasCrop) "有作物" else if (f.watered) "浇过了" else "", f.name, "第 ${f.day} 天"))
        }
        out.addAll(fold("social_friends", "好友", friendRows, true))
        val rosterRows = ArrayList<Row>()
        for (f in roster) {
            if (f.uid in friendUids) continue
            val idle = if (f.idle > 0) "，${f.idle} 天没来了" else ""
            rosterRows.add(lrt("${f.name}，第 ${f.day} 天，${if (f.online) "在线" else "离线"}$idle",
                "neighbor:${f.uid}", if (f.online) "在线" else "离线", f.name, "第 ${f.day} 天"))
        }
        out.addAll(fold("social_roster", "村里其他人", rosterRows, friends.isEmpty()))
        if (out.isEmpty()) out.add(Row("村里还没有别人。去房间或大厅加个好友。", "noop"))
        return out
    }

    /**
     * Looks the uid up in the village list first, then in the friends list. It fills the neighbour
     * card and sends a "peek" request, whose reply sets nbBrief.
     */
    private fun openNeighbor(uid: Int): String {
        if (uid <= 0) return say("这个人的号不对，看不到他家。")
        val f = roster.firstOrNull { it.uid == uid } ?: friends.firstOrNull { it.uid == uid }
            ?: return say("名册里已经没有这个人了，回上一屏刷新看看。")
        nbUid = f.uid; nbName = f.name; nbDay = f.day; nbOnline = f.online
        // Counts as watered when the list says so, or when this device already watered that
        // neighbour today.
        nbIdle = f.idle; nbWatered = f.watered || nbWateredToday(f.uid)
        nbBrief = ""
        social.addLast("peek|$uid")
        go(Sc.NEIGHBOR)
        return say("${f.name}家。${whoLine(f)}正在问：他家的地现在怎么样…")
    }

    private fun whoLine(f: Friend): String {
        val p = if (f.online) "在线" else "离线"
        val idle = if (f.idle > 0) "${f.idle} 天没来了，" else ""
        return "第 ${f.day} 天，$p，$idle"
    }


    /**
     * 邻居卡：一张名片加几个入口。
     */
    private fun neighborRows(): List<Row> {
        val out = ArrayList<Row>()
        out += Row("$nbName$nbDay" +
            (if (nbOnline) "" else "") +
            (if (nbIdle > 0) "$nbIdle" else ""),
            "noop")
        val brief = if (nbBrief.isEmpty()) "他家的地：还没问回来" else nbBrief
        out += lrt(brief, "", "", brief)
        out += Row(if (nbWatered) "$nbName" else "帮他浇水（你得 50 文）",
            if (nbWatered) "noop" else "nwater")
        out += Row("$nbName", "ngift")
        out += Row("想进他院子，在大厅点他的名字。", "noop")
        return out
    }

    private fun neighborPeek(): String {
        if (nbUid <= 0) return say("先挑一个人。")
        social.addLast("peek|$nbUid")
        return say("正在问他家的地…")
    }

    /**
     * The flag key is the bare uid and holds the day number of the last watering.
     */
    private fun nbWateredToday(uid: Int): Boolean = uid > 0 && st.flags["$uid"] == "${st.day}"

    /**
     * Once per neighbour per day, tracked both in memory and in a saved flag. It pays 50, marks
     * the village list entry and queues a "water" request.
     */
    private fun neighborWater(): String {
        if (nbUid <= 0) return say("先挑一个人。")
        if (nbWatered || nbWateredToday(nbUid)) {
            nbWatered = true
            return say("$nbName")
        }
        nbWatered = true; st.flags["$nbUid"] = "${st.day}"
        command = "save"
        roster.firstOrNull { it.uid == nbUid }?.watered = true
        st.earn(50)
        st.bump("help", 1)
        social.addLast("water|$nbUid")
        sfx("farm_ui_confirm")
        return say("${nbName}浇了水。他下次进园会看到，你也得 50 文。")
    }

    /**
     * Opens the first listed bag category that has items, in a mode where the next pick becomes a
     * gift to the neighbour.
     */
    private fun neighborGift(): String {
        if (nbUid <= 0) return say("先挑一个人。")
        // 取第一个有东西的仓库分类打开，让玩家从里面挑礼物
        val all = listOf("crop", "fish", "food", "animal_product", "processed", "gift", "misc", "", "", "material")
        val pick = all.firstOrNull { bagItems(it).isNotEmpty() } ?: return say("仓库里没有能送人的东西。")
        bagMode = 3
        go(Sc.BAG_CAT, pick)
        return say("$nbName")
    }

    /**
     * Takes one unit and queues a "gift" request. The item is delivered through the server, so
     * nothing is added locally.
     */
    private fun giveGiftToNeighbor(itemId: String): String {
        val uid = nbUid; if (uid <= 0) return say("先挑一个人。")
        if (st.count(itemId) <= 0) return say("")
        if (!st.take(itemId, 1)) return say("")
        st.bump("gift", 1)
        social.addLast("gift|$uid|$itemId|1")
        sfx("farm_ui_confirm")
        return say("$nbName${data.nameOf(itemId)}，等他上线就能收到。")
    }

    private fun friendRows(): List<Row> {
        val out = ArrayList<Row>()
        if (friendCrops.isEmpty()) {
            out += Row("${friendName}的地里现在没有作物。", "noop")
        } else {
            var i = 0
            for (crop in friendCrops) {
                i++
                out += Row("$i$crop", "noop")
            }
        }
        out += Row(if (friendWatered) "今天已经帮他浇过了" else "帮他浇水（你得 50 文）", "waterfriend")
        return out
    }

    private fun helpRows(): List<Row> = listOf(
        Row("上下滑听，左右翻页，确认就做，返回上一层。", "noop"),
        Row("写着「已收起」的，按一下就能展开。", "noop"),
        Row("农场：荒地先耕、播种、浇水，作物按天长。", "noop"),
        Row("体力没了就回主界面睡到明天，睡着会存档。", "noop"),
        Row("集市：挑货、定价、上架，三步走完就摆上了。", "noop"),
        Row("", "noop"),
        Row("钓鱼：听到「咬钩」立刻按确认，慢了就跑了。", "noop"),
        Row("矿洞：挖到怪就攻击或逃跑，越深矿越好。", "noop"),
        Row("村民都是真人，能看他家的地、浇水和送礼。", "noop"),
        Row("图鉴、成就、博物馆会自动累计，够了去领钱。", "noop")
    )

    /**
     * Called by the host with the current time. Leaving the pond silently drops the line. The
     * clock is moved on. While fishing, the bite window opens once biteAt is reached, and the fish
     * escapes once the window has passed.
     */
    fun tick(dtMs: Long, now: Long): String {
        // 离开鱼塘就收竿
        if (fishing && screen != Sc.POND) {
            fishing = false
            fishWindow = 0L
            return ""
        }
        var s = clockTick(now)
        if (fishing) {
            val window = fishWindow
            if (window == 0L) {
                // Opening the window plays a sound. The window lasts fishWindowMs from this
                // moment.
                if (now >= biteAt) {
                    fishWindow = now + fishWindowMs
                    sfx("farm_ui_count_up")
                    return say("")
                }
            } else if (now > window) {
                fishing = false
                fishWindow = 0L
                sfx("farm_ui_disabled")
                s = say("鱼跑了。再抛一次吧。")
            }
        }
        return s
    }

    /**
     * The first call after a recalibration only anchors the clock. After that, each 500 ms of real
     * time is one game minute, at most 120 minutes per call. For example, 2.3 s after the anchor
     * gives 4 minutes and keeps 300 ms for the next call.
     */
    private fun clockTick(now: Long): String {
        var s = ""
        if (clockWallAt == 0L) {
            clockWallAt = now
            clockSlot = st.minutes / 180
            return ""
        }
        // 每 500 毫秒走一分钟，一次最多补 120 分钟，停在 23:59
        var i = 0
        while (now - clockWallAt >= 500L && i < 120) {
            clockWallAt += 500L
            i++
            if (st.minutes < 1439) {
                st.minutes = st.minutes + 1
            }
            // On reaching 23:59 the clock stops and re-anchors to now, so time spent waiting past
            // midnight is not caught up later.
            if (st.minutes < 1439) continue
            clockWallAt = now
            // The late-night warning is given at most once per day.
            if (!lateWarned()) {
                st.flags["lateWarn"] = st.day.toString()
                s = "已经半夜十一点五十九了。回主界面睡到明天吧，站在这儿等到天亮也没用。"
            }
            break
        }
        // 每三小时一个时段，换时段时重掷天气
        val slot = st.minutes / 180
        if (clockSlot < 0) {
            clockSlot = slot
            return s
        }
        // The weather may change only when the three-hour slot changes, and only before 22:00. A
        // changed weather is announced, and rain sets the "rainToday" flag to the day number.
        if (slot != clockSlot) {
            clockSlot = slot
            if (st.minutes < 1439 && st.minutes < 1320) {
                val weather = st.weather
                val next = TaoyuanRules.nextWeather(st.season(), rnd)
                weatherRolls++
                if (next != weather) {
                    st.weather = next
                    if (TaoyuanRules.rainy(next)) {
                        st.flags["rainToday"] = st.day.toString()
                    }
                    pushSpeech("${st.weatherCn()}")
                }
            }
        }
        return s
    }

    /**
     * Parses a social reply. When every record's seventh field is "-", the reply is the village
     * list, read as uid, name and day, online status in the eighth field (online unless "0") and
     * idle days in the ninth. Otherwise it is the friend list, read as uid, name, day, wealth,
     * watered, has-crop and snapshot. Records with fewer than two fields are skipped.
     */
    fun loadSocial(tsv: String): String {
        val rows = ArrayList<List<String>>()
        for (line in tsv.split(*charArrayOf())) {
            if (line.isBlank()) continue
            val cols = line.split(*charArrayOf())
            if (cols.size >= 2) rows += cols
        }
        // 第 7 列全是 "-" 的是村民名单，否则是好友列表
        if (rows.isNotEmpty() && rows.all { it.getOrElse(6) { "" } == "-" }) {
            roster.clear()
            for (cols in rows) {
                val friend = Friend()
                friend.uid = cols[0].toIntOrNull() ?: 0
                friend.name = cols[1]
                friend.day = cols.getOrElse(2) { "0" }.toIntOrNull() ?: 0
                friend.snap = ""
                friend.online = cols.getOrElse(7) { "1" } != "0"
                friend.idle = cols.getOrElse(8) { "0" }.toIntOrNull() ?: 0
                roster += friend
            }
            if (roster.isEmpty()) return "村里还没有别人。"
            return "${roster.size}"
        }
        friends.clear()
        for (cols in rows) {
            val friend = Friend()
            friend.uid = cols[0].toIntOrNull() ?: 0
            friend.name = cols[1]
            friend.day = cols.getOrElse(2) { "0" }.toIntOrNull() ?: 0
            friend.wealth = cols.getOrElse(3) { "0" }.toLongOrNull() ?: 0L
            friend.watered = cols.getOrElse(4) { "0" } == "1"
            friend.hasCrop = cols.getOrElse(5) { "0" } == "1"
            friend.snap = cols.getOrElse(6) { "" }
            friends += friend
        }
        if (friends.isEmpty()) return "还没有好友。"
        return "${friends.size}"
    }

    /**
     * Adds a gift from a friend to storage. A blank item or a quantity of 0 or less is ignored and
     * returns "".
     */
    fun receiveGift(itemId: String, qty: Int): String {
        if (itemId.isNotBlank() && qty > 0) {
            st.add(itemId, qty)
            sfx("farm_ui_confirm")
            return "收到好友送的${data.nameOf(itemId)}$qty，已经放进仓库。"
        }
        return ""
    }

    /**
     * The comma-separated status sent to friends: player, money, day, ripe plots, animals, museum
     * count, then crop names joined with colons. openFriendRow reads the crops back from the
     * seventh field.
     */
    fun snapshot(): String {
        val ready = st.plots.count { TaoyuanRules.ready(it, data.cropById[it.cropId]) }
        val crops = st.plots.filter { it.cropId.isNotEmpty() }
            .map { data.cropById[it.cropId]?.name ?: it.cropId }
            .joinToString(":")
        return "${st.player},${st.money},${st.day},$ready,${st.animals.size},${st.museum.size},$crops"
    }

    // 集市数据
    class StallItem(var seller: Int, var sellerName: String, var itemId: String, var price: Int, var qty: Int, var idx: Int)

    // 好友/串门
    class Friend(
        var uid: Int = 0, var name: String = "", var day: Int = 0,
        var wealth: Long = 0, var watered: Boolean = false, var hasCrop: Boolean = false,
        var snap: String = "", var online: Boolean = true, var idle: Int = 0
    )

    /**
     * label is the spoken text, key the dispatch string and cols short column texts. tag is a
     * short status, kind a layout variant, and fold marks a collapsed group header.
     */
    class Row(
        val label: String,
        val key: String,
        val cols: List<String> = emptyList(),
        val tag: String = "",
        val kind: Int = 0,
        val fold: Boolean = false
    )

    // 把服务器那边一条社交回执翻成大白话
    fun socialResult(tsv: String): String {
        if (tsv.isBlank()) return ""
        val p = tsv.split('|')
        return when (p[0]) {
            "ok" -> ""
            "error" -> say(p.getOrElse(1) { "服务器那边没成功。" })
            "mkt" -> mktResult(p)
            "peek" -> {
                // An empty peek result is replaced with a default phrase, and it becomes the
                // neighbour card's brief.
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

    /**
     * A message from the server replaces the default text and clears any remembered purchase.
     * Buying, listing and taking down all ask the host to resync.
     */
    private fun mktResult(p: List<String>): String {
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
        if (extra.isNotEmpty()) { pendingBuyItem = ""; pendingBuyPrice = 0; return say(extra) }
        return if (toast.isEmpty()) "" else say(toast)
    }

    /**
     * "q" stores the points balance, and -1 means it could not be fetched. A successful "exc" asks
     * for a resync so the new money shows up.
     */
    private fun payResult(p: List<String>): String {
        return when (p.getOrElse(1) { "" }) {
            "q" -> {
                val n = p.getOrElse(2) { "-1" }.toIntOrNull() ?: -1
                points = n
                if (n >= 0) say("你有 ${n} 积分。") else say("积分没查到，可能是没登录或没联网。")
            }
            "exc" -> {
                val ok = p.getOrElse(2) { "" } == "ok"
                val msg = p.getOrElse(3) { "" }
                if (ok) { command = "resync"; say(if (msg.isEmpty()) "换好了，钱已经进你的钱袋。" else msg) }
                else say(if (msg.isEmpty()) "这次没换成。" else msg)
            }
            else -> ""
        }
    }

    // 调试用：整个状态导成一行
    fun dump(): String {
        // Calls rows(), so dumping also clamps the focus and republishes TaoyuanRows.
        val r = rows()
        // The row field shows "-" with no rows, otherwise sel over count, for example "2/5".
        return "院子=${st.yard} 日期=${st.dateText()} 天气=${st.weatherCn()} 钱=${st.money} 体力=${st.stamina}/${st.maxStamina} 屏=${screen} 行=${if (r.isEmpty()) "-" else "$sel/${r.size}"} 项=${cur()?.label ?: "-"} 田地=${st.plots.count { it.unlocked }} 熟=${st.plots.count { TaoyuanRules.ready(it, data.cropById[it.cropId]) }} 仓库种数=${st.inv.size} 好友=${friends.size} 村里=${roster.size} 矿=${maxMine}"
    }

    /**
     * The opening line. When the yard has no name yet, the to-do summary is replaced by a naming
     * prompt and the host is asked to collect a name.
     */
    fun startText(): String {
        val start = fieldTodo()
        val head = "${st.yard}，${st.dateText()}，${st.weekCn()}，${st.hhmm()}，${st.weatherCn()}。你有 ${st.money} 文，体力 ${st.stamina}。"
        return if (needYardName()) { command = "askyard"; head + "先给你的院子取个名字吧，默认叫桃园清城。" }
        else head + start
    }

}
