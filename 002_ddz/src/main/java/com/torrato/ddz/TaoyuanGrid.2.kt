package com.torrato.ddz

// Private helpers that turn a grid label into a Cell for fields, barns, markets, bags,
// ponds, dishes, machines and relics, plus a helper that reads the growth fraction of a field.
object TaoyuanGrid {

    const val T_EMPTY = 0
    const val T_LOCKED = 1
    const val T_BRUSH = 2
    const val T_DIRT = 3
    const val T_GROW = 4
    const val T_RIPE = 5
    const val T_HARVEST = 6
    // 畜舍：买动物格的小图
    const val ICON_BUY = 17 // 买动物 + 号

    private fun fieldCell(raw: String, i: Int, seed: Int): Cell {
        // Field numbers shown to the player start at 1, not 0.
        val pre = "${i + 1} 号"
        // Without a full-width colon, the whole label is searched for 荒地/空地 and growth.
        val body = raw.substringAfter("：", raw)
        // Checks the full label, not the text after the colon. The price is shown when an "N 文" is
        // found.
        if (raw.contains("未开垦")) {
            val n = Regex("""(\d+)\s*文""").find(raw)?.groupValues?.get(1) ?: ""
            val desc = if (n.isNotEmpty()) "$n 文" else "未开垦"
            return Cell(T_LOCKED, "${pre}地", desc, 0f, false, false, seed)
        }
        if (body.contains("荒地")) {
            return Cell(T_BRUSH, "${pre}地", "要耕", 0f, false, false, seed)
        }
        if (body.contains("空地")) {
            val wet = body.contains("已浇水")
            return Cell(T_DIRT, "${pre}地", if (wet) "已浇水" else "可播种", 0f, wet, false, seed)
        }
        // 种植中：按"第N天/共M天"算进度
        val crop = body.substringBefore("，")
        val harv = body.contains("可以收")
        val wet = body.contains("已浇水")
        val g = growth(body)
        val t = when {
            harv -> T_HARVEST
            // 可以收 wins over the fraction, so growth at or above 0.58 shows as ripe only while
            // harvest is not yet offered.
            g >= 0.58f -> T_RIPE
            else -> T_GROW
        }
        val status = when {
            harv -> "可以收"
            !wet -> "要浇水"
            else -> "已浇水"
        }
        return Cell(t, crop.take(5), status, g, wet, harv, seed)
    }

    // 由"第N天，共M天"算生长进度；取不到数或总天数不为正时给 0
    private fun growth(body: String): Float {
        // Accepts "第3天，共5天", "第3天,5天" or "第3天/5天". "第3天，共5天" gives 3/5 = 0.6, which shows as ripe.
        val m = Regex("""第\s*(\d+)\s*天\s*[，,/]\s*(?:共\s*)?(\d+)\s*天""").find(body) ?: return 0f
        val n = m.groupValues[1].toFloatOrNull() ?: return 0f
        val tot = m.groupValues[2].toFloatOrNull() ?: return 0f
        if (tot <= 0f) return 0f
        // A day count past the total clamps to 1 instead of overshooting.
        return (n / tot).coerceIn(0f, 1f)
    }

    // ── 畜舍 · 按动物种类选小图 ──
    private fun barnCell(raw: String, i: Int, seed: Int): Cell {
        if (raw.contains("买动物")) {
            return Cell(T_EMPTY, "买动物", "", 0f, false, false, seed, ICON_BUY)
        }
        val label = raw.substringBefore("，")
        val rest = raw.substringAfter("，", "")
        val ready = rest.contains("可以收")
        val fed = rest.contains("喂过")
        val type = when {
            // The first match wins. 羊驼 is tested before 牛 and 羊, and 鸵鸟 goes with the ducks.
            // Unmatched animals fall back to 1.
            label.contains("孔雀") -> 4
            label.contains("鸭") || label.contains("鹅") || label.contains("鸵鸟") -> 2
            label.contains("兔") -> 3
            label.contains("骆驼") -> 10
            label.contains("羊驼") -> 6
            label.contains("牛") -> 5
            label.contains("羊") -> 6
            label.contains("猪") -> 7
            label.contains("鹿") -> 8
            label.contains("驴") -> 9
            label.contains("马") -> 11
            label.contains("鸡") || label.contains("鹑") -> 1
            label.contains("鸽") -> 1
            else -> 1
        }
        val status = when {
            ready -> "可以收"
            fed -> "已喂"
            rest.contains("没喂") -> "要喂"
            else -> { val n = Regex("""(\d+)\s*文""").find(raw)?.groupValues?.get(1) ?: ""; if (n.isNotEmpty()) "$n 文" else "" }
        }
        // Readiness goes into the harvest flag so a full barn slot can be told apart.
        return Cell(7, label.take(5), status, 0f, false, ready, seed, type)
    }

    // ── 集市 · 摊位与商品 ──
    private fun marketCell(raw: String, i: Int, seed: Int): Cell {
        // 摊位：营业中 / 关门
        if (raw.contains("营业中") || raw.contains("关门")) {
            val name = raw.substringBefore("（").substringBefore("：").take(5)
            val open = raw.contains("营业中")
            return Cell(12, name, if (open) "营业中" else "关门", 0f, false, open, seed)
        }
        val name = raw.substringBefore("，").take(5)
        val n = Regex("""(\d+)\s*文""").find(raw)?.groupValues?.get(1) ?: ""
        val hold = Regex("""你有\s*(\d+)""").find(raw)?.groupValues?.get(1) ?: ""
        var desc = ""
        if (hold.isNotEmpty()) desc = "$n 文 · 有$hold"
        else if (n.isNotEmpty()) desc = "$n 文"
        // 积分换钱行或"："后带数字的行：按分类选小图
        val isPointsRow = raw.contains("积分换钱")
        // A row whose text after the colon holds any digit is treated as a category row, not a
        // goods row.
        val isNum = raw.contains("：") && Regex("\\d+").containsMatchIn(raw.substringAfter("："))
        if (isPointsRow || isNum) {
            val ic = when {
                // 积分/换钱 is tested first, so a points row naming 种子 still gets icon 1.
                raw.contains("积分") || raw.contains("换钱") -> 1
                raw.contains("种子") -> 20
                raw.contains("材料") || raw.contains("矿") -> 9
                raw.contains("食材") -> 5
                raw.contains("加工品") -> 6
                raw.contains("工具") || raw.contains("杂货") -> 21
                else -> 16
            }
            // The category title keeps up to 6 characters, one more than goods names.
            return Cell(0, raw.substringBefore("：").take(6), desc, 0f, false, false, seed, ic)
        }
        return Cell(8, name, desc, 0f, false, false, seed, goodsIcon(name))
    }

    // ── 背包 · 账目/技能/种子分类/物品 ──
    private fun bagCell(raw: String, i: Int, seed: Int): Cell {
        if (raw.startsWith("累计")) {
            val c = Regex("""挣了\s*(\d+)""").find(raw)?.groupValues?.get(1) ?: "0"
            return Cell(0, "账目", "挣 $c 文", 0f, false, false, seed, 11)
        }
        if (raw.startsWith("技能")) {
            return Cell(0, "技能", "各 10 次升级", 0f, false, false, seed, 13)
        }
        // 分类行：名称：N 种
        if (raw.contains("：") && raw.contains("种")) {
            val name = raw.substringBefore("：").take(5)
            val n = Regex("""(\d+)\s*种""").find(raw)?.groupValues?.get(1) ?: ""
            val ic = when {
                name.contains("种") -> 16
                name.contains("加工") -> 17
                name.contains("全部") -> 18
                else -> 15
            }
            return Cell(8, name, "$n 种", 0f, false, false, seed, ic)
        }
        // 物品：名称 ×数量
        val name = raw.substringBefore("×").trim().take(5)
        val n = Regex("""×\s*(\d+)""").find(raw)?.groupValues?.get(1) ?: ""
        return Cell(8, name, if (n.isNotEmpty()) "×$n" else "", 0f, false, false, seed, goodsIcon(name))
    }

    // ── 养鱼 · 水塘 ──
    private fun pondCell(raw: String, seed: Int): Cell {
        // 取标签里第一个数字：体力或鱼种数
        val num = Regex("""(\d+)""").find(raw)?.groupValues?.get(1) ?: ""
        var st = ""
        val name = when {
            raw.contains("咬钩") -> "咬钩"
            raw.contains("抛竿") -> "抛竿"
            raw.contains("等鱼") -> "等鱼"
            raw.contains("种鱼") -> "鱼种"
            else -> shortName(raw)
        }
        // 体力 takes precedence over 种鱼 when both appear.
        if (raw.contains("体力") && num.isNotEmpty()) st = "$num 体力" else if (raw.contains("种鱼") && num.isNotEmpty()) st = "有 $num 种"
        val type = when {
            raw.contains("咬钩") -> 2
            raw.contains("抛竿") -> 1
            raw.contains("等鱼") -> 1
            else -> 3
        }
        return Cell(15, name, st, 0f, false, false, seed, type)
    }

    // ── 菜谱 · 缺料/体力 ──
    private fun dishCell(raw: String, i: Int, seed: Int): Cell {
        val name = raw.substringBefore("：").take(5)
        // The ingredients-complete flag goes into the harvest slot of the cell.
        val full = raw.contains("不够").not()  // 带 不够 = 缺料
        val stam = Regex("""体力\+(\d+)""").find(raw)?.groupValues?.get(1) ?: ""
        var st = ""
        if (!full) st = "缺料" else if (stam.isNotEmpty()) st = "体力+$stam"
        return Cell(9, name, st, 0f, false, full, seed)
    }

    // ── 加工作坊 · 槽位 ──
    private fun machineCell(raw: String, i: Int, seed: Int): Cell {
        val name = raw.substringBefore("（").substringBefore("：").take(5)
        val built = raw.contains("已建")
        val working = raw.contains("正在加工")
        val n = Regex("""(\d+)\s*文""").find(raw)?.groupValues?.get(1) ?: ""
        // Working outranks built, so a busy machine never shows as idle.
        val st = when {
            working -> "加工中"
            built -> "空闲"
            n.isNotEmpty() -> "$n 文"
            else -> ""
        }
        return Cell(10, name, st, 0f, false, working, seed)
    }

    // ── 捐赠 · 文物 ──
    private fun relicCell(raw: String, i: Int, seed: Int): Cell {
        // Rows without 捐 become empty cells with a shortened name.
        if (!raw.contains("捐")) return Cell(T_EMPTY, shortName(raw), "", 0f, false, false, seed)
        val name = raw.substringAfter("捐").substringBefore("（").take(5)
        val n = Regex("""有\s*(\d+)""").find(raw)?.groupValues?.get(1) ?: ""
        return Cell(11, name, if (n.isNotEmpty()) "有$n" else "", 0f, false, false, seed)
    }

}
