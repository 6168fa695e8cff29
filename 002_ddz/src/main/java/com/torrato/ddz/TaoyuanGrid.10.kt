package com.torrato.ddz

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.hypot
import kotlin.math.max

// 桃源小筑 · 矢量网格棋盘
class TaoyuanGrid(private val cols: Int, private val rows: Int) {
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
                TaoyuanEffect.PlantType.VEGGIE -> NatureKind.VEGGIE; TaoyuanEffect.PlantType.FRUIT -> NatureKind.FRUIT }
            // Per-axis box test with strict bounds: both |dx| and |dy| must be under 0.85 * gr.
            // With gr = 2, offsets below 1.7 on each axis count, corners included.
            placements.firstOrNull { it.kind == kind && abs(it.col - x) < gr * 0.85f && abs(it.row - y) < gr * 0.85f }
                ?.let { return TaoyuanEffect.Harvest(tt, (1..(if (tt == TaoyuanEffect.PlantType.HERB) px else pv)).random()) }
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

    private data class TerrainCell(val ink: Ink, val bush: Boolean = false, val stone: Boolean = false, val s: Float = 1f)
    /**
     * Built from placements on the first ground draw and reused after that.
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

    private fun drawSeamlessGround(grid: GridMetrics, time: Long, level: Int) = drawWithTransform(grid) {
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
                            val ll = Math.floor(x); val rr = Math.ceil(x + 4.0)
                            // Since x is col + 0.5, ll is the column and rr - ll is always 5, so
                            // berries land 0..4 cells right of the tree. k = 1 unflipped gives 7 %
                            // 5 = 2, i.e. col + 2.5, and p.f shifts every slot by 3. A berry shows
                            // while k * 0.6 + time * 0.00035, wrapped at 6.28, is above 0.55; at
                            // time 0 only k = 0 is hidden.
                            for (k in 0..5) if (((k * 0.6f + time * 0.00035f) % 6.28f) > 0.55f) oval((ll + ((k * 7 + (if (p.f) 3 else 0)) % (rr - ll))).toFloat() + 0.5f, y + 0.45f * s(), 0.06f, 0.05f, TaoyuanSkin.TREE_BERRY)
                        }
                        // s = -1 marks a placement with p.f set, 1 otherwise.
                        TerrainCell(ink, s = if (p.f) -1f else 1f)
                    }
                    NatureKind.BUSH -> {
                        val ink = Ink().apply {
                            oval(x, y, 0.3f, 0.26f, TaoyuanSkin.GRASS_DARK); oval(x, y, 0.2f, 0.16f, TaoyuanSkin.TREE_SOFT)
                        }
                        TerrainCell(ink, bush = true, s = if (p.f) -1f else 1f)
                    }
                    NatureKind.FLOWER -> {
                        // (p.d and 7) keeps the index in 0..7 even for a negative d, and % 5 folds
                        // that to 0..4. The eight values map to 0,1,2,3,4,0,1,2, so the first
                        // three colours come up twice as often as the last two.
                        val petal = intArrayOf(TaoyuanSkin.FLOWER_PINK, TaoyuanSkin.FLOWER_YELLOW, TaoyuanSkin.MAGIC_VIOLET, TaoyuanSkin.WOOD_LIGHT, TaoyuanSkin.FLOWER_BLUE)[(p.d and 7) % 5]
                        // Five petals 1.2566 rad apart (a fifth of a turn) on a 0.1 circle. The
                        // gold centre is added last so it sits on top.
                        val ink = Ink().apply { for (l in 0..4) { val a = l * 1.2566f; val pxp = x + 0.1f * kotlin.math.cos(a); val pyp = y + 0.1f * kotlin.math.sin(a); oval(pxp, pyp, 0.09f, 0.09f, petal) }; oval(x, y, 0.08f, 0.08f, TaoyuanSkin.GOLD_LIGHT) }
                        TerrainCell(ink)
                    }
                    NatureKind.STONE -> {
                        val ink = Ink().apply { oval(x, y, 0.22f, 0.18f, TaoyuanSkin.STONE); oval(x - 0.06f, y - 0.06f, 0.08f, 0.06f, TaoyuanSkin.STONE_LIGHT) }
                        TerrainCell(ink, stone = true)
                    }
                    else -> null
                }
            }.filterNotNull()
            terrainCached = list
            list
        }
        cached.forEach { c ->
            draw(c.ink, (if (c.s < 0) -1f else 1f) * pivotTime(x = x, y = y, time = time, wind = c.bush), y = y, onGround = true, pivotY = c.s)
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
                    val y = 6.2f + 0.35f * j + kotlin.math.sin(y + phase) * 0.16f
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

    /** 在左上角 (x, y)、边长 s 的格子里绘制编号为 icon 的图标。 */
    private fun drawIcon(o: MutableList<Ink>, x: Float, y: Float, s: Float, icon: Int) {
        val half = 0.5f * s
        val cx = x + half
        val cy = y + half
        // Sets every icon's scale. The widest parts reach about 1.3 r from the centre, roughly
        // 0.31 s, so shapes stay inside the cell; s = 40 gives r = 9.4.
        val r = s * 0.235f
        // Shapes are appended in order and later ones cover earlier ones. Any number outside 1..21
        // draws a single bar.
        when (icon) {
            1 -> {
                o += oval(cx, cy, r, r, -1523622)
                val ringR = r * 0.9f
                o += oval(cx, cy, ringR, ringR, -2578372)
                val innerR = r * 0.8f
                o += oval(cx, cy, innerR, innerR, -1523622)
                val holeHalf = r * 0.3f
                val holeSize = r * 0.6f
                // holeHalf is half of holeSize, so the square sits centred on the disc.
                o += rect(cx - holeHalf, cy - holeHalf, holeSize, holeSize, -11913696, s * 0.02f)
            }
            2 -> {
                o += rect(cx - r, cy - 0.62f * r, r * 2, r * 1.24f, TaoyuanSkin.SOIL, s * 0.02f)
                for (i in 0 until 3) {
                    val rowY = cy - r * 0.34f + r * 0.4f * i
                    val furrowHalf = 0.8f * r
                    val furrowY = rowY + 0.12f * r
                    o += line(cx - furrowHalf, furrowY, cx + furrowHalf, furrowY, 1073741824, s * 0.012f, 0)
                    // side runs -1..1 and skips 0, giving two stems per furrow row, mirrored about
                    // cx.
                    for (side in -1..1) {
                        if (side != 0) {
                            val stemX = cx + side * r * 0.54f
                            o += line(stemX, rowY + 0.14f * r, stemX, rowY - r * 0.1f, -10506678, s * 0.016f)
                            val leafBaseY = rowY - 0.08f * r
                            val leafDx = r * 0.15f
                            val leafTipY = rowY - 0.24f * r
                            val leafWidth = s * 0.013f
                            o += line(stemX, leafBaseY, stemX - leafDx, leafTipY, -9125798, leafWidth)
                            o += line(stemX, leafBaseY, stemX + leafDx, leafTipY, -9125798, leafWidth)
                        }
                    }
                }
            }
            3 -> {
                val left = cx - 1.0f * r
                val top = cy - 0.7f * r
                val width = r * 2.0f
                o += rect(left, top, width, r * 1.55f, -7708104, r * 0.06f)
                o += rect(left, top, width, r * 0.26f, -5735350)
                val bandHalf = 0.94f * r
                val bandLeft = cx - bandHalf
                val bandY = cy + 0.1f * r
                val bandRight = cx + bandHalf
                val bandWidth = s * 0.014f
                o += line(bandLeft, bandY, bandRight, bandY, 1073741824, bandWidth, 0)
                val lockWidth = r * 0.48f
                val lowerBandY = cy + lockWidth
                o += line(bandLeft, lowerBandY, bandRight, lowerBandY, 805306368, bandWidth, 0)
                o += rect(cx - 0.24f * r, cy + 0.16f * r, lockWidth, r * 0.34f, TaoyuanSkin.GOLD, r * 0.05f)
            }
            4 -> {
                val frameTop = 0.92f * r
                val frameCorner = r * 0.08f
                o += rect(cx - 1.0f * r, cy - frameTop, r * 2.0f, r * 1.86f, -9548244, frameCorner)
                o += rect(cx - 0.86f * r, cy - 0.78f * r, r * 1.72f, r * 1.58f, -1055800, r * 0.04f)
                o += oval(cx - 0.42f * r, cy - 0.4f * r, r * 0.22f, r * 0.24f, -1551041)
                val shelfOffset = 0.62f * r
                o += rect(cx + frameCorner, cy - shelfOffset, r * 0.36f, r * 0.44f, -9455400, r * 0.05f)
                val shelfLeft = cx - frameTop
                val shelfWidth = r * 1.84f
                val shelfHeight = r * 0.14f
                o += rect(shelfLeft, cy - 0.06f * r, shelfWidth, shelfHeight, -7708104)
                o += rect(shelfLeft, cy + shelfOffset, shelfWidth, shelfHeight, -7708104)
                val coinR = r * 0.2f
                o += oval(cx + 0.16f * r, cy + 0.32f * r, coinR, coinR, -1523622)
                o += rect(cx + 0.09f * r, cy + r * 0.25f, shelfHeight, shelfHeight, -11913696)
            }
            5 -> {
                // i takes -1, 0 and 1: three flames 0.42 r apart.
                for (i in -1 until 2) {
                    val flameX = cx + i * r * 0.42f
                    val outerHalf = r * 0.22f
                    val outerBaseY = 0.95f * r + cy
                    o += poly(-1013212, flameX - outerHalf, outerBaseY, flameX, r * 0.42f + cy, outerHalf + flameX, outerBaseY)
                    val innerHalf = r * 0.1f
                    val innerBaseY = r * 0.92f + cy
                    o += poly(-14020, flameX - innerHalf, innerBaseY, flameX, r * 0.62f + cy, innerHalf + flameX, innerBaseY)
                }
                val rackHeight = r * 0.16f
                o += rect(cx - 0.95f * r, r * 0.02f + cy, 1.9f * r, rackHeight, -12961222, s * 0.02f)
                val handleHeight = 0.1f * r
                o += oval(cx, cy - handleHeight, r * 0.86f, r * 0.5f, -11645362)
                val rimY = cy - rackHeight
                o += oval(cx, rimY, r * 0.74f, r * 0.38f, -14013910)
                val handleWidth = r * 0.28f
                val handleCorner = s * 0.015f
                o += rect(cx - 1.12f * r, rimY, handleWidth, handleHeight, -11645362, handleCorner)
                o += rect(cx + r * 0.84f, rimY, handleWidth, handleHeight, -11645362, handleCorner)
            }
            6 -> {
                val baseOffset = 0.3f * r
                o += rect(cx - 0.85f * r, cy - baseOffset, 1.7f * r, r * 1.0f, TaoyuanSkin.WOOD, s * 0.02f)
                o += rect(cx - 0.6f * r, cy - 0.12f * r, r * 1.2f, baseOffset, TaoyuanSkin.WOOD_DARK, s * 0.015f)
                for (i in 0 until 6) {
                    val angle = i * 1.0472f
                    val toothX = cx + cosD(angle) * r * 0.78f
                    val toothHalf = r * 0.1f
                    val toothY = cy - r * 0.55f + sinD(angle) * r * 0.78f - toothHalf
                    val toothSize = r * 0.2f
                    o += rect(toothX - toothHalf, toothY, toothSize, toothSize, TaoyuanSkin.STONE_DARK, s * 0.01f)
                }
                val wheelY = cy - 0.55f * r
                val wheelR = r * 0.42f
                o += oval(cx, wheelY, wheelR, wheelR, TaoyuanSkin.STONE)
                val hubR = r * 0.16f
                o += oval(cx, wheelY, hubR, hubR, TaoyuanSkin.WOOD_DARK)
            }
            7 -> {
                o += rect(cx - 0.9f * r, cy - 0.25f * r, 1.8f * r, r * 1.0f, -4959686, s * 0.02f)
                val roofHalf = 1.1f * r
                val eaveOffset = 0.2f * r
                val eaveY = cy - eaveOffset
                o += poly(-7455703, cx - roofHalf, eaveY, cx, cy - 1.15f * r, cx + roofHalf, eaveY)
                o += rect(cx - 0.32f * r, 0.15f * r + cy, 0.64f * r, 0.6f * r, -9746650, s * 0.015f)
                val barHalf = 0.3f * r
                o += line(cx - barHalf, cy + r * 0.45f, cx + barHalf, cy + eaveOffset, -1516344, s * 0.014f)
            }
            8 -> {
                o += oval(cx, cy, r * 1.0f, r * 0.72f, TaoyuanSkin.WATER)
                for (i in 0 until 3) {
                    val waveY = cy - 0.28f * r + 0.32f * r * i
                    val waveHalf = r * 0.52f
                    o += line(cx - waveHalf, waveY, cx + waveHalf, waveY, 1442840575, s * 0.014f)
                }
                o += oval(cx - 0.35f * r, cy + 0.3f * r, r * 0.22f, r * 0.1f, -12678348)
            }
            9 -> {
                val baseHalf = 1.1f * r
                val baseY = 0.85f * r + cy
                val caveOffset = 0.3f * r
                val peakX = cx + caveOffset
                o += poly(TaoyuanSkin.ROCK, cx - baseHalf, baseY, cx - 0.55f * r, cy - 0.75f * r, peakX, cy - 0.95f * r, cx + baseHalf, baseY)
                o += oval(cx - 0.08f * r, cy + caveOffset, r * 0.42f, 0.48f * r, -15462388)
                val pickOffset = r * 0.8f
                o += line(peakX, cy - pickOffset, cx + pickOffset, cy - caveOffset, TaoyuanSkin.WOOD_LIGHT, 0.03f * s)
            }
            10 -> {
                val headRx = r * 0.52f
                o += oval(cx, cy - 0.3f * r, headRx, r * 0.58f, -863314)
                o += oval(cx, cy - headRx, r * 0.56f, r * 0.4f, -12965346)
                o += oval(cx, cy + 0.8f * r, r * 0.86f, headRx, -11899254)
            }
            11 -> {
                val corner = s * 0.02f
                o += rect(cx - 0.72f * r, cy - 0.9f * r, 1.44f * r, 1.8f * r, -264468, corner)
                for (i in 0 until 3) {
                    val textY = cy - 0.45f * r + r * 0.42f * i
                    val textHalf = 0.48f * r
                    o += line(cx - textHalf, textY, cx + textHalf, textY, 1426063360, s * 0.014f, 0)
                }
                o += rect(cx - 0.3f * r, cy - 1.02f * r, r * 0.6f, r * 0.22f, TaoyuanSkin.BRICK, corner)
            }
            12 -> {
                val baseHalf = 1.0f * r
                val baseLeft = cx - baseHalf
                val baseY = cy + 0.1f * r
                val topHalf = 0.7f * r
                val topLeft = cx - topHalf
                val topOffset = r * 0.55f
                val topY = cy - topOffset
                val topRight = cx + topHalf
                o += poly(TaoyuanSkin.STONE, baseLeft, baseY, topLeft, topY, topRight, topY, cx + baseHalf, baseY)
                o += rect(baseLeft, baseY, 2.0f * r, r * 0.22f, TaoyuanSkin.STONE_DARK)
                val standHalf = 0.45f * r
                val standTop = cy + topOffset
                val standBottom = cy + r * 0.9f
                o += poly(TaoyuanSkin.WOOD_DARK, cx - standHalf, standTop, cx + standHalf, standTop, topRight, standBottom, topLeft, standBottom)
            }
            13 -> {
                val cupHalf = 0.62f * r
                val cupLeft = cx - cupHalf
                o += rect(cupLeft, cy - 0.85f * r, r * 1.24f, r * 0.9f, TaoyuanSkin.GOLD, r * 0.18f)
                val handleY = cy - cupHalf
                val handleReach = r * 0.95f
                val handleWidth = s * 0.03f
                o += line(cupLeft, handleY, cx - handleReach, handleY, TaoyuanSkin.GOLD_DARK, handleWidth)
                o += line(cx + cupHalf, handleY, cx + handleReach, handleY, TaoyuanSkin.GOLD_DARK, handleWidth)
                o += rect(cx - 0.14f * r, cy + 0.05f * r, r * 0.28f, r * 0.45f, TaoyuanSkin.GOLD_DARK, s * 0.01f)
                o += rect(cx - 0.52f * r, cy + 0.5f * r, r * 1.04f, r * 0.26f, TaoyuanSkin.GOLD_DARK, s * 0.02f)
            }
            14 -> {
                val rimR = r * 0.92f
                o += oval(cx, cy, rimR, rimR, -264468)
                val faceR = r * 0.74f
                o += oval(cx, cy, faceR, faceR, -14016232)
                val handWidth = s * 0.022f
                o += line(cx, cy, cx, cy - 0.52f * r, -264468, handWidth)
                o += line(cx, cy, cx + 0.4f * r, cy + r * 0.22f, -264468, handWidth)
            }
            15 -> {
                val left = cx - 1.05f * r
                val corner = s * 0.02f
                o += rect(left, cy - 0.1f * r, r * 2.1f, r * 0.62f, -5211582, corner)
                o += rect(left, cy - 0.32f * r, r * 0.55f, r * 0.24f, -264468, s * 0.03f)
                o += rect(cx - 0.38f * r, cy - 0.28f * r, r * 1.3f, r * 0.2f, -9459512, corner)
                val legY = cy + 0.5f * r
                val legWidth = r * 0.18f
                val legHeight = r * 0.34f
                o += rect(cx - 1.1f * r, legY, legWidth, legHeight, TaoyuanSkin.WOOD_DARK)
                o += rect(cx + r * 0.92f, legY, legWidth, legHeight, TaoyuanSkin.WOOD_DARK)
            }
            16 -> {
                val left = cx - 0.85f * r
                val top = cy - 0.8f * r
                val size = r * 1.7f
                o += rect(left, top, size, size, -2334, s * 0.02f)
                o += rect(left, top, 0.3f * r, size, -7455703)
                for (i in 0 until 3) {
                    val textY = cy - 0.35f * r + r * 0.4f * i
                    o += line(cx - r * 0.34f, textY, cx + 0.6f * r, textY, 1426063360, s * 0.013f, 0)
                }
            }
            17 -> {
                val bodyShift = r * 0.12f
                val bodyX = cx - bodyShift
                val legShift = r * 0.08f
                val bodyY = cy + legShift
                val bodyRx = r * 0.52f
                o += oval(bodyX, bodyY, bodyRx, 0.38f * r, -1186088)
                val bellyRy = r * 0.22f
                o += oval(bodyX, bodyY, bodyRx, bellyRy, -2700104)
                val headOffset = r * 0.44f
                o += oval(cx + headOffset, cy - bodyShift, r * 0.2f, bellyRy, -9741496)
                val legY = cy + 0.32f * r
                val legWidth = r * 0.1f
                val legHeight = r * 0.26f
                o += rect(cx - 0.42f * r, legY, legWidth, legHeight, -9741496)
                o += rect(cx + legWidth, legY, legWidth, legHeight, -9741496)
                val coinR = r * 0.3f
                o += oval(cx + 0.62f * r, cy + bodyRx, coinR, coinR, TaoyuanSkin.GOLD)
                o += rect(cx + 0.56f * r, cy + 0.48f * r, bodyShift, legShift, -11913696)
                o += rect(cx + 0.58f * r, cy + headOffset, legShift, r * 0.16f, -11913696)
            }
            18 -> {
                val offsets = floatArrayOf(-0.46f, 0.34f)
                for (i in 0 until 2) {
                    val stallX = cx + offsets[i] * r
                    val stallWidth = r * 0.92f
                    val stallBottom = cy + r * 0.62f
                    // The second stall is taller, 0.76 r against 0.62 r, and both stand on the
                    // same bottom line.
                    val stallHeight = r * (if (i == 0) 0.62f else 0.76f)
                    val stallTop = stallBottom - stallHeight
                    o += rect(stallX - stallWidth / 2, stallTop, stallWidth, stallHeight, -1516352, 0.008f * s)
                    val awningWidth = stallWidth * 1.14f
                    for (j in 0 until 3) {
                        // The awning is 1.14 times the stall width, split into three stripes that
                        // alternate by j % 2.
                        val stripeWidth = awningWidth / 3
                        o += rect(stallX - awningWidth / 2 + j * stripeWidth, stallTop - r * 0.3f, stripeWidth, r * 0.26f,
                            if (j % 2 == 0) -1814214 else -265246, 0.004f * s)
                    }
                    o += rect(stallX - awningWidth / 2, stallTop - 0.06f * r, awningWidth, r * 0.07f, 1140850688, s * 0.004f)
                    val goodsY = stallBottom - 0.12f * r
                    o += oval(stallX - stallWidth * 0.2f, goodsY, r * 0.11f, r * 0.09f, -1544132)
                    val goodsR = r * 0.1f
                    o += oval(stallX + stallWidth * 0.16f, goodsY, goodsR, goodsR, -9453750)
                }
                val poleTop = cy - 1.3f * r
                o += line(cx, poleTop, cx, cy - 0.62f * r, -7710162, s * 0.016f)
                o += poly(TaoyuanSkin.GOLD, cx, poleTop, cx + 0.42f * r, cy - 1.16f * r, cx, cy - r * 1.02f)
            }
            19 -> {
                o += oval(cx, cy - 0.18f * r, r * 0.72f, r * 0.46f, -3910086)
                val brimOffset = 0.2f * r
                o += rect(cx - 0.7f * r, cy - brimOffset, r * 1.4f, r * 0.16f, -6537686)
                val leftEyeX = 0.3f * r
                val eyeY = 0.34f * r
                val eyeRx = r * 0.1f
                o += oval(cx - leftEyeX, cy - eyeY, r * 0.12f, eyeRx, -858930)
                val eyeRy = r * 0.08f
                o += oval(cx + 0.22f * r, cy - r * 0.26f, eyeRx, eyeRy, -858930)
                val bodyHeight = 0.52f * r
                o += rect(cx - brimOffset, cy + r * 0.02f, r * 0.4f, bodyHeight, -1056572, eyeRy)
                val armY = cy + 0.56f * r
                val armReach = r * 0.86f
                val armWidth = s * 0.02f
                o += line(cx - bodyHeight, armY, cx - armReach, cy + leftEyeX, -10506678, armWidth)
                o += line(cx + bodyHeight, armY, cx + armReach, cy + eyeY, -10506678, armWidth)
            }
            20 -> {
                val fruitR1 = 0.2f * r
                val fruitR2 = 0.22f * r
                o += oval(cx - 0.34f * r, cy - 0.3f * r, fruitR2, fruitR1, -9459634)
                o += oval(cx + 0.1f * r, cy - 0.36f * r, fruitR1, fruitR2, -1551041)
                val rimHalf = 0.86f * r
                val rimY = cy - 0.16f * r
                val bottomHalf = 0.66f * r
                val bottomRight = cx + bottomHalf
                val bottomY = 0.7f * r + cy
                val bottomLeft = cx - bottomHalf
                o += poly(-3562389, cx - rimHalf, rimY, rimHalf + cx, rimY, bottomRight, bottomY, bottomLeft, bottomY)
                o += rect(cx - 0.92f * r, cy - r * 0.26f, 1.84f * r, 0.18f * r, -5207472, r * 0.06f)
                val weaveHalf = 0.74f * r
                val weaveY = 0.14f * r + cy
                val weaveWidth = s * 0.016f
                o += line(cx - weaveHalf, weaveY, cx + weaveHalf, weaveY, 1342177280, weaveWidth)
                val lowerWeaveY = cy + r * 0.46f
                o += line(bottomLeft, lowerWeaveY, bottomRight, lowerWeaveY, 1342177280, weaveWidth)
            }
            21 -> {
                val handleWidth = 0.1f * r
                o += rect(cx - handleWidth, cy - 0.55f * r, r * 0.22f, r * 1.15f, TaoyuanSkin.WOOD_DARK, s * 0.015f)
                o += rect(cx - 0.62f * r, cy - 0.72f * r, r * 1.05f, r * 0.34f, TaoyuanSkin.STONE_DARK, s * 0.03f)
                o += rect(cx - 0.52f * r, cy - 0.66f * r, r * 0.85f, handleWidth, TaoyuanSkin.STONE, s * 0.02f)
            }
            else -> {
                o += rect(cx - r * 0.55f, cy - r * 0.1f, r * 1.1f, r * 0.2f, TaoyuanSkin.WOOD_DARK, s * 0.02f)
            }
        }
    }

    private var spriteGroundShadow = ShaderBrush(ShaderFactory.ground(Color.Black.argb2(), 128, 64))
    /**
     * Scales the 0..1 channels to 0..255 by truncation, so 0.5 becomes 127, not 128.
     */
    private fun Color.argb2() = android.graphics.Color.argb((alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())
}
