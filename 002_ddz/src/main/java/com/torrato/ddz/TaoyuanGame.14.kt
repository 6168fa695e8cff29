package com.torrato.ddz

import java.util.ArrayDeque
import java.util.Random

class TaoyuanGame(private val data: TaoyuanData, seed: Int) {

    enum class Sc {
        HOME, FIELD, SEED, BAG, BAG_CAT, SHOP, SHOP_LIST, COOK,
        MACHINE, PROC, ANIMALS, ANIMAL_BUY, POND, MINE, NPC, NPC_ONE,
        HEART, ORDERS, ACH, MUSEUM, SOCIAL, FRIEND, HELP, MARKET, MYSTALL,
        LIST_PICK, LIST_PRICE, EXCHANGE, FORAGE, GUIDE, NEIGHBOR
    }

    private var bagMode = 0
    private var biteAt = 0L
    private var clockWallAt = 0L
    private var fishWindow = 0L
    private var fishing = false
    private var weatherRolls = 0
    private var st = TaoyuanState(data, seed)
    private var rnd = Random(seed.toLong())
    private var screen = Sc.HOME
    private var clockSlot = -1
    private var fishWindowMs = 0L
    private var command = ""
    private val social = ArrayDeque<String>()
    private val friends = ArrayList<Friend>()
    private val roster = ArrayList<Friend>()

    private var friendName = ""
    private var friendWatered = false
    private var friendCrops = ArrayList<String>()
    private var nbUid = 0; private var nbName = ""; private var nbDay = 0
    private var nbWatered = false; private var nbBrief = ""
    private var nbOnline = false
    private var nbIdle = 0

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

    private fun nbWateredToday(uid: Int): Boolean = uid > 0 && st.flags["$uid"] == "${st.day}"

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

    private fun neighborGift(): String {
        if (nbUid <= 0) return say("先挑一个人。")
        // 取第一个有东西的仓库分类打开，让玩家从里面挑礼物
        val all = listOf("crop", "fish", "food", "animal_product", "processed", "gift", "misc", "", "", "material")
        val pick = all.firstOrNull { bagItems(it).isNotEmpty() } ?: return say("仓库里没有能送人的东西。")
        bagMode = 3
        go(Sc.BAG_CAT, pick)
        return say("$nbName")
    }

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
            if (st.minutes < 1439) continue
            clockWallAt = now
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

    fun receiveGift(itemId: String, qty: Int): String {
        if (itemId.isNotBlank() && qty > 0) {
            st.add(itemId, qty)
            sfx("farm_ui_confirm")
            return "收到好友送的${data.nameOf(itemId)}$qty，已经放进仓库。"
        }
        return ""
    }

    fun snapshot(): String {
        val ready = st.plots.count { TaoyuanRules.ready(it, data.cropById[it.cropId]) }
        val crops = st.plots.filter { it.cropId.isNotEmpty() }
            .map { data.cropById[it.cropId]?.name ?: it.cropId }
            .joinToString(":")
        return "${st.player},${st.money},${st.day},$ready,${st.animals.size},${st.museum.size},$crops"
    }
}
