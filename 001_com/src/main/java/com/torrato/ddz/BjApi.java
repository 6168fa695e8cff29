package com.torrato.ddz;

import java.util.List;

import kotlin.Pair;

/** 21 点牌局接口。 */
public interface BjApi {

    /** 庄家手牌。 */
    List<Card> getDealer();

    /** 庄家是否仍有暗牌。 */
    boolean getHidden();

    /** 当前座位索引。 */
    int getCurrent();

    /**
     * Round counter, also written by applySnapshot.
     */
    int getRound();

    /** 各座位。 */
    List<BjSeat> getSeats();

    /** 庄家是否要牌。 */
    boolean dealerWantsHit();

    String turnLine();

    /** 电脑座位是否要牌。 */
    boolean botWantsHit(int seat);

    /** 发牌。 */
    void deal();

    /** 要牌。 */
    Pair<Boolean, String> hit(int seat);

    /** 停牌。 */
    Pair<Boolean, String> stand(int seat);

    /** 庄家要牌。 */
    Pair<Boolean, String> dealerHit();

    /**
     * 一次性写入牌与进度。
     */
    void applySnapshot(
        List<Card> dealer, boolean hidden, int currentIdx, int round,
        List<? extends List<Card>> cards, List<Boolean> stands, int score
    );

    /** 开牌。 */
    Pair<Boolean, String> reveal();

    /**
     * One of PLAYING, DEALER or SETTLE.
     */
    BjPhase getPhase();

    /** 结算，返回文段列表。 */
    List<String> settle();

    /**
     * Current phase as text.
     */
    String phaseName();

    int getHumanIndex();

    int getScore();

    int getSeatCount();
}
