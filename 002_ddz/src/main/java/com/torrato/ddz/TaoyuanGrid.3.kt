package com.torrato.ddz

class TaoyuanGrid {

    /** 人物格：「名字，…好感 N」显示名字与好感；否则按人数显示名册或说明。 */
    private fun personCell(label: String, index: Int, seed: Int): Cell {
        // Labels ending in "：" are headings even if they contain a comma, so they fall through to
        // the roster branch.
        if (label.contains("，") && !label.endsWith("：")) {
            val name = label.substringBefore("，").take(5)
            val favor = Regex("好感\\s*(\\d+)").find(label)?.groupValues?.get(1) ?: ""
            val note = label.split("，").getOrNull(1)?.take(4) ?: ""
            // A favor number wins over the second comma segment as the shown value.
            return Cell(13, name, if (favor.isNotEmpty()) "好感 $favor" else note, seed = seed)
        }
        // For example, "村民 3 位" gives "名册" with "3 位". Without a count the value is empty.
        val count = Regex("(\\d+)\\s*位").find(label)?.groupValues?.get(1) ?: ""
        val title = if (count.isNotEmpty()) "名册" else "说明"
        val value = if (count.isNotEmpty()) "$count 位" else ""
        return Cell(0, title, value, seed = seed, icon = 16)
    }

    /** 菜单格：按关键字选图标，数值取价钱、进度或数量。 */
    private fun menuCell(label: String, seed: Int): Cell {
        val short = shortName(label)
        val title = if (label.contains("整点")) "等到整点" else short
        // Branches are tried top to bottom and the first match wins. So "商店" and "铺" take icon 4
        // before "卖" is checked, and a label with both "仓库" and "整点" gets icon 3 while its title
        // still reads "等到整点".
        val icon = when {
            label.contains("买动物") || label.contains("买地") -> 17
            label.startsWith("钱") -> 1
            label.contains("农场") || label.contains("田地") -> 2
            label.contains("仓库") -> 3
            label.contains("商城") || label.contains("商店") || label.contains("万物铺") || label.contains("铺") -> 4
            label.contains("厨房") -> 5
            label.contains("食材") -> 20
            label.contains("加工") -> 6
            label.contains("工具") || label.contains("杂货") -> 21
            label.contains("牧场") || label.contains("畜棚") -> 7
            label.contains("池塘") -> 8
            label.contains("矿洞") -> 9
            label.contains("村民") || label.contains("村里") -> 10
            label.contains("怎么用") || label.contains("玩法") -> 16
            label.contains("集市") || label.contains("我的店") -> 18
            label.contains("上架") || label.contains("卖") -> 3
            label.contains("刷新") -> 14
            label.contains("积分") || label.contains("兑换") -> 1
            label.contains("订单") -> 11
            label.contains("博物馆") -> 12
            label.contains("成就") -> 13
            label.contains("整点") -> 14
            label.contains("睡") -> 15
            label.contains("说明") -> 16
            else -> 0
        }
        // Value priority is a 文 price, then an "a/b" progress pair, then a count with a measure
        // word. For example, "买地 200 文，3 块" shows "200 文".
        val value = Regex("(\\d+)\\s*文").find(label)?.let { "${it.groupValues[1]} 文" }
            ?: Regex("(\\d+\\s*/\\s*\\d+)").find(label)?.value
            ?: Regex("(\\d+)\\s*([块种家个台只张件位])").find(label)
                ?.let { "${it.groupValues[1]} ${it.groupValues[2]}" }
            ?: ""
        return Cell(0, title, value, seed = seed, icon = icon)
    }

    /** 集市格：货物、报价、行情、摊主、他家的地及各类操作。 */
    private fun fairCell(label: String, seed: Int): Cell {
        val head = label.substringBefore("：").substringBefore("（").substringBefore("，").substringBefore("—").trim()
        // Goods lines are checked before the offer pattern, so any label with × and 卖 or 件 ends up
        // here.
        if (label.contains("×") && (label.contains("卖") || label.contains("件"))) {
            val name = label.substringBefore("×").trim().take(5)
            val qty = Regex("×\\s*(\\d+)").find(label)?.groupValues?.get(1) ?: ""
            val price = Regex("(\\d+)\\s*文").find(label)?.groupValues?.get(1)
            val value = when {
                qty.isNotEmpty() && price != null -> "×$qty · $price 文"
                qty.isNotEmpty() -> "×$qty"
                price != null -> "$price 文"
                else -> ""
            }
            return Cell(8, name, value, seed = seed, icon = goodsIcon(name))
        }
        // The label must start with a comma-free name followed by "，N 文，". The trailing comma is
        // required.
        val offer = Regex("^([^，]+)，(\\d+)\\s*文，").find(label)
        if (offer != null) {
            val name = offer.groupValues[1].trim().take(5)
            val price = offer.groupValues[2]
            val value = (if (label.contains("全场最低")) "最低 " else "") + "$price 文"
            return Cell(8, name, value, seed = seed, icon = goodsIcon(name))
        }
        if (head.startsWith("行情")) {
            // "行情 ·" is stripped before "行情" so the dot does not stay in the item name.
            val item = head.removePrefix("行情 ·").removePrefix("行情").trim().take(4)
            val range = Regex("(\\d+)\\s*到\\s*(\\d+)\\s*文").find(label)
                ?.let { "${it.groupValues[1]}~${it.groupValues[2]}" } ?: ""
            // trim drops the trailing space when no price range was found.
            val value = if (item.isNotEmpty()) "$item $range".trim() else range
            return Cell(0, "行情", value, seed = seed, icon = 1)
        }
        val stall = Regex("^([^：]+)：第 (\\d+) 天，(在线|离线)").find(label)
        if (stall != null) {
            val name = stall.groupValues[1].trim().take(4)
            val value = "第 ${stall.groupValues[2]} 天"
            return Cell(0, name, value, seed = seed, icon = 10)
        }
        if (head != "他家的地" && !head.startsWith("他家的地")) {
            if (head.startsWith("今天已经帮")) {
                return Cell(0, "已浇过水", "今天", seed = seed, icon = 8)
            }
            val (title, icon) = when {
                head.contains("怎么用") || head.contains("玩法") -> "怎么玩" to 16
                head.contains("刷新") -> "刷新" to 14
                head.contains("上架") -> "上架" to 3
                head.contains("积分") || head.contains("兑换") -> "兑换" to 1
                head.contains("我的店") -> "我的店" to 18
                head.contains("集市") -> "集市货架" to 4
                head.contains("浇水") -> "帮浇水" to 8
                // "浇水" is tested first, so a watering label containing "送" still reads "帮浇水".
                head.contains("一件东西") || head.contains("送") -> "送东西" to 3
                else -> shortName(label) to 16
            }
            val value = Regex("(\\d+\\s*件)").find(label)?.groupValues?.get(1)
                ?: Regex("(\\d+\\s*文)").find(label)?.groupValues?.get(1)
                ?: ""
            return Cell(0, title, value, seed = seed, icon = icon)
        }
        val ripe = Regex("(\\d+)\\s*块地熟了").find(label)?.groupValues?.get(1)
        val value = if (ripe != null) "$ripe 块熟" else "问一句"
        return Cell(0, "他家的地", value, seed = seed, icon = 2)
    }

    /** 采集格：「这一季」按顿号计样数。 */
    private fun forageCell(label: String, seed: Int): Cell {
        val head = label.substringBefore("：").substringBefore("（").trim()
        if (head.startsWith("采一株")) {
            return Cell(0, "采一株", "3 体力", seed = seed, icon = 19)
        }
        if (head.startsWith("这一季")) {
            // Every "、" in the whole label counts, and a list with none counts as 1. For example,
            // "A、B、C" gives 3.
            val count = label.count { it == '、' } + 1
            return Cell(0, "这一季", "有 $count 样", seed = seed, icon = 20)
        }
        return Cell(0, "都进仓库", "", seed = seed, icon = 16)
    }
}
