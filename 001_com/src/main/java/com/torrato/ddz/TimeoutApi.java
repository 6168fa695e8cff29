package com.torrato.ddz;

/** 超时策略。 */
public interface TimeoutApi {
    /** 叫分超时。 */
    TimeoutAct bid(boolean calledStrong, boolean autoOn);
    /**
     * 出牌超时。
     */
    TimeoutAct play(boolean mustPlay, boolean leaderMode, boolean turnIdx, boolean playerLength);
}
