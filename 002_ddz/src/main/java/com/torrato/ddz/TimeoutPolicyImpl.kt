package com.torrato.ddz

/**
 * 超时策略 [TimeoutApi] 的实现，由 TimeoutPolicy 经游戏类加载器按名取 INSTANCE。
 * 倒计时到点时"替你走一手"：叫分阶段按牌力与托管决定叫不叫，出牌阶段首家出最小的一手，其余不要。
 */
object TimeoutPolicyImpl : TimeoutApi {

    /** 叫分超时：牌力够叫或已托管时交给电脑叫分，否则不叫。 */
    override fun bid(calledStrong: Boolean, autoOn: Boolean): TimeoutAct =
        if (calledStrong || autoOn) TimeoutAct.BID else TimeoutAct.PASS

    /**
     * 出牌超时：不是本机的回合（[turnIdx] 为假）或手里没牌（[playerLength] 为假）时不管；
     * 本轮首家必须出牌（[mustPlay]，或 [leaderMode] 自由出牌）时出最小的一手；否则不要。
     */
    override fun play(mustPlay: Boolean, leaderMode: Boolean, turnIdx: Boolean, playerLength: Boolean): TimeoutAct =
        when {
            !turnIdx || !playerLength -> TimeoutAct.NOTHING
            mustPlay || leaderMode -> TimeoutAct.PLAY_MIN
            else -> TimeoutAct.PASS
        }
}
