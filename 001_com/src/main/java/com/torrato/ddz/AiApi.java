package com.torrato.ddz;

import java.util.List;

import kotlin.Pair;

/** 电脑决策。 */
public interface AiApi {

    /**
     * 叫分。
     */
    int bidScore(
        List<Card> hand, DeckMode mode, int highestBid, AiLevel level
    );

    /**
     * 出牌决策。
     * @return (牌型, 文字)
     */
    Pair<Pattern, String> decide(
        GameApi game, int seat, AiLevel level
    );
}
