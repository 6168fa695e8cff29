/*
 * Runs a single-player jump game as a state machine driven once per frame. beginCharge moves READY
 * to CHARGING, release moves CHARGING to FLYING, and tick advances charging and flight, then lands
 * in READY after a hit or OVER after a miss. blocks grows as a chain: curIndex is the block stood
 * on, and spawn appends the next target needForNext metres from the player along a random axis.
 * release flies chargeMeters along that same axis, and land grades how far the flown distance is
 * from needForNext relative to the target's half-width. tick returns the events produced in that
 * frame.
 */
package com.torrato.ddz

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.random.Random

// 跳一跳单机引擎 impl。
class JumpGameImpl(seed: Long = 0L) : JumpApi {

    /**
     * A seed of 0 means seeding from the clock, so only non-zero seeds give a repeatable block
     * sequence.
     */
    private val rnd = Random(if (seed == 0L) System.nanoTime() else seed)

    override val blocks = ArrayList<JumpBlock>()
    override var curIndex = 0;        private set
    override val cur: JumpBlock get() = blocks[curIndex]     // 起跳方木块
    /**
     * Holds because construction and reset call spawn after the first block, each landing spawns
     * after incrementing curIndex, and a miss advances neither.
     */
    override val next: JumpBlock get() = blocks[curIndex + 1] // 目标块（永远存在）

    override var px = 0f;             private set            // 角色世界坐标（米）
    override var py = 0f;             private set

    override var score = 0;           private set
    override var combo = 0;           private set            // 当前连解
    override var bestCombo = 0;       private set
    override var jumped = 0;          private set            // 已起跳落地次数（难度递增依据）

    override var phase = JumpPhase.READY;  private set
    /** 慢速蓄力：满档 3600ms（默认 2000ms） */
    override var slowMode = false

    private var chargeAt = 0f         // 已蓄力 ms（含开局预蓄）
    /**
     * chargeAt minus chargeFromMs is what release tests against 80 ms. Pre-charge adds distance
     * but does not count toward that threshold.
     */
    private var chargeFromMs = 0f     // 本次蓄力开始时的 ms（释放时判本次有效蓄力量，排除预蓄）
    override var charge = 0f;         private set        // 0..1，渲染读
    private var meterShown = 0        // 已发出的最大档 meter（只报跨整米的新档）
    /** 当前蓄力满档毫秒（默认 2000；slowMode 为 3600） */
    private fun chargeFullMs(): Float = if (slowMode) 3600f else 2000f
    /** 当前蓄力位移（米，渲染/状态查询；0f..10f） */
    override fun chargeMeters(): Float = 0f + charge * 10f

    private var flyFromX = 0f; private var flyFromY = 0f; private var flyToX = 0f; private var flyToY = 0f
    override var flyT = 0f;           private set            // 0..1
    private var flyDur = 300f         // ms，按距离算

    override var fallDrop = 0f;       private set            // Over 坠落位移
    override var squash = 0f;         private set            // 落地压扁 1→0
    override var landMs = 0f;         private set            // 落地弹簧 ms

    /** 本跳落地检定 */
    override var lastHit = JumpHit.MISS; private set
    override var lastGain = 0;        private set            // 本跳得分（含 combo）
    override var lastOff = 0f;        private set            // 本跳偏差（米）
    /** 本跳是否落不满目标块 */
    override var lastShort = false;   private set
    /**
     * Zero means no wait is running. Landing on a box block sets 0.001 so that tick sees the wait
     * as started.
     */
    private var boxWait = 0f          // >0：站在含宝箱块上已驻留毫秒（满 2s 给一次性奖）

    /** 距下一块的期望落距（米） */
    override var needForNext = 4f;    private set

    init {                            // 第一块 = 起点方木块 blocks[0]，之后循环 spawn
        blocks += JumpBlock(0f, 0f, 1.3f, JumpDir.EAST, 0, false)
        spawn()
    }

    /** 是否允许蓄力（READY 态）= 调用方下蓄力前查 */
    override fun canCharge() = phase == JumpPhase.READY

    /** 距下一格应跳的米数（= 上次 spawn 定的 gap，四舍五入） */
    override fun metersToNext(): Int = needForNext.roundToInt()

    // ── 生命周期 ──

    /** 重开整局：清链、清算、复位位置/进度，重摆起点块 + 出新目标块。 */
    override fun reset() {
        blocks.clear(); blocks += JumpBlock(0f, 0f, 1.30f, JumpDir.EAST, 0, false)
        curIndex = 0
        px = 0f; py = 0f
        score = 0; combo = 0; bestCombo = 0; jumped = 0
        charge = 0f; chargeAt = 0f; chargeFromMs = 0f; meterShown = 0
        flyT = 0f; fallDrop = 0f; squash = 0f; landMs = 0f
        lastHit = JumpHit.MISS; lastGain = 0; lastOff = 0f; lastShort = false
        phase = JumpPhase.READY
        boxWait = 0f
        spawn()
    }

    // ── 蓄力 ──

    /** 开始蓄力。预蓄：按已按下的毫秒数起算（但不超上限）。 */
    override fun beginCharge(pressedMs: Float): Boolean {
        if (!canCharge()) return false
        phase = JumpPhase.CHARGING
        // Pre-charge is capped 80 ms below full; for example, 2000 ms mode keeps at most 1920 ms.
        chargeFromMs = pressedMs.coerceIn(0f, chargeFullMs() - 80f)
        chargeAt = chargeFromMs
        charge = (chargeAt / chargeFullMs()).coerceIn(0f, 1f)   // 预蓄的渲染
        meterShown = 0
        // Starting a charge drops any pending box wait, so the bonus needs a full 2 s without
        // charging.
        boxWait = 0f
        // Setting 460 ends the landing spring, which runs only while landMs is strictly between 0
        // and 460.
        landMs = 460f
        return true
    }

    /** 取消蓄力：回 READY、清量规，不起跳不动画。release 时有效蓄力 <80ms 视作误触也走这里。 */
    override fun cancelCharge() {
        if (phase != JumpPhase.CHARGING) return
        phase = JumpPhase.READY; charge = 0f; chargeAt = 0f; chargeFromMs = 0f; meterShown = 0
    }

    /**
     * 中止本局：在非结束态下立刻转为 OVER，combo 清零（bestCombo 已在落地时记入）。
     * 幂等：已 OVER 直接 return。
     */
    override fun abort() {
        if (phase == JumpPhase.OVER) return
        phase = JumpPhase.OVER
        charge = 0f; chargeAt = 0f; chargeFromMs = 0f; meterShown = 0
        // landMs at 460 stops the spring. fallDrop keeps its value, and tick grows it from there
        // while OVER.
        squash = 0f; landMs = 460f; combo = 0
    }

    /**
     * 放行起跳。返回是否成功起跳（有效蓄力 < 80 ms 判误触返回 false）。
     * 有效蓄力量 = chargeAt - chargeFromMs（排除预蓄）。
     */
    override fun release(): Boolean {
        if (phase != JumpPhase.CHARGING) return false
        val effectiveMs = chargeAt - chargeFromMs
        if (effectiveMs < 80f) { cancelCharge(); return false }   // 误触：有效蓄力 <80ms 不起跳

        val dist = chargeMeters()
        // The last block is the target that spawn just appended. Its dir is the axis it was offset
        // on, so the flight follows the same axis as the gap.
        val cur = blocks.last()
        flyFromX = px; flyFromY = py
        // 沿末块朝向飞 dist 米：EAST 沿 X 正向，SOUTH 沿 Y 正向。
        flyToX = if (cur.dir == JumpDir.EAST) px + dist else px
        flyToY = if (cur.dir == JumpDir.SOUTH) py + dist else py
        // Flight time grows 30 ms per metre from 260 ms; for example, 5 m takes 410 ms.
        flyDur = (260f + dist * 30f).coerceAtMost(720f)
        flyT = 0f
        phase = JumpPhase.FLYING
        return true
    }

    // ── 飞行位置 ──

    override fun flyEase() = JumpCfg.smooth(flyT)
    override fun flyPosX() = flyXAt(flyEase())
    override fun flyPosY() = flyYAt(flyEase())
    /** 任意缓动进度 e（夹到 0..1）处的飞行位置。 */
    override fun flyXAt(e: Float): Float {
        val c = e.coerceIn(0f, 1f)
        return flyFromX + (flyToX - flyFromX) * c
    }
    override fun flyYAt(e: Float): Float {
        val c = e.coerceIn(0f, 1f)
        return flyFromY + (flyToY - flyFromY) * c
    }
    override fun landBounce() = JumpCfg.bounceAt(landMs)
    /** 是否处于落地弹簧期 */
    override fun landBusy() = landMs > 0f && landMs < 460f

    // ── 主循环（每帧调一次，dtMs = 毫秒） ──

    override fun tick(dtMs: Float): List<JumpEv> {
        val ev = ArrayList<JumpEv>(2)

        when (phase) {
            JumpPhase.CHARGING -> {
                chargeAt += dtMs
                // With a full charge of 2000 ms, 1000 ms charged gives charge 0.5, which is 5 m.
                charge = (chargeAt / chargeFullMs()).coerceIn(0f, 1f)
                // 新整米档越过才报
                val full = chargeMeters().toInt()
                // Only the highest whole metre reached is reported, so a long frame that crosses
                // two metres emits one Meter event.
                if (full > meterShown) { meterShown = full; ev += JumpEv.Meter(full) }
            }
            JumpPhase.FLYING -> {
                flyT += dtMs / flyDur
                // flyT is clamped to 1 before land, so the final position equals the flight
                // target.
                if (flyT >= 1f) { flyT = 1f; land(ev) }
            }
            JumpPhase.OVER -> {
                // Drops 5.5 per second and reaches the cap of 60 after about 10.9 s.
                fallDrop = (fallDrop + 0.0055f * dtMs).coerceAtMost(60f)
            }
            JumpPhase.READY -> {
                // 宝箱块一次性奖：连续站够 2s 才记
                val br = cur
                // boxWait is positive only after landing on a box block and before the next
                // charge. Paying the bonus resets it to 0, so it pays once per landing.
                if (br.box && boxWait > 0f) {
                    boxWait += dtMs
                    if (boxWait >= 2000f) {
                        boxWait = 0f
                        score += 30
                        ev += JumpEv.BoxBonus(30, score)
                    }
                }
            }
            else -> {}
        }

        // 压扁回弹、落地弹簧
        if (squash > 0f) squash = (squash - dtMs / 220f).coerceAtLeast(0f)
        // The spring advances only after a landing starts it at 0.001 and stops at 460. squash
        // drains from 1 to 0 over 220 ms.
        if (landMs > 0f && landMs < 460f) landMs = (landMs + dtMs).coerceAtMost(460f)

        return ev
    }

    /** 宝箱奖励剩余等待毫秒（0=未站/已领） */
    override fun boxRemainMs(): Float = if (boxWait > 0f) (2000f - boxWait).coerceAtLeast(0f) else 0f

    private fun land(out: MutableList<JumpEv>) {
        val b = blocks[curIndex + 1]            // 目标块
        // 实落距离以"飞行方向轴"的位移计（沿 dir 轴从起跳落点到落点的距离）
        val dist = flownDistance()
        // For example, need 5 and flown 5.2 give off 0.2; with a half-width of 1.2, t is about
        // 0.17 in the grading below.
        val off = abs(dist - needForNext)       // 距期望落距的偏差
        lastOff = off
        lastShort = dist < needForNext          // 落不满=短跳

        // The player stays at the flight end, not the block centre, and the next spawn measures
        // its gap from here.
        px = flyToX; py = flyToY
        charge = 0f; chargeAt = 0f; chargeFromMs = 0f; meterShown = 0

        // An off larger than the half-width ends the run. curIndex is not advanced and no new
        // block spawns.
        if (off > b.half) {                     // 落空（越出目标块半宽）
            lastHit = JumpHit.MISS; lastGain = 0; combo = 0
            phase = JumpPhase.OVER; squash = 0f; landMs = 460f
            out += JumpEv.Fall
            return
        }

        val t = off / b.half
        val hit = JumpCfg.kindOf(t)
        var gain = JumpCfg.scoreOf(t)
        // Only PERFECT grows combo and adds the combo bonus; any other hit resets combo to 0.
        if (hit == JumpHit.PERFECT) {
            combo += 1
            if (combo > bestCombo) bestCombo = combo
            gain += JumpCfg.comboBonus(combo)
        } else {
            combo = 0
        }
        score += gain; jumped += 1
        lastHit = hit; lastGain = gain
        squash = 1f; landMs = 0.001f

        // This must happen before spawn so that next stays the block after the new cur.
        curIndex++                              // 落点块成为新起跳方木块
        phase = JumpPhase.READY
        boxWait = if (b.box) 0.001f else 0f     // 落在宝箱块：开始计驻留（满 2s 给奖）

        out += JumpEv.Landed(hit, gain, score, combo)
        spawn()                                  // 出新目标块
    }

    /** 沿起跳方向轴的实际飞行位移（用于判落点是否在目标块上）。 */
    private fun flownDistance(): Float {
        val dx = flyToX - flyFromX
        val dy = flyToY - flyFromY
        // Flights move along one axis only, so this equals the distance along that axis.
        return sqrt(dx * dx + dy * dy)
    }

    private fun spawn() {
        // 难度递增：jumped 0→12 线性抬高间距区间（3..4 → 4.4..9），之后封顶
        val t = (jumped / 12f).coerceIn(0f, 1f)
        val minAt = 1.4f * t + 3f
        val maxAt = t * 5f + 4f
        var gap = minAt + rnd.nextFloat() * (maxAt - minAt)
        gap = gap.roundToInt().toFloat().coerceIn(1f, 9f)  // 落点间距取整米，夹在 1..9
        val dir = if (rnd.nextFloat() < 0.5f) JumpDir.EAST else JumpDir.SOUTH
        val size = 1.05f + rnd.nextFloat() * (1.35f - 1.05f)  // 落脚块半宽 1.05..1.35 米
        // 9% 宝箱（首跳前不出）
        val box = jumped > 0 && rnd.nextFloat() < 0.09f
        // The offset is taken from the player's landing point, so needForNext is exactly the
        // distance that release has to cover.
        val nx = if (dir == JumpDir.EAST) px + gap else px
        val ny = if (dir == JumpDir.SOUTH) py + gap else py
        // 色板序 0..PALETTE-1
        val pal = rnd.nextInt(PALETTE)
        blocks += JumpBlock(nx, ny, size, dir, pal, box)
        needForNext = gap
    }

    companion object {
        /** 色板数 */
        const val PALETTE = 5
    }

}
