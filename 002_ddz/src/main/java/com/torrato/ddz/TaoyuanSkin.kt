package com.torrato.ddz

/**
 * 桃园清城的画面配色（ARGB）和排版用的矩形。TaoyuanGrid 画格子、TaoyuanList 画行都从这里取色。
 */
object TaoyuanSkin {
    /** 一块排版区域：左上 (x, y)，宽 w 高 h。 */
    class Box(val x: Float, val y: Float, val w: Float, val h: Float) {
        val right: Float get() = x + w
        val bottom: Float get() = y + h
    }

    // 文字
    const val TEXT = 0xFFF4EBD8.toInt()
    const val TEXT_DIM = 0xFFB9AC92.toInt()
    const val TEXT_SEL = 0xFF2B1D0E.toInt()
    const val INK = 0xFF2A2118.toInt()

    // 卡片与选中
    const val CARD = 0xFF3A2F24.toInt()
    const val CARD_SEL = 0xFFE9C77B.toInt()
    const val CARD_SEL_LINE = 0xFFFFE6A8.toInt()
    const val SHADOW_FAR = 0x55000000
    const val SHADOW_NEAR = 0x33000000
    const val RIM_TOP = 0x33FFFFFF
    const val RIM_BOTTOM = 0x44000000

    // 行首色条
    const val ACCENT = 0xFF8FB573.toInt()
    const val ACCENT_READY = 0xFFE8A93C.toInt()
    const val ACCENT_WATER = 0xFF5FA8D8.toInt()
    const val ACCENT_MONEY = 0xFFE5C453.toInt()

    // 金
    const val GOLD = 0xFFE2B84E.toInt()
    const val GOLD_DARK = 0xFFA97F26.toInt()
    const val GOLD_LIGHT = 0xFFF6DE93.toInt()

    // 木头、铆钉
    const val WOOD = 0xFF9A6B3F.toInt()
    const val WOOD_DARK = 0xFF5E3E22.toInt()
    const val WOOD_LIGHT = 0xFFC49A68.toInt()
    const val RIVET = 0xFF8A8478.toInt()
    const val RIVET_DARK = 0xFF4E4A42.toInt()
    const val RIVET_HI = 0xFFD8D2C4.toInt()

    // 石头、砖、屋顶、土
    const val STONE = 0xFF8E8A82.toInt()
    const val STONE_DARK = 0xFF5C5953.toInt()
    const val STONE_LIGHT = 0xFFB8B4AA.toInt()
    const val ROCK = 0xFF6F6A62.toInt()
    const val BRICK = 0xFFA4543A.toInt()
    const val ROOF = 0xFFB0463A.toInt()
    const val SOIL = 0xFF6B4A2E.toInt()

    // 草木花
    const val GRASS_NEAR = 0xFF6FA84E.toInt()
    const val GRASS_DARK = 0xFF3F6E2E.toInt()
    const val TREE_LEAF = 0xFF4E8A3A.toInt()
    const val TREE_DARK = 0xFF2E5A24.toInt()
    const val TREE_SOFT = 0xFF8CC26A.toInt()
    const val TREE_BERRY = 0xFFD8483C.toInt()
    const val FLOWER_PINK = 0xFFF08CB0.toInt()
    const val FLOWER_YELLOW = 0xFFF5D34A.toInt()
    const val FLOWER_BLUE = 0xFF7FA8E8.toInt()
    const val FLOWER_CORE = 0xFFF7E7A0.toInt()

    // 水
    const val WATER = 0xFF3F86B8.toInt()
    const val WATER_LIGHT = 0xFF8CC4E6.toInt()

    // 法术、光晕
    const val MAGIC_VIOLET = 0xFF9B6BD8.toInt()
    const val MAGIC_PINK = 0xFFE07BC8.toInt()
    const val GLOW_VIOLET = 0x669B6BD8
    const val GLOW_PINK = 0x66E07BC8
    const val GLOW_CYAN = 0x6670E0E8

    /** 行首色条的颜色：能收的、要浇水的、和钱有关的各有一色，其余用默认绿。 */
    fun rowAccent(label: String): Int = when {
        label.contains("可以收") || label.contains("熟了") || label.contains("能交") || label.contains("可以领") -> ACCENT_READY
        label.contains("浇水") || label.contains("池塘") || label.contains("钓") -> ACCENT_WATER
        label.contains("文") || label.contains("钱") || label.contains("积分") -> ACCENT_MONEY
        else -> ACCENT
    }
}
