/*
 * Parses a plain-text content table into immutable game data and builds lookup indexes over it.
 * `parse` reads each line, chooses a record type by the first token, and gathers the records into
 * lists plus one item map keyed by id. It then hands everything to the private constructor. The
 * constructor's `init` block fills the `*ById`, `cropBySeed` and `animalByType` maps, which back
 * the small lookup helpers. Build instances only through `parse`, so the indexes always match the
 * lists.
 */
package com.torrato.ddz

/**
 * 内容数据——作物/鱼种/合成/加工/机器/动物/商店/成就按行解析。
 *
 * 格式（空格分隔、多项逗号、键值对 id:n、# 注释行）：
 *   item  id 名字 类别 卖价  买价 体力 血量  种子作物(可空) 说明
 *   crop  id 种子id 名字 季节(多) 天数 卖价 种价 再收天 次数 深水0/1 巨大0/1 说明
 *   fish  id 名字 季节 天气(多) 难度 卖价 地点 说明
 *   recipe id 名字 需料(id:n,...) 体力 血量 解锁 说明
 *   hybrid id 名字 亲本a 亲本b 最低甜度 最低产量 结果 说明
 *   proc  id 名字 机器 原料 原n 成品 成n 天数 说明
 *   machine id 名字 造价 需材(id:n,...) 说明
 *   animal type 名字 建于(building id) 造价 产品id 产品名 天数
 *   shop  id 名字 店主 开门 关门 休息日(多) 休息天气(多) 说明
 *   ach   id 名字 说明 条件 所需N 奖金 启用(可空，0=关)
 */
class TaoyuanData private constructor(
    val crops: List<Crop>,
    val items: Map<String, Item>,
    val fish: List<Fish>,
    val recipes: List<Recipe>,
    val procs: List<Proc>,
    val machines: List<Machine>,
    val animals: List<AnimalDef>,
    val npcs: List<NpcDef>,
    val hearts: List<Heart>,
    val shops: List<Shop>,
    val achs: List<Ach>,
    val hybrids: List<Hybrid>
) {
    class AnimalDef(val type: String, val name: String, val building: String, val cost: Int,
                   val productId: String, val productName: String, val produceDays: Int)
    /**
     * `seedId` is the link that `cropBySeed` and `cropOfSeed` use to go from a seed item to the
     * crop it grows.
     */
    class Crop(val id: String, val name: String, val seedId: String,
               val seasons: List<String>, val days: Int, val sell: Int,
               val seedPrice: Int, val regrow: Int, val maxHarvest: Int,
               val deepWater: Boolean, val giant: Boolean, val desc: String) {
        /**
         * An empty `seasons` list means the crop grows in any season. With `[spring, summer]`,
         * "fall" gives false, while an empty list gives true for every season.
         */
        fun inSeason(season: String) = seasons.isEmpty() || season in seasons
    }
    /**
     * `cropId` and `desc` are "" when the item line omits them.
     */
    class Item(val id: String, val name: String, val cat: String, val sell: Int, val buy: Int,
               val stamina: Int, val health: Int, val cropId: String, val desc: String)
    class Fish(val id: String, val name: String, val seasons: List<String>, val weather: List<String>,
               val difficulty: String, val sell: Int, val location: String, val desc: String)
    class Recipe(val id: String, val name: String, val ings: List<Pair<String, Int>>,
                 val stamina: Int, val health: Int, val unlock: String, val desc: String)
    class Proc(val id: String, val name: String, val machine: String, val input: String, val inQty: Int,
               val output: String, val outQty: Int, val days: Int, val desc: String)
    class Machine(val id: String, val name: String, val money: Int, val costs: List<Pair<String, Int>>, val desc: String)
    class NpcDef(val id: String, val name: String, val role: String, val personality: String,
                 val birthSeason: String, val birthDay: Int,
                 val loved: List<String>, val liked: List<String>, val hated: List<String>,
                 val marriageable: Boolean, val lines: Map<String, List<String>>)
    class Heart(val id: String, val npc: String, val need: Int, val title: String, val scenes: List<Scene>) {
        class Scene(val text: String, val choices: List<Choice>)
        class Choice(val text: String, val affinity: Int, val response: String)
    }
    class Shop(val id: String, val name: String, val npcName: String, val open: Int, val close: Int,
               val closedDays: List<String>, val closedWeather: List<String>, val desc: String)
    /**
     * `enabled` is false only when the seventh field is literally "0". A missing field or any
     * other value leaves the achievement enabled.
     */
    class Ach(val id: String, val name: String, val desc: String, val cond: String, val count: Int, val money: Int,
               val enabled: Boolean = true)
    class Hybrid(val id: String, val name: String, val a: String, val b: String,
                 val minSweet: Int, val minYield: Int, val result: String, val desc: String)

    /**
     * These maps are declared above `init`, so they are already constructed when `init` fills
     * them. The crop maps are pre-sized from the crop count.
     */
    val cropById = HashMap<String, Crop>(crops.size * 2)
    val cropBySeed = HashMap<String, Crop>(crops.size * 2)
    val fishById = HashMap<String, Fish>(); val recipeById = HashMap<String, Recipe>()
    val procById = HashMap<String, Proc>(); val npcById = HashMap<String, NpcDef>()
    val animalByType = HashMap<String, AnimalDef>(); val shopById = HashMap<String, Shop>(); val achById = HashMap<String, Ach>()

    init {
        // If two crops share an id or a seed id, the later line in the text overwrites the earlier
        // one in these maps, while the lists keep both.
        for (c in crops) { cropById[c.id] = c; cropBySeed[c.seedId] = c }
        for (f in fish) fishById[f.id] = f
        for (r in recipes) recipeById[r.id] = r
        for (p in procs) procById[p.id] = p
        for (n in npcs) npcById[n.id] = n
        // Animals are indexed by `type`, not by an id, and a later duplicate type replaces the
        // earlier one.
        for (a in animals) animalByType[a.type] = a
        for (s in shops) shopById[s.id] = s
        for (a in achs) achById[a.id] = a
    }

    /**
     * Falls back to the raw id when the item is unknown, so callers always get a displayable
     * string.
     */
    fun nameOf(itemId: String): String = items[itemId]?.name ?: itemId

    /**
     * Looks up by the seed item's id, not the crop id. It returns null for any item that is not a
     * registered seed.
     */
    fun cropOfSeed(itemId: String): Crop? = cropBySeed[itemId]

    fun itemOf(id: String): Item? = items[id]

    companion object {
        /**
         * Builds a complete data set from the whole text in one pass. It does not fail on bad
         * input, because malformed lines are dropped one by one and the rest is still loaded.
         */
        fun parse(text: String): TaoyuanData {
            val crops = mutableListOf<Crop>(); val items = HashMap<String, Item>()
            val fish = mutableListOf<Fish>(); val recipes = mutableListOf<Recipe>()
            val procs = mutableListOf<Proc>(); val machines = mutableListOf<Machine>()
            val animals = mutableListOf<AnimalDef>()
            val npcs = mutableListOf<NpcDef>(); val hearts = mutableListOf<Heart>()
            val shops = mutableListOf<Shop>(); val achs = mutableListOf<Ach>()
            val hybrids = mutableListOf<Hybrid>()

            // Splitting on both '\n' and '\r' turns a CRLF ending into an extra empty piece, which
            // the `isEmpty` check below discards. Lines starting with '#' are comments.
            for (line in text.split('\n', '\r')) {
                if (line.isEmpty() || line[0] == '#') continue
                // Fields are separated by single spaces, so every field, the trailing description
                // included, must be one token. Two spaces in a row would yield an empty field and
                // shift all later positions.
                val t = line.split(' ')
                try {
                    // Each branch reads fixed positions, so a short line throws an index error and
                    // a non-number throws a number error. The catch below then drops that whole
                    // line. For `crop`, the seed id comes before the name in the text, while the
                    // constructor takes the name first. Unrecognised tags fall through and are
                    // ignored.
                    when (t[0]) {
                        "item" -> items[t[1]] = Item(t[1], t[2], t[3], t[4].toInt(), t[5].toInt(), t[6].toInt(), t[7].toInt(), t.getOrElse(8){""}, t.getOrElse(9){""})
                        "crop" -> crops += Crop(t[1], t[3], t[2], multi(t[4]), t[5].toInt(), t[6].toInt(), t[7].toInt(), t[8].toInt(), t[9].toInt(), t[10] == "1", t[11] == "1", t.getOrElse(12){""})
                        "fish" -> fish += Fish(t[1], t[2], multi(t[3]), multi(t[4]), t[5], t[6].toInt(), t[7], t.getOrElse(8){""})
                        "recipe" -> recipes += Recipe(t[1], t[2], pairs(t[3]), t[4].toInt(), t[5].toInt(), t.getOrElse(6){""}, t.getOrElse(7){""})
                        "hybrid" -> hybrids += Hybrid(t[1], t[2], t[3], t[4], t[5].toInt(), t[6].toInt(), t[7], t.getOrElse(8){""})
                        "animal" -> animals += AnimalDef(t[1], t[2], t[3], t[4].toInt(), t[5], t[6], t[7].toInt())
                        "proc" -> procs += Proc(t[1], t[2], t[3], t[4], t[5].toInt(), t[6], t[7].toInt(), t[8].toInt(), t.getOrElse(9){""})
                        "machine" -> machines += Machine(t[1], t[2], t[3].toInt(), pairs(t[4]), t.getOrElse(5){""})
                        // npc 与 heart 行在这里不加载
                        "npc", "heart" -> {}
                        "shop" -> shops += Shop(t[1], t[2], t[3], t[4].toInt(), t[5].toInt(), multi(t[6]), multi(t[7]), t.getOrElse(8){""})
                        "ach" -> achs += Ach(t[1], t[2], t[3], t[4], t[5].toInt(), t[6].toInt(), t.getOrElse(7){"1"} != "0")
                        else -> {}
                    }
                } catch (e: Throwable) {
                    // 格式不对的行直接跳过
                }
            }
            // The `npcs` and `hearts` lists reach the constructor exactly as they are here.
            return TaoyuanData(crops, items, fish, recipes, procs, machines, animals, npcs, hearts, shops, achs, hybrids)
        }

        private fun seedIdOf(cropId: String): String = "seed_$cropId"

        /**
         * Splits a comma list, trims each part and drops empty parts. For example,
         * "spring,,summer" gives [spring, summer], and a blank string gives an empty list.
         */
        private fun multi(s: String): List<String> = if (s.isBlank()) emptyList() else s.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        /**
         * Each "id:n" part becomes a pair, and a count that is not a number becomes 0. A part with
         * no ':' or with ':' first is dropped. For example, "wood:5,stone,:3,ore:x" gives
         * [(wood,5), (ore,0)].
         */
        private fun pairs(s: String): List<Pair<String, Int>> = if (s.isBlank()) emptyList() else s.split(',').mapNotNull { val i = it.indexOf(':'); if (i > 0) it.substring(0, i) to (it.substring(i+1).trim().toIntOrNull()?:0) else null }
        // 每行: 键~台词…
        private fun lines(s: String): Map<String, List<String>> = if (s.isBlank()) emptyMap() else s.split('\n').mapNotNull { val i = it.indexOf('~'); if (i > 0) it.substring(0, i) to it.substring(i+1).split('\n').filter { l -> l.isNotBlank() } else null }.toMap()
        // 每场: 文本»选项 选项…；选项: 文字:好感|回应
        private fun scenes(s: String): List<Heart.Scene> {
            if (s.isBlank()) return emptyList()
            return s.split('\n').filter { it.isNotBlank() }.mapNotNull { scene ->
                val si = scene.indexOf('»'); if (si < 0) return@mapNotNull Heart.Scene(scene, emptyList())
                val text = scene.substring(0, si); val rawChoices = scene.substring(si+1)
                Heart.Scene(text, rawChoices.split(' ').mapNotNull { c ->
                    val last = c.lastIndexOf('|'); if (last < 0) return@mapNotNull null
                    c.substring(0, last) to c.substring(last+1)
                }.mapNotNull { (choicePart, response) ->
                    val ci = choicePart.lastIndexOf(':'); if (ci < 0) Heart.Choice(choicePart, 0, response)
                    else Heart.Choice(choicePart.substring(0, ci), choicePart.substring(ci+1).toIntOrNull() ?: 0, response)
                })
            }
        }
    }
}
