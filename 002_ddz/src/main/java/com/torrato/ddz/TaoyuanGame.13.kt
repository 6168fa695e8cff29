package com.torrato.ddz

import java.util.ArrayDeque

class TaoyuanGame(
    private val data: TaoyuanData,
    order: List<String>
) {

    enum class Sc {
        HOME, FIELD, SEED, BAG, BAG_CAT, SHOP, SHOP_LIST, COOK, MACHINE, PROC,
        ANIMALS, ANIMAL_BUY, POND, MINE, NPC, NPC_ONE, HEART, ORDERS, ACH,
        MUSEUM, SOCIAL, FRIEND, HELP, MARKET, MYSTALL, LIST_PICK, LIST_PRICE,
        EXCHANGE, FORAGE, GUIDE, NEIGHBOR
    }

    private var st: TaoyuanState = TaoyuanState()

    private var nbUid = 0; private var nbName = ""; private var nbDay = 0
    private var nbOnline = false; private var nbIdle = 0; private var nbWatered = false
    private var nbBrief = ""

    private val social: ArrayDeque<String> = ArrayDeque()
    private val friends: ArrayList<Friend> = arrayListOf()

    private val roster: ArrayList<Friend> = arrayListOf()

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

    private fun guideDetail(i: Int): String {
        val cats = guideCats(); val (label, ids) = cats.getOrNull(i) ?: return say("这一档没有内容。")
        val seen = HashSet<String>()
        // A thing counts as seen when stats holds a key "discovered_" plus its id.
        for (k in st.stats.keys) if (k.startsWith("discovered_")) seen.add(k.substring("discovered_".length))
        val miss = ids.filter { it !in seen }
        if (miss.isEmpty()) return say("${label}这一档已经收齐了，${ids.size} 种全见过。")
        // The lookup table is chosen by position, so 0, 1 and 2 must stay crops, fish and recipes
        // in the order guideCats builds; any other index goes to items. An id with no name falls
        // back to the raw id.
        fun nameOf(id: String): String = when (i) {
            0 -> data.cropById[id]?.name
            1 -> data.fishById[id]?.name
            2 -> data.recipes.firstOrNull { it.id == id }?.name
            else -> data.items[id]?.name
        } ?: id
        val show = miss.take(5).joinToString("、") { nameOf(it) }
        return say("${label}还差 ${miss.size} 种，比如 $show。")
    }

    private fun guideRows(): List<Row> {
        val seen = HashSet<String>()
        for (k in st.stats.keys) {
            if (k.startsWith("discovered_")) seen.add(k.substring("discovered_".length))
        }
        val all = data.crops.size + data.fish.size + data.recipes.size + data.items.size
        // Built first but added after the per-category rows, so the overall share sits below them.
        val rep = Row(
            "见过的 ${seen.size} 种，占全部 ${all} 种的 ${tenth(seen.size, all)}%。",
            "noop")
        val rows = ArrayList<Row>()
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
        // Integer per-mille first, then one decimal: 1 of 3 gives 333, shown as "33.3"; 1 of 2000
        // gives 0, shown as "不到 0.1". n * 1000 stays within Int only while n is below about
        // 2,147,483.
        val t = (n * 1000) / of
        return if (t == 0) "不到 0.1" else (t / 10.0f).toString()
    }

    private val MUSEUM_STAGES: List<Triple<Int, Long, String>>
    private val museumGroups: List<Pair<String, String>>

    private fun museumRows(): List<Row> {
        val rows = ArrayList<Row>()
        // A missing or non-numeric flag counts as stage 0. Any index past the last stage means
        // every stage is claimed.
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
        // Only items not yet donated qualify, and only fish or items whose category is in okCats.
        val canDonate = st.inv.keys.filter { it !in st.museum &&
            (data.fishById.containsKey(it) || data.items[it]?.cat in okCats) }
        if (canDonate.isNotEmpty()) rows.add(Row("可捐 ${canDonate.size} 种，每件一次，捐一件给 100 文。", "noop"))

        var opened = false
        for ((cat, title) in museumGroups) {
            val ids = canDonate.filter {
                (data.fishById.containsKey(it) && cat == "fish") || (data.items[it]?.cat ?: "") == cat
            }
            if (ids.isEmpty()) continue
            // Only the first non-empty group starts unfolded.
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
        // The roster fold starts open only when there are no friends to show above it.
        out.addAll(fold("social_roster", "村里其他人", rosterRows, friends.isEmpty()))
        if (out.isEmpty()) out.add(Row("村里还没有别人。去房间或大厅加个好友。", "noop"))
        return out
    }

    private fun openNeighbor(uid: Int): String {
        if (uid <= 0) return say("这个人的号不对，看不到他家。")
        // The roster is searched before friends, so roster data wins when a uid is in both.
        val f = roster.firstOrNull { it.uid == uid } ?: friends.firstOrNull { it.uid == uid }
            ?: return say("名册里已经没有这个人了，回上一屏刷新看看。")
        nbUid = f.uid; nbName = f.name; nbDay = f.day; nbOnline = f.online
        nbIdle = f.idle; nbWatered = f.watered || nbWateredToday(f.uid)
        // Cleared so the previous neighbour's summary is not shown for this one.
        nbBrief = ""
        // Queues a peek entry for this uid on the social deque.
        social.addLast("peek|$uid")
        go(Sc.NEIGHBOR)
        return say("${f.name}家。${whoLine(f)}正在问：他家的地现在怎么样…")
    }

    private fun whoLine(f: Friend): String {
        val p = if (f.online) "在线" else "离线"
        val idle = if (f.idle > 0) "${f.idle} 天没来了，" else ""
        // Ends with a comma so the caller can continue the sentence.
        return "第 ${f.day} 天，$p，$idle"
    }

}
