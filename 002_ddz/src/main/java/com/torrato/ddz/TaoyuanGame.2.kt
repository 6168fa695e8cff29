package com.torrato.ddz

class TaoyuanGame {

    enum class Sc { HOME, FIELD, SEED, BAG, BAG_CAT, SHOP, SHOP_LIST, COOK, MACHINE, PROC, ANIMALS, ANIMAL_BUY, POND, MINE, NPC, NPC_ONE, HEART, ORDERS, ACH, MUSEUM, SOCIAL, FRIEND, HELP, MARKET, MYSTALL, LIST_PICK, LIST_PRICE, EXCHANGE, FORAGE, GUIDE, NEIGHBOR }

    private val data = TaoyuanData.load()
    private lateinit var st: TaoyuanState
    private var screen = Sc.HOME
    private var sel = 0
    private var pageNo = 0
    private var plotForSeed = 0
    private var bagMode = 0
    private var fishing = false
    private var pendingAct = ""
    private var pendingWhat = ""
    private var command = ""

    fun act(): String {
        // While a fish is on the hook at the pond, the main action always pulls the line, whatever
        // row is selected, and any pending confirmation is dropped.
        if (screen == Sc.POND && fishing) { setPendingAct(""); return fishPull() }
        // cur() is null when the current screen has no row to act on.
        val k = cur()?.key ?: return say("\u8fd9\u91cc\u6ca1\u6709\u53ef\u64cd\u4f5c\u7684\u4e1c\u897f\u3002")
        return dispatch(k)
    }
    fun actAlt(): String = cur()?.key?.let { alt(it) } ?: say("\u8fd9\u91cc\u6ca1\u6709\u53ef\u64cd\u4f5c\u7684\u4e1c\u897f\u3002")

    fun page(delta: Int): String {
        val total = rows().size
        // Nine rows per page. With nine or fewer rows, paging just moves the selection.
        if (total <= 9) return step(delta)
        // Ceiling division, so 20 rows make 3 pages (0..2).
        val pages = (total + 8) / 9
        val next = (pageNo + delta).coerceIn(0, pages - 1)
        // coerceIn holds the page at the first or last one, so an unchanged page means the list
        // edge was hit.
        if (next == pageNo) { sfx("farm_ui_scroll_end"); return say(if (delta > 0) "\u5DF2\u7ECF\u662F\u6700\u540E\u4E00\u9875\u3002" else "\u5DF2\u7ECF\u662F\u7B2C\u4E00\u9875\u3002") }
        pageNo = next
        // Selection jumps to the first row of the new page, e.g. page 2 selects row 18.
        sel = next * 9
        setPendingAct("")
        sfx("farm_ui_page_in")
        return focusText()
    }

    /**
     * A fish on the hook counts as pending too, alongside a two-press confirmation.
     */
    fun hasPending(): Boolean = pendingAct.isNotEmpty() || (screen == Sc.POND && fishing)

    fun pendingWhat(): String {
        if (pendingAct.isNotEmpty()) return pendingWhat
        if (screen == Sc.POND && fishing) return "\u63D0\u7AFF\uFF01\u9C7C\u5728\u94A9\u4E0A"
        return ""
    }

    fun tap(index: Int): String {
        // Out-of-range taps do nothing and return empty text.
        if (index < 0 || index >= rows().size) return ""
        // Moving to another row cancels any half-done confirmation, so a later press cannot finish
        // it.
        if (index != sel) { setPendingAct("") }
        sel = index
        // Keeps the page in step with the row, e.g. index 13 is on page 1.
        pageNo = index / 9
        sfx("farm_ui_focus")
        return focusText()
    }

    /**
     * Keys are "verb:argument". The first part picks the action and the second is passed on.
     */
    private fun dispatch(k: String): String {
        val p = k.split(':')
        when (p[0]) {
            "open" -> {
                // Anything after '#' is ignored, so several rows can open the same screen with
                // different keys.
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
        // Verbs with no case here fall through to this reply.
        return say("\u8fd9\u4e00\u9879\u8fd8\u4e0d\u80fd\u7528\u3002")
    }

    /**
     * The alternate action works on bigger amounts: recipes 5 at a time, buys 10, and items sell
     * the whole stack.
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

    private fun plotAct(i: Int): String {
        if (i < 0 || i >= st.plots.size) return say("\u6ca1\u6709\u8fd9\u5757\u5730\u3002")
        val plot = st.plots[i]
        if (!plot.unlocked) {
            // Price rises by 2000 per plot index, e.g. index 7 costs (7 - 5) * 2000 = 4000.
            val price = (i - 5) * 2000L
            // Money is checked on every press, so the second press fails if money was spent in
            // between.
            if (st.money < price) return say("\u8fd9\u5757\u5730\u8981 $price \u6587\uff0c\u4f60\u7684\u94b1\u4e0d\u591f\u3002")
            // A second press on the same locked plot confirms the purchase.
            if (pendingAct != "buyplot:$i") { setPendingAct("buyplot:$i"); pendingWhat = "\u82b1 $price \u6587\u4e70 ${i+1} \u53f7\u5730"; return say("${i+1} \u53f7\u5730\uff0c\u8981\u82b1 $price \u6587\u3002\u518d\u6309\u4e00\u6b21\u786e\u8ba4\u4e70\u4e0b\u3002") }
            // Clearing the pending key means a further press on this plot starts a new
            // confirmation.
            setPendingAct("")
            st.money -= price
            plot.unlocked = true
            sfx("farm_ui_confirm")
            st.bump("plots", 1)
            return say("\u4e70\u4e0b\u4e86 ${i+1} \u53f7\u5730\uff0c\u5171 ${st.plots.count { it.unlocked }} \u5757\u3002")
        }
        // Looked up before the empty check, so crop is null for an unplanted plot.
        val crop = data.cropById[plot.cropId]
        // An empty plot is tilled first (4 stamina, 10 minutes), then the next press opens seed
        // choice.
        if (plot.cropId.isEmpty()) {
            if (!plot.tilled) {
                if (st.stamina < 4) return noStamina()
                st.stamina -= 4; plot.tilled = true; advanceMinutes(10); sfx("farm_bd_hammer"); st.bump("till", 1)
                return say("\u8015\u597d\u4e86 ${i+1} \u53f7\u5730\u3002\u4f53\u529b ${st.stamina}\u3002")
            }
            // plotForSeed tells the seed screen which plot to plant.
            plotForSeed = i; go(Sc.SEED) ; return sayBack()
        }
        // Ripeness is checked before watering, so a ready plot is harvested, not watered.
        if (TaoyuanRules.ready(plot, crop)) return harvest(i)
        if (!plot.watered) {
            // Watering cost depends on the watering can.
            val cost = TaoyuanRules.costOf(2, st.can)
            if (st.stamina < cost) return noStamina()
            st.stamina -= cost; plot.watered = true; advanceMinutes(5); sfx("farm_ui_confirm"); st.bump("water", 1)
            return say("\u7ed9 ${i+1} \u53f7\u5730\u6d47\u4e86\u6c34\u3002${crop?.name}\uff0c${TaoyuanRules.growthText(plot, crop)}\u3002\u4f53\u529b ${st.stamina}\u3002")
        }
        sfx("farm_ui_disabled")
        return say("${i+1} \u53f7\u5730\u4eca\u5929\u5df2\u7ecf\u6d47\u8fc7\u4e86\u3002${crop?.name}\uff0c${TaoyuanRules.growthText(plot, crop)}\u3002")
    }

}
