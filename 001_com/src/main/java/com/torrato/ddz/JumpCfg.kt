/*
 * Holds tuning constants for jump distance, charge timing, block size, bounce, difficulty and
 * bonus boxes. It also holds pure helpers that turn an offset ratio into a JumpHit grade and its
 * points, compute a damped sine bounce, smooth a value, and project ground coordinates to screen
 * coordinates.
 */
package com.torrato.ddz

import kotlin.math.PI
import kotlin.math.sin

object JumpCfg {
    //════════════════════════════════════════════════════════════════
    //  「跳一跳」常量与判定
    // ════════════════════════════════════════════════════════════════

    //  跳跃距离范围（米）
    //  ────────────────────────────────────────────────────────────────
    const val MIN_JUMP_M  = 0f                  //最小跳距（米）
    const val MAX_JUMP_M  = 10.0f                  //最大跳距（米）
    //  蓄力时间
    //  ────────────────────────────────────────────────────────────────
    const val FULL_CHARGE_MS = 2000f   //按住满蓄力所需毫秒
    //  慢速模式：蓄力更慢
    const val FULL_CHARGE_MS_SLOW = 3600f
    const val MIN_CHARGE_MS  = 80f    //按过此下限才算蓄力
    /**
     * These values agree: 200 ms per metre times MAX_JUMP_M of 10 gives 2000 ms, the same as
     * FULL_CHARGE_MS.
     */
    const val METER_MS = 200f         //每米对应的蓄力毫秒
    //  取消蓄力的手指位移距离
    //  ────────────────────────────────────────────────────────────────
    const val CANCEL_DP = 96f
    //  方块半边长（米）
    //  ────────────────────────────────────────────────────────────────
    const val START_HALF  = 1.3f   //首块半边长（米）
    const val HALF_MAX    = 1.35f  //方块半边长最大值
    const val HALF_MIN    = 1.05f  //方块半边长最小值

    //  毫秒
    //  ────────────────────────────────────────────────────────────────
    const val HOLD_MS = 220

    //  落地回弹
    // ════════════════════════════════════════════════════════════════
    const val BOUNCE_MS = 460f  // 回弹总时长 ms
    const val BOUNCE_CYCLES = 1.65f  // 回弹周期数

    // 难度
    const val DIFF_EVERY     = 12f
    const val GAP_MIN0       = 3f
    const val GAP_MIN_GROW   = 1.4f
    const val GAP_MAX0       = 4f
    const val GAP_MAX_GROW   = 5.0f

    //  奖励块
    //  ────────────────────────────────────────────────────────────────
    const val BOX_BONUS        = 30     //奖励块加分
    const val BOX_PCT          = 0.09f //奖励块出现概率
    const val BOX_HOLD_MS      = 2000f      //奖励块停留时长（ms）

    // 米 -> 屏幕坐标的放大倍数
    const val VISUAL_SPREAD = 1.4f

    fun hitWord(h: JumpHit): String = when (h) {
        JumpHit.PERFECT -> "正中"
        JumpHit.NEAR    -> "很接近中心"
        JumpHit.OK      -> "靠中间"
        JumpHit.EDGE    -> "压着边"
        JumpHit.BRINK   -> "差一点掉下去"
        JumpHit.MISS    -> "掉下去了"
    }

    //  按命中偏离占半边长的比例(0=正中 → 1=刚好不掉)
    fun kindOf(offRatio: Float): JumpHit {
        return when {
            // Bounds are inclusive, so 0.30 is PERFECT and 0.31 is NEAR. Any ratio above 0.88,
            // even one above 1, gives BRINK, so MISS is never returned here.
            offRatio <= 0.30f -> JumpHit.PERFECT
            offRatio <= 0.50f -> JumpHit.NEAR
            offRatio <= 0.70f -> JumpHit.OK
            offRatio <= 0.88f -> JumpHit.EDGE
            else              -> JumpHit.BRINK
        }
    }

    /**
     * Points run from 5 for PERFECT down to 1 for BRINK; for example, a ratio of 0.6 is OK and
     * scores 3.
     */
    fun scoreOf(offRatio: Float): Int = when (kindOf(offRatio)) {
        JumpHit.PERFECT -> 5
        JumpHit.NEAR    -> 4
        JumpHit.OK      -> 3
        JumpHit.EDGE    -> 2
        else            -> 1
    }

    /**
     * The bonus grows linearly; a combo of 3 adds 6.
     */
    fun comboBonus(combo: Int): Int = combo * 2

    // 平方衰减的正弦回弹
    fun bounceAt(phaseMs: Float): Float {
        // Returns 0 at or outside the window. For example, at 115 ms t is 0.25, amp is 0.5625 and
        // wave is sin(2.59), about 0.52, giving about 0.29.
        if (phaseMs <= 0f || phaseMs >= BOUNCE_MS) return 0f
        val t = phaseMs / BOUNCE_MS                                                       // 0→1
        val amp = (1f - t) * (1f - t)
        val wave = sin(t * BOUNCE_CYCLES * 2f * PI.toFloat())
        return amp * wave
    }

    fun smooth(t: Float): Float {
        // Clamps to 0..1 and then applies 3x²−2x³, so 0.5 maps to 0.5 and the slope is flat at
        // both ends.
        val x = t.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    fun projectX(x: Float, z: Float): Float = x - z

    /**
     * Isometric projection: x=1, z=0 gives screen (1, −0.5), and larger x+z moves the point up the
     * screen.
     */
    fun projectY(x: Float, z: Float): Float = -(x + z) * 0.5f

    /**
     * Scales both axes by 1.4 before projecting, so x=1, z=0 gives (1.4, −0.7).
     */
    fun viewX(x: Float, z: Float): Float = projectX(x * VISUAL_SPREAD, z * VISUAL_SPREAD)

    fun viewY(x: Float, z: Float): Float = projectY(x * VISUAL_SPREAD, z * VISUAL_SPREAD)
}
