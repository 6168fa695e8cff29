package com.torrato.ddz

import java.util.ArrayDeque

// This excerpt is one part of the TaoyuanGame class. It covers the heart events, the
// order and achievement claims, the museum donations and stages, and the friend actions.
// Members declared in other parts that this code uses:
//   fun getMaxMine(): Int
//   private fun say(s: String): String
//   private fun sfx(name: String)
//   fun pushSpeech(s: String)
//   fun go(sc: Sc, s: String? = null)
//   private fun sayBack(): String
//   private fun bagItems(cat: String): List<String>
//   class Friend
//   private class Nav
class TaoyuanGame {

    private val data: TaoyuanData
    private var st: TaoyuanState

    private var heart: TaoyuanData.Heart? = null
    private var heartScene = 0
    private var heartChoiceRow = -1
    private var pendingHeart = ""

    private var friendIdx = -1
    private var friendName = ""
    private val friendCrops = ArrayList<String>()
    private val social = ArrayDeque<String>()
    private val friends = ArrayList<Friend>()
    private val stack = ArrayDeque<Nav>()

    /** 博物馆各档奖励：(要捐满的件数, 奖励的钱, 附加物件)。 */
    private val MUSEUM_STAGES: List<Triple<Int, Long, String>>

    enum class Sc {
        HOME, FIELD, SEED, BAG, BAG_CAT, SHOP, SHOP_LIST, COOK,
        MACHINE, PROC, ANIMALS, ANIMAL_BUY, POND, MINE,
        NPC, NPC_ONE, HEART, ORDERS, ACH, MUSEUM, SOCIAL, FRIEND, HELP,
        MARKET, MYSTALL, LIST_PICK, LIST_PRICE, EXCHANGE, FORAGE, GUIDE, NEIGHBOR
    }

    private var screen = Sc.HOME
    private var sel = 0

    private var command: String? = null

    /** heart/need 是好感门槛；seen 标记已经看过的心事，避免刷。 */
    private fun maybeHeart(n: TaoyuanData.NpcDef) {
        // Only one heart event per day. The flag holds the day on which a heart last finished, so
        // a match means today's has already played.
        if (st.flags["heartToday"] == st.day.toString()) return
        val aff = st.npcAff[n.id] ?: 0
        val pending = data.hearts.filter { it.npc == n.id && it.need <= aff && it.id !in st.heartsSeen }
        // When several thresholds are met, the lowest-need unseen heart comes first, so the tiers
        // play in order.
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
        // Every play starts from scene 0 with no choice row.
        heart = h; heartScene = 0; heartChoiceRow = -1
        go(Sc.HEART)
        return sayHeart()
    }

    private fun sayHeart(): String {
        val h = heart ?: return "心事结束了。"
        if (heartScene >= h.scenes.size) {
            // 心事说完：记为已看、今天不再弹，回到 NPC_ONE。
            st.heartsSeen.add(h.id)
            st.flags["heartToday"] = st.day.toString()
            heart = null
            if (stack.isNotEmpty()) stack.removeLast()
            screen = Sc.NPC_ONE; sel = 0
            sfx("farm_ui_confirm")
            return say("心事说完了。")
        }
        val sc = h.scenes[heartScene]
        // Every shown scene starts its choice row at 0.
        heartChoiceRow = 0
        return say(sc.text)
    }
    private fun heartNext(): String {
        val h = heart ?: return "心事结束了。"
        if (heartScene >= h.scenes.size) return sayHeart()
        heartScene += 1
        return sayHeart()
    }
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
                // After the last choice nothing is appended and heartScene equals scenes.size, so
                // the next heartNext or heartChoose call goes to sayHeart, which marks the heart
                // as seen.
                val more = if (heartScene < h.scenes.size) " " + h.scenes[heartScene].text else ""
                return say(c.response + more)
            }
            return say("没有这个选项。")
        }
        // An index past the last scene lands here, and sayHeart then ends the heart.
        return sayHeart()
    }

    private fun fulfill(i: Int): String {
        if (i !in st.orders.indices) return say("没有这张订单。")
        val o = st.orders[i]
        if (o.done) return say("这张已经交过了。")
        // The count is checked before take, so a short order removes nothing.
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

    private var friendWatered = false

    /** 成就进度：把 cond 字段的不同写法映射到对应的统计。 */
    private fun achProgress(a: TaoyuanData.Ach): Int = when (a.cond.trim()) {
        "cropHarvest" -> st.stat("harvest")
        "fishCaught" -> st.stat("fish")
        "skillLevel" -> TaoyuanRules.skillLevel(st, TaoyuanRules.skillKindOf(a.desc))
        "recipesCooked" -> st.stat("cook")
        "animalCount" -> st.animals.size
        "mineFloor" -> getMaxMine()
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
        "skullCavernFloor" -> if (getMaxMine() > 50) getMaxMine() else 0
        else -> st.stat(a.cond)   // 其他条件直接按统计键取值
    }

    private fun claimAch(id: String): String {
        val a = data.achById[id] ?: return say("没有这个成就。")
        if (id in st.achs) return say("这个成就已经领过了。")
        // This runs before progress is computed, so an entry with count 0 can never be claimed for
        // free.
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
        // When take fails, nothing is recorded, bumped or paid.
        if (!st.take(id, 1)) return say("没有这件东西。")
        st.museum.add(id)
        st.bump("donate", 1)
        st.earn(100)
        sfx("farm_ui_confirm")
        // A missing or non-numeric flag counts as stage 0.
        val stage = st.flags["museumStage"]?.toIntOrNull() ?: 0
        // This is only a hint. Claiming stays a separate step, and ready is false once every stage
        // is taken.
        val ready = stage < MUSEUM_STAGES.size && st.museum.size >= MUSEUM_STAGES[stage].first
        val hint = if (ready) "够第 ${stage + 1} 档奖了，在上面按一下就能领。" else ""
        return say("把${data.nameOf(id)}捐给了博物馆。已捐 ${st.museum.size} 件，奖励 100 文。$hint")
    }

    /** 博物馆奖品的附加说明：铱矿写 5 个，其他物件写 1 个，没有就不写。 */
    private fun extraText(extra: String): String =
        if (extra.isEmpty()) "" else if (extra == "iridium_ore") "，铱矿 5 个" else "，${data.nameOf(extra)} 1 个"

    /** 领取下一档博物馆奖励，捐满这一档的件数才发。 */
    private fun claimMuseumStage(): String {
        val stage = st.flags["museumStage"]?.toIntOrNull() ?: 0
        if (stage >= MUSEUM_STAGES.size) return say("博物馆的奖都领完了，谢谢你把整座馆填满。")
        val (need, money, extra) = MUSEUM_STAGES[stage]
        // For example, need 20 with 17 donated reports 3 missing.
        if (st.museum.size < need) return say("这一档要捐满 $need 件，你还差 ${need - st.museum.size} 件。")
        st.earn(money)
        when {
            // Iridium ore pays 5, which matches the text from extraText.
            extra == "iridium_ore" -> st.add(extra, 5)
            extra.isNotEmpty() -> st.add(extra, 1)
        }
        // Each claim advances one stage, even if the donation count already covers later stages.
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
        // Field 6 of the snapshot is a colon-separated crop list. With fewer than 7 fields or a
        // blank field the list stays empty.
        if (parts.size >= 7 && parts[6].isNotBlank()) {
            friendCrops.addAll(parts[6].split(':').filter { it.isNotBlank() })
        }
        // The watered state comes from the friend, so help already given today still blocks a
        // second watering.
        friendWatered = f.watered
        go(Sc.FRIEND)
        return sayBack()
    }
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
    private fun giftToFriend(i: Int): String {
        val f = friends.getOrNull(i) ?: return say("没有这个好友。")
        // Only one item is gifted: the first crop, otherwise the first fish.
        val it = bagItems("crop").firstOrNull() ?: bagItems("fish").firstOrNull()
            ?: return say("仓库里没有能送人的东西。")
        if (!st.take(it, 1)) return say("没有了。")
        // Queue entry format is gift|uid|item|count. Water entries use water|uid.
        social.addLast("gift|${f.uid}|$it|1")
        sfx("farm_ui_confirm")
        return say("给${f.name}送了 1 个${data.nameOf(it)}，等他上线就能收到。")
    }

}
