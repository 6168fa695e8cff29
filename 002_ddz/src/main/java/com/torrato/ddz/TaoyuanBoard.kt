package com.torrato.ddz

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.hypot
import kotlin.math.max

// 桃源小筑 · 矢量网格棋盘
class TaoyuanBoard(private val cols: Int, private val rows: Int) {
    var mode: Int = TaoyuanMode.ADVENTURE

    private var seed: Long = 0L

    private var placements: List<NaturePlacement> = emptyList()

    private var treasure: List<Pair<Int, Int>> = emptyList()

    var explored: Int = 0
        private set

    /**
     * Replaces placements and treasure. Until it runs both are empty and reveal finds nothing.
     */
    fun generate(rng: Rng, level: Int, target: Int) {
        // The seed is drawn first, so the generators start one value further along rng; their
        // layouts depend on this order.
        seed = rng.long()
        // Any mode other than HERB, HUNT or GARDEN, including the default ADVENTURE, uses the
        // adventure layout.
        placements = when (mode) {
            TaoyuanMode.HERB -> NatureGen.herb(cols, rows, level, rng)
            TaoyuanMode.HUNT -> NatureGen.hunt(cols, rows, level, rng)
            TaoyuanMode.GARDEN -> NatureGen.garden(cols, rows, level, rng)
            else -> NatureGen.adventure(cols, rows, level, rng)
        }
        // Animals and trees are always treasure; herbs join only from level 6 on. Only these (col,
        // row) points are tested against the 3.2 radius in reveal.
        treasure = placements.filter { it.kind == NatureKind.ANIMAL || it.kind == NatureKind.TREE || (it.kind == NatureKind.HERB && level >= 6) }
            .map { it.col to it.row }
        terrainCached = null
    }

    /**
     * Overwrites the counter as given, with no range check; reveal keeps adding one from this
     * value.
     */
    fun setExplored(n: Int) { explored = n }

    /** 揭开范围内格子 -> 得失效果 */
    fun reveal(centerX: Double, centerY: Double, gr: Float, plantedPerType: (TaoyuanPlantType) -> Int): TaoyuanEffect? {
        // Counted on every call, including garden mode and reveals that return null.
        explored += 1
        if (mode == TaoyuanMode.GARDEN) return plantEffect(centerX, centerY, gr, plantedPerType)
        // With no placements the fallback is 99.0, so InRange would need gr of about 116.5 or more
        // and Trace about 45. With ordinary radii such a reveal returns null.
        val minDist = placements.minOfOrNull { hypot(centerX - it.col, centerY - it.row) } ?: 99.0
        // The order sets precedence: in range of any placement beats Danger, which beats Trace.
        // With gr = 2, InRange covers up to 1.7 cells and Trace up to 4.4.
        if (minDist <= gr * 0.85f) return TaoyuanEffect.InRange
        // The treasure radius is a fixed 3.2 cells whatever gr is. Danger carries the distance to
        // the nearest placement, not to the treasure.
        val nearTreasure = treasure.any { hypot(centerX - it.first, centerY - it.second) <= 3.2 }
        if (nearTreasure) return TaoyuanEffect.Danger(minDist)
        if (minDist <= gr * 2.2f) return TaoyuanEffect.Trace
        return null
    }

    private fun plantEffect(x: Double, y: Double, gr: Float, plantedPerType: (TaoyuanPlantType) -> Int): TaoyuanEffect? {
        // max(1, …) keeps each count at least 1 so the (1..n).random() ranges below are never
        // empty, which would throw. With nothing planted the amount is always 1.
        val px = max(1, plantedPerType(TaoyuanPlantType.HERB))
        val pv = max(1, plantedPerType(TaoyuanPlantType.VEGGIE))
        val pff = max(1, plantedPerType(TaoyuanPlantType.FRUIT))
        val ph = max(1, plantedPerType(TaoyuanPlantType.HEDGE))
        // Walks indices 2, 1, 0 of PlantType, so only the first three declared constants are
        // tried. When several lie in range, the one declared third wins.
        for (i in 2 downTo 0) {
            val tt = TaoyuanEffect.PlantType.values()[i]
            val kind = when (tt) { TaoyuanEffect.PlantType.HERB -> NatureKind.HERB
                TaoyuanEffect.PlantType.VEGGIE -> NatureKind.VEGGIE; TaoyuanEffect.PlantType.FRUIT -> NatureKind.FRUIT; else -> NatureKind.HEDGE }
            // Per-axis box test with strict bounds: both |dx| and |dy| must be under 0.85 * gr.
            // With gr = 2, offsets below 1.7 on each axis count, corners included.
            placements.firstOrNull { it.kind == kind && abs(it.col - x) < gr * 0.85f && abs(it.row - y) < gr * 0.85f }
                ?.let { return TaoyuanEffect.Harvest(tt, (1..(when (tt) { TaoyuanEffect.PlantType.HERB -> px; TaoyuanEffect.PlantType.FRUIT -> pff; else -> pv })).random()) }
        }
        // Tried only when no crop matched. Its box is wider (0.95 * gr) and includes the edge.
        val maze = placements.firstOrNull { it.kind == NatureKind.MAZE && abs(it.col - x) <= gr * 0.95f && abs(it.row - y) <= gr * 0.95f }
        if (maze != null) return TaoyuanEffect.Arbor(f = maze.f)
        // Needs |dx| under 0.9 * gr and a straight-line distance within 1.8 * gr, so the reach is
        // longer vertically. With gr = 1, a hedge straight below counts up to 1.8 away, sideways
        // only under 0.9.
        val hedge = placements.firstOrNull { it.kind == NatureKind.HEDGE && abs(it.col - x) < gr * 0.9f && hypot(abs(it.col - x), abs(it.row - y)) <= gr * 1.8f }
        if (hedge != null) return TaoyuanEffect.Pick(TaoyuanEffect.PlantType.HEDGE, (1..ph).random())
        // reveal reaches this only in garden mode, so a garden reveal that hits nothing yields
        // Weed.
        if (mode == TaoyuanMode.GARDEN) return TaoyuanEffect.Weed()
        return null
    }

    // ---------- 装饰层（草/花/云/水） ----------
    data class Deco(val x: Double, val y: Double, val kind: Int, val s: Float, val t: Float, val anim: Float)

    /**
     * The fixed seed makes the decoration set depend only on cols and rows, not on the level seed.
     */
    private val decos: List<Deco> = run {
        val r = Rng(0xA1)
        /**
         * One entry per cell in row-major order: index k maps to column k % cols and row k / cols.
         * With cols = 8, index 10 is (2, 1).
         */
        MutableList(cols * rows) { val i = it % cols; val j = it / cols; Deco(i.toDouble(), j.toDouble(), r.int(0, 100), 0.5f + r.u, r.u, r.u * 6.28f) }
    }

    /** 一组要一起画的椭圆（格子坐标）；s() 是这组图形的缩放。 */
    class Ink(var scale: Float = 1f) : ArrayList<com.torrato.ddz.Ink.Oval>() {
        fun s(): Float = scale
        fun oval(cx: Float, cy: Float, rx: Float, ry: Float, color: Int) { add(com.torrato.ddz.Ink.Oval(cx, cy, rx, ry, color)) }
    }

    private data class TerrainCell(val ink: Ink, val bush: Boolean = false, val stone: Boolean = false, val s: Float = 1f, val x: Float, val y: Float)

    /**
     * Built from placements on the first ground draw and reused until the next generate.
     */
    private var terrainCached: List<TerrainCell>? = null

    private var fxSeed = 0x5EED.toLong()

    /** 绘制底层：地面、河流、光点与前景。 */
    fun drawBase(draw: DrawScope, grid: GridMetrics, level: Int, time: Long, revealed: Set<Int>?, center: Vec2, cohesion: Float, loopWeight: Float) = draw.run {
        // Painter's order: each layer covers the one before, with the foreground last. drawLightFx
        // must run before drawForeground, which reads the fxSeed it advances.
        drawSeamlessGround(grid, time, level)
        drawRiver(grid, level, time)
        drawLightFx(grid, level, time)
        drawForeground(grid, level, time)
    }

    private fun DrawScope.drawSeamlessGround(grid: GridMetrics, time: Long, level: Int) = drawWithTransform(grid) {
        val cached = terrainCached ?: run {
            val r = Rng(fxSeed)
            // MAZE placements are left out. Kinds without a branch below map to null and are
            // dropped by filterNotNull.
            val list = placements.filter { it.kind != NatureKind.MAZE }.map { p ->
                val x = p.col + 0.5f; val y = p.row + 0.5f
                when (p.kind) {
                    NatureKind.TREE -> {
                        val ink = Ink().apply {
                            oval(x, y + 0.5f * s(), 0.34f, 0.28f, TaoyuanSkin.TREE_DARK); oval(x, y + 0.5f * s(), 0.26f, 0.21f, TaoyuanSkin.GRASS_DARK)
                            oval(x, y - 0.5f * s(), 0.42f, 0.34f, TaoyuanSkin.TREE_DARK); oval(x, y - 0.5f * s(), 0.32f, 0.26f, TaoyuanSkin.TREE_LEAF)
                            val ll = Math.floor(x.toDouble()); val rr = Math.ceil(x + 4.0)
                            // Since x is col + 0.5, ll is the column and rr - ll is always 5, so
                            // berries land 0..4 cells right of the tree. k = 1 unflipped gives 7 %
                            // 5 = 2, i.e. col + 2.5, and p.f shifts every slot by 3. A berry shows
                            // while k * 0.6 + time * 0.00035, wrapped at 6.28, is above 0.55; at
                            // time 0 only k = 0 is hidden.
                            for (k in 0..5) if (((k * 0.6f + time * 0.00035f) % 6.28f) > 0.55f) oval((ll + ((k * 7 + (if (p.f) 3 else 0)) % (rr - ll))).toFloat() + 0.5f, y + 0.45f * s(), 0.06f, 0.05f, TaoyuanSkin.TREE_BERRY)
                        }
                        // s = -1 marks a placement with p.f set, 1 otherwise.
                        TerrainCell(ink, s = if (p.f) -1f else 1f, x = x, y = y)
                    }
                    NatureKind.BUSH -> {
                        val ink = Ink().apply {
                            oval(x, y, 0.3f, 0.26f, TaoyuanSkin.GRASS_DARK); oval(x, y, 0.2f, 0.16f, TaoyuanSkin.TREE_SOFT)
                        }
                        TerrainCell(ink, bush = true, s = if (p.f) -1f else 1f, x = x, y = y)
                    }
                    NatureKind.FLOWER -> {
                        // (p.d and 7) keeps the index in 0..7 even for a negative d, and % 5 folds
                        // that to 0..4. The eight values map to 0,1,2,3,4,0,1,2, so the first
                        // three colours come up twice as often as the last two.
                        val petal = intArrayOf(TaoyuanSkin.FLOWER_PINK, TaoyuanSkin.FLOWER_YELLOW, TaoyuanSkin.MAGIC_VIOLET, TaoyuanSkin.WOOD_LIGHT, TaoyuanSkin.FLOWER_BLUE)[(p.d and 7) % 5]
                        // Five petals 1.2566 rad apart (a fifth of a turn) on a 0.1 circle. The
                        // gold centre is added last so it sits on top.
                        val ink = Ink().apply { for (l in 0..4) { val a = l * 1.2566f; val pxp = x + 0.1f * kotlin.math.cos(a); val pyp = y + 0.1f * kotlin.math.sin(a); oval(pxp, pyp, 0.09f, 0.09f, petal) }; oval(x, y, 0.08f, 0.08f, TaoyuanSkin.GOLD_LIGHT) }
                        TerrainCell(ink, x = x, y = y)
                    }
                    NatureKind.STONE -> {
                        val ink = Ink().apply { oval(x, y, 0.22f, 0.18f, TaoyuanSkin.STONE); oval(x - 0.06f, y - 0.06f, 0.08f, 0.06f, TaoyuanSkin.STONE_LIGHT) }
                        TerrainCell(ink, stone = true, x = x, y = y)
                    }
                    else -> null
                }
            }.filterNotNull()
            terrainCached = list
            list
        }
        cached.forEach { c ->
            draw(c.ink, (if (c.s < 0) -1f else 1f) * pivotTime(x = c.x, y = c.y, time = time, wind = c.bush), y = c.y, onGround = true, pivotY = c.s)
        }
        // Grows by level * 0.0005 per ground draw. At level 10 that is 0.005 a draw, so from the
        // initial 0.18 it passes 0.9 on the 145th draw. At level 0 it never moves.
        groundDepth += level * 0.0005f
        // Leaving the 0.04..0.9 band in either direction snaps it to 0.04, so a negative level
        // pins it there.
        if (groundDepth < 0.04f || groundDepth > 0.9f) groundDepth = 0.04f
    }

    private fun DrawScope.drawRiver(grid: GridMetrics, level: Int, time: Long) {
        drawWithTransform(grid) {
            val phase = time * 0.0018f
            for (x in 0 until cols) {
                // Six bands 0.35 apart from y = 6.2 put the river at roughly rows 6.2 to 8 in
                // every column, whatever rows is.
                for (j in 0 until 6) {
                    val y = 6.2f + 0.35f * j + kotlin.math.sin(x + phase) * 0.16f
                    draw(Ink().apply { oval(x + 0.5f, y, 0.5f, 0.3f, TaoyuanSkin.WATER); oval(x + 0.5f + kotlin.math.sin(phase + x) * 0.2f, y, 0.16f, 0.08f, TaoyuanSkin.WATER_LIGHT) }, onGround = true, pivotY = y)
                }
            }
        }
    }

    private fun DrawScope.drawLightFx(grid: GridMetrics, level: Int, time: Long) {
        drawWithTransform(grid) {
            // Seeded from fxSeed, so the 32 positions are fixed for a given seed.
            val r = Rng(fxSeed)
            val pal = intArrayOf(TaoyuanSkin.GOLD_LIGHT, TaoyuanSkin.GLOW_CYAN, TaoyuanSkin.MAGIC_PINK, TaoyuanSkin.GOLD, TaoyuanSkin.GLOW_PINK, TaoyuanSkin.GLOW_VIOLET)
            repeat(32) {
                // Each sparkle runs a 3200-unit cycle, offset by 260 per index. |sin| keeps the
                // alpha between 0.24 and 0.36.
                val ph = 6.28f * ((time + it * 260) % 3200) / 3200f
                val x = r.float(0f, cols.toFloat()); val y = r.float(0f, rows.toFloat())
                // rem keeps the sign of level + it, so absoluteValue is what holds the index in
                // 0..5 for a negative level. For example -1 rem 6 is -1, giving index 1.
                oval(x, y, 0.045f, 0.045f, pal[(level + it).rem(pal.size).absoluteValue].alpha(0.24f + 0.12f * kotlin.math.sin(ph).absoluteValue.toFloat()))
            }
            // Burns two floats, then draws the seed for the next frame, so the sparkle layout
            // changes every frame. drawForeground runs after this and sees the advanced fxSeed.
            r.float(); r.float(); fxSeed = r.long()
        }
    }

    private fun DrawScope.drawForeground(grid: GridMetrics, level: Int, time: Long) {
        val r = Rng(fxSeed)
        drawWithTransform(grid) {
            // 14 clouds plus level % 8 gives 14..21 for a non-negative level. Kotlin % keeps the
            // sign, so a negative level gives fewer.
            repeat(14 + level % 8) { i ->
                val y = 0.6f + i * 0.46f + 0.10f * kotlin.math.sin(time * 0.0009f + i)
                // i * 5 % cols spreads the clouds over the columns and needs cols > 0, or Int %
                // throws. With cols = 8 and i = 3, 15 % 8 = 7, so x = 7.4.
                draw(Ink().apply { oval(0.4f + ((i * 5) % cols), y, 0.22f, 0.12f, Color.White.alpha(0.45f)); oval(0.6f + ((i * 5) % cols), y, 0.18f, 0.10f, Color.White.alpha(0.38f)) }, dx = 0.34f * kotlin.math.sin(time * 0.0007f + i), onGround = true)
            }
            for (k in 0..2) {
                // Shadows drift right and wrap over -2..cols + 2, and k * 4 spaces them four cells
                // apart. With cols = 8, one pass takes 12 / 0.00028 ≈ 42 857 time units.
                val cx = ((time * 0.00028f + k * 4f) % (cols + 4f)) - 2f
                oval(cx, rows.toFloat() + 0.2f, 0.6f, 0.34f, TaoyuanSkin.TREE_DARK.alpha(0.22f))
                oval(cx + 0.42f, rows.toFloat() + 0.1f, 0.42f, 0.26f, TaoyuanSkin.TREE_DARK.alpha(0.20f))
            }
            r.float(); r.float(); r.float()
        }
    }

    private var groundDepth = 0.18f

    /** 随时间变化的摇摆角。 */
    fun pivotTime(t: Float, phase: Long = 1L, dir: Int = 1): Float {
        // phase % 181 scales the speed by 0.6..0.96 for a non-negative phase, and the result stays
        // within ±9 * dir. For t = 10 and phase = 1: 10 * 0.602 = 6.02, sin ≈ -0.26, about -2.3.
        val tt = (t * (0.6f + (phase % 181) * 0.002f)) % 360f
        return dir * 9f * kotlin.math.sin(tt)
    }

    /** 格子 (x, y) 上草木的摆角：位置错开相位，随风的（灌木）摆满幅，其余摆四成。 */
    fun pivotTime(x: Float, y: Float, time: Long, wind: Boolean): Float =
        pivotTime(time * 0.001f, phase = (x * 31f + y * 17f).toLong()) * (if (wind) 1f else 0.4f)

    private var spriteGroundShadow = ShaderBrush(ShaderFactory.ground(Color.Black.argb2(), 128, 64))

    /**
     * Scales the 0..1 channels to 0..255 by truncation, so 0.5 becomes 127, not 128.
     */
    private fun Color.argb2() = android.graphics.Color.argb((alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())
}
