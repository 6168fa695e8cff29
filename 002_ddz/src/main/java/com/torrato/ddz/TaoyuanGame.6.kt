package com.torrato.ddz

import java.util.Random

// Mining, monster fighting, villager talk and gift logic of TaoyuanGame.
// Members used here that are declared elsewhere in the class:
//   private fun say(s: String): String
//   private fun sfx(name: String)
//   fun go(sc: Sc, s: String? = null)
//   private fun noStamina(): String
//   private fun advanceMinutes(m: Int)
//   private fun maybeHeart(n: TaoyuanData.NpcDef)
//   fun setMaxMine(v: Int)
class TaoyuanGame {

    enum class Sc {
        HOME, FIELD, SEED, BAG, BAG_CAT, SHOP, SHOP_LIST, COOK, MACHINE, PROC,
        ANIMALS, ANIMAL_BUY, POND, MINE, NPC, NPC_ONE, HEART, ORDERS, ACH, MUSEUM,
        SOCIAL, FRIEND, HELP, MARKET, MYSTALL, LIST_PICK, LIST_PRICE, EXCHANGE,
        FORAGE, GUIDE, NEIGHBOR
    }

    val data = TaoyuanData
    private var rnd = Random()
    private var st = TaoyuanState()

    private var mineDepth = 1
    private var mobHp = 0; private var mobAtk = 0; private var mobName = ""

    // ===== Mine =====
    private fun oreTable(zone: Int): List<Pair<String, Int>> = when (zone) {
        0 -> listOf("stone" to 47, "coal" to 30, "crystal_ore" to 10, "gold_ore" to 5, "quartz" to 8)
        1 -> listOf("stone" to 25, "coal" to 22, "crystal_ore" to 20, "gold_ore" to 20, "shadow_ore" to 5, "jade" to 8)
        2 -> listOf("coal" to 15, "crystal_ore" to 25, "gold_ore" to 20, "shadow_ore" to 16, "diamond" to 10, "ruby" to 8, "moonstone" to 6)
        3 -> listOf("crystal_ore" to 10, "shadow_ore" to 11, "gold_ore" to 20, "diamond" to 24, "iridium_ore" to 19, "prismatic_shard" to 3, "obsidian" to 10, "ruby" to 3)
        else -> listOf("shadow_ore" to 6, "void_ore" to 24, "gold_ore" to 8, "diamond" to 28, "iridium_ore" to 22, "prismatic_shard" to 6, "obsidian" to 3, "dragon_jade" to 3)
    }
    private fun mineDig(): String {
        val cost = TaoyuanRules.costOf(5, st.pick)
        if (st.stamina < cost) return noStamina()
        st.stamina -= cost; advanceMinutes(15); st.bump("dig", 1)
        // Zone index: depths 1–20 give 0, 21–40 give 1, 81 and deeper give 4 or more (depth 150
        // gives 7), so every table lookup below must accept zones past 4.
        val zone = (mineDepth - 1) / 20
        val r = rnd.nextInt(100)
        sfx("farm_bd_hammer")
        // Encounter chance grows 4 points per zone: 12% in zone 0, 28% in zone 4, 40% at depth
        // 150.
        if (r < 12 + zone * 4) {
            val names = listOf("洞穴蝙蝠", "石头蟹", "冰霜鬼", "熔岩蜥", "水晶傀儡")
            // Zones 4 and up always use the last monster name; coerceIn keeps the index inside the
            // list.
            val nm = if (zone >= 4) "深渊蛇" else names[zone.coerceIn(0, names.size - 1)]
            // Zone 2 example: attack 16, health 56.
            mobName = nm; mobAtk = 6 + zone * 5; mobHp = 20 + zone * 18
            return say("挖出个$nm！它挡在前面。可以攻击、防御或者逃跑。")
        }
        val table = oreTable(zone)
        val total = table.sumOf { it.second }
        // Weighted roll. Zone 0 weights sum to 100; a roll of 80 passes stone (47) and coal (30),
        // leaving 3, which lands in crystal_ore.
        var pick = rnd.nextInt(total)
        var oreId = table.last().first
        for ((id, w) in table) { if (pick < w) { oreId = id; break }; pick -= w }
        // Below depth 50 a second roll replaces the ore: 4% ancient seed, 18% bone fragment.
        if (mineDepth > 50) {
            val b = rnd.nextInt(100)
            if (b < 4) oreId = "ancient_seed" else if (b < 22) oreId = "bone_fragment"
        }
        st.add(oreId, 1)
        setMaxMine(mineDepth)
        return say("挖到${data.nameOf(oreId)}，仓库里有 ${st.count(oreId)} 个。体力 ${st.stamina}。")
    }
    private fun mineDown(): String {
        // A live monster (mobHp above 0) blocks descending until it is beaten or fled from.
        if (mobHp > 0) return say("先把$mobName解决掉。")
        if (mineDepth >= 150) return say("已经到第 150 层了，下面没路了。")
        val cost = TaoyuanRules.costOf(2, st.pick)
        if (st.stamina < cost) return noStamina()
        st.stamina -= cost; advanceMinutes(3)
        val prev = mineZoneName(mineDepth)
        mineDepth++; setMaxMine(mineDepth); mobHp = 0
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
     * Name boundaries (20, 40, 50, 100) differ from the 20-level zone index used for ores and
     * monsters.
     */
    private fun mineZoneName(d: Int) = when { d <= 20 -> "浅矿层"; d <= 40 -> "晶簇层"; d <= 50 -> "暗影层"; d <= 100 -> "骷髅矿穴"; else -> "深渊" }
    private fun mineUp(): String { val d = mineDepth; mineDepth = 1; mobHp = 0; go(Sc.HOME); return say("从第 $d 层回到地面。") }
    private fun mobAct(kind: String): String {
        if (mobHp <= 0) return say("没有敌人。")
        // Weapon level 2 gives 13, so a hit deals 13–18.
        val baseDmg = st.weapon * 4 + 5
        return when (kind) {
            "atk" -> {
                val dmg = baseDmg + rnd.nextInt(6)
                mobHp -= dmg; sfx("farm_ui_act_pop")
                if (mobHp <= 0) {
                    // Depth 30 pays 600.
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
                    // The monster strikes back only while it survives; a zone 0 monster (attack 6)
                    // deals 1–4.
                    val edmg = (mobAtk - 2 - rnd.nextInt(4)).coerceAtLeast(0)
                    st.health = (st.health - edmg).coerceAtLeast(0)
                    // Falling at 0 health restores 20 health and 10 stamina and returns to depth
                    // 1.
                    if (st.health <= 0) { st.health = 20; st.stamina = 10; mineDepth = 1; mobHp = 0
                        say("被打倒了。醒来在洞口，掉了一些精神和体力。")
                    } else say("打了$mobName $dmg 点，它还剩 $mobHp。你被咬了 $edmg 点，健康 ${st.health}。")
                }
            }
            "def" -> {
                // Defending halves the monster's attack and never damages it; zone 0 damage is
                // 0–1.
                val edmg = (mobAtk / 2 - 2 - rnd.nextInt(3)).coerceAtLeast(0)
                st.health = (st.health - edmg).coerceAtLeast(0)
                if (st.health <= 0) { st.health = 20; st.stamina = 10; mineDepth = 1; mobHp = 0
                    say("被$mobName撞倒了。醒来在洞口，掉了些精神和体力。")
                } else { sfx("farm_ui_tap"); say("举盾挡住大半，还是被撞掉 $edmg 点。健康 ${st.health}。$mobName还剩 $mobHp。") }
            }
            "flee" -> { mobHp = 0; sfx("farm_ui_cancel"); say("退开了，$mobName没追上来。") }
            else -> say("不知道该怎么做。")
        }
    }

    // ===== 村民互动 =====
    private fun talkTo(id: String): String {
        val n = data.npcById[id] ?: return say("村里没这个人。")
        // One talk per villager per day; the day is stored before the affection gain.
        if (st.npcTalkDay[id] == st.day) { sfx("farm_ui_disabled"); return say("今天已经和${n.name}聊过了。明天再来，好感涨得更多。") }
        st.npcTalkDay[id] = st.day
        val aff = (st.npcAff[id] ?: 0) + 8
        st.npcAff[id] = aff; advanceMinutes(10); st.bump("talk", 1)
        sfx("farm_ui_confirm")
        val tier = when {
            aff >= 800 -> "bestFriend"
            aff >= 400 -> "friendly"
            aff >= 150 -> "acquaintance"
            else -> "stranger"
        }
        // A missing tier falls back to any available tier's lines.
        val lines = n.lines[tier] ?: n.lines.values.firstOrNull() ?: emptyList()
        var msg = if (lines.isEmpty()) "「今天的天气不错。」" else lines[rnd.nextInt(lines.size)]
        msg = msg.replace("{player}", st.player).replace("{title}", st.player)
        maybeHeart(n)
        return say("${n.name}：$msg 好感 $aff。")
    }

    private fun giveGift(id: String, itemId: String): String {
        val n = data.npcById[id] ?: return say("村里没这个人。")
        // The daily check comes before take, so a refused gift keeps the item.
        if (st.npcGiftDay[id] == st.day) return say("今天已经给${n.name}送过东西了。")
        if (!st.take(itemId, 1)) return say("没有这件东西。")
        val delta = when {
            n.loved.contains(itemId) -> 80
            n.liked.contains(itemId) -> 35
            n.hated.contains(itemId) -> -25
            else -> 8
        }
        st.npcGiftDay[id] = st.day
        // Gift affection stays within 0–1000; a hated item cannot push it below 0.
        val aff = ((st.npcAff[id] ?: 0) + delta).coerceIn(0, 1000)
        st.npcAff[id] = aff
        st.bump("gift", 1)
        sfx(if (delta > 0) "farm_ui_confirm" else "farm_ui_cancel")
        maybeHeart(n)
        val reaction = when { delta >= 80 -> "眼睛都亮了，这是他最喜欢的"; delta >= 35 -> "挺高兴"; delta < 0 -> "脸色不太好，好像不喜欢这个"; else -> "礼貌地收下了" }
        return say("把${data.nameOf(itemId)}送给了${n.name}，他$reaction。好感 $aff。")
    }

    private fun npcDetail(id: String): String {
        val n = data.npcById[id] ?: return say("不认识。")
        val aff = st.npcAff[id] ?: 0
        // Only the first three liked items are shown.
        val likedStr = n.liked.take(3).joinToString("、") { data.nameOf(it) }
        return say("${n.name}，${n.role}，性格${n.personality}。好感 $aff。生日 ${seasonCn(n.birthSeason)}季 ${n.birthDay} 日。喜欢：$likedStr。")
    }

    /**
     * Any unrecognised season string shows as winter.
     */
    private fun seasonCn(s: String) = when (s) { "spring" -> "春"; "summer" -> "夏"; "autumn" -> "秋"; else -> "冬" }
}
