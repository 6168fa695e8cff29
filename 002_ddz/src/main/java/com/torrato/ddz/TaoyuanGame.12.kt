package com.torrato.ddz

class TaoyuanGame(val data: TaoyuanData) {
    private lateinit var state: TaoyuanState
    private var fishing = false

    private var curNpc = ""
    private var heart: TaoyuanData.Heart? = null
    private var heartScene = 0
    private var mineDepth = 0
    private var mobHp = 0
    private var mobName = ""
    /** 咬钩窗口，大于 0 表示鱼已咬钩 */
    private var fishWindow = 0L

    private fun animalRows(): List<Row> {
        val out = mutableListOf<Row>()
        state.animals.forEachIndexed { i, a ->
            val def = data.animalByType[a.type]
            val prod = def?.productName ?: "产物"
            val prog = when {
                // readyDay 0 or below means nothing is scheduled; a value from 1 up to today means
                // the product is ready to collect.
                a.readyDay in 1..state.day -> "有${prod}可以收"
                a.readyDay > state.day -> {
                    val days = (a.readyDay - state.day).coerceAtLeast(1)
                    "$days 天后有${prod}" + if (a.lastFedDay < state.day) "，今天还没喂" else ""
                }
                else -> if (a.lastFedDay < state.day) "饿了，没排产，喂一次才开始下" else "今天喂过了"
            }
            out += Row("${a.name}，好感 ${a.friendship}，$prog", "animal:$i")
        }
        out += Row("买动物", "open:buyanimal")
        return out
    }

    private fun animalBuyRows(): List<Row> = data.animals.map {
        val have = it.building in state.buildings
        Row(
            "${it.name}，${it.cost} 文，产${it.productName}" + if (have) "" else "（要先盖${if (it.building == "coop") "鸡舍" else if (it.building == "barn") "牲口棚" else "马厩"}）",
            "buyan:${it.type}",
        )
    }

    private fun pondRows(): List<Row> {
        val out = mutableListOf<Row>()
        if (!fishing) out += Row("抛竿（${TaoyuanRules.costOf(4, state.hoe)} 体力）", "fish_cast")
        else out += Row(if (fishWindow > 0) "咬钩了！快按确认提竿" else "等鱼咬钩…（按返回可收竿）", "fish_pull")
        val today = data.fish.filter { state.season() in it.seasons && fishWeatherOk(it) }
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

    private fun locCn(l: String) = when (l) {
        "pond" -> "池塘"; "river" -> "河"; "sea" -> "海"; "mine" -> "矿洞水池"
        "waterfall" -> "瀑布"; "cave" -> "山洞"; "swamp" -> "沼泽"
        "creek" -> "溪"; else -> "别处"
    }

    private fun mineRows(): List<Row> {
        val out = mutableListOf<Row>()
        // While a monster is alive only the combat actions are offered, so digging and descending
        // are hidden until it dies or the player flees.
        if (mobHp > 0) {
            out += Row("攻击$mobName（它还剩 $mobHp）", "mob:atk")
            out += Row("防御", "mob:def")
            out += Row("逃跑", "mob:flee")
            return out
        }
        out += Row("挖矿（${TaoyuanRules.costOf(5, state.pick)} 体力）", "mine_dig")
        // The label is capped at 150, so at the bottom the next-level row still names layer 150.
        out += Row("下一层（第 ${(mineDepth + 1).coerceAtMost(150)} 层）", "mine_down")
        out += Row("回地面", "mine_up")
        out += Row("第 $mineDepth 层 · ${mineZoneName(mineDepth)}，最深 150 层", "noop")
        return out
    }

    private fun npcRows(): List<Row> = data.npcs.map {
        val aff = state.npcAff[it.id] ?: 0
        Row("${it.name}，${it.role}，好感 $aff", "npc:${it.id}")
    }

    private fun npcOneRows(): List<Row> {
        val n = data.npcById[curNpc] ?: return listOf(Row("找不到这个人。", "noop"))
        val aff = state.npcAff[n.id] ?: 0
        val out = mutableListOf<Row>()
        out += Row("聊天（好感 +8，一天一次）", "talk:${n.id}")
        out += Row("送东西", "gift:${n.id}")
        // 心事：好感达标才可听
        val h = data.hearts.firstOrNull { it.npc == n.id && it.need <= aff && !(it.id in state.heartsSeen) }
        if (h != null) {
            out += Row("听${n.name}说一件心事：${h.title}", "heart:${h.id}")
        }
        out += Row("好感 $aff。生日 ${seasonCn(n.birthSeason)}季 ${n.birthDay} 日。喜欢：${n.liked.take(3).joinToString("、") { data.nameOf(it) }}", "noop")
        return out
    }

    private fun heartRows(): List<Row> {
        val h = heart ?: return listOf(Row("心事结束了。", "noop"))
        // Past the last scene the only row left is "hnext".
        if (heartScene >= h.scenes.size) {
            val npc = data.npcById[h.npc]?.name ?: "他"
            return listOf(Row("说完了，回去找${npc}吧。", "hnext"))
        }
        val s = h.scenes[heartScene]
        // A scene without choices gets a single "continue" row.
        if (s.choices.isEmpty()) return listOf(Row("继续", "hnext"))
        return s.choices.mapIndexed { i, c -> Row(c.text, "hchoice:$i") }
    }

    private fun orderRows(): List<Row> {
        val out = mutableListOf<Row>()
        state.orders.forEachIndexed { i, o ->
            val have = state.count(o.itemId)
            val item = data.nameOf(o.itemId)
            // Missing goes negative when the player has extra; need 5 and have 7 gives -2, which
            // still counts as "can submit".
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
        // Out is empty only when there are no orders at all, because finished orders are still
        // listed.
        if (out.isEmpty()) out += Row("今天没有订单，睡一觉会刷新。", "noop")
        return out
    }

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
            val got = a.id in state.achs
            // A claimed achievement is never claimable again, even with progress at or over its
            // count.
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
            // Checks the list being built, so the placeholder appears only when no section added
            // any rows.
            if (isEmpty()) add(Row("还没有成就。", "noop"))
        }
    }
}
