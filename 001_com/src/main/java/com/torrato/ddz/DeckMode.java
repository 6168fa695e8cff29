/*
 * Fixed table of the two deal layouts. Each constant stores its deck count, player count, cards
 * per hand and bottom-card count, exposed through getters, and getTotalCards derives the card
 * total from the deck count.
 */
package com.torrato.ddz;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 游戏模式。
 *
 * 常量的构造参数按定义顺序为：（牌副数，玩家数，每人手牌张数，底牌张数）。
 * 54×N = 手牌×玩家 + 底牌。
 *  - THREE_PLAYER = (1, 3, 17, 3)
 *  - FOUR_PLAYER  = (2, 4, 25, 8)
 */
public enum DeckMode {
    /**
     * 17×3 + 3 = 54 = 1×54.
     */
    THREE_PLAYER(1, 3, 17, 3),
    /**
     * 25×4 + 8 = 108 = 2×54.
     */
    FOUR_PLAYER(2, 4, 25, 8);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    /** 使用的标准牌副数。 */
    private final int decks;
    /** 玩家总数。 */
    private final int playerCount;
    /** 每人手牌张数。 */
    private final int handCount;
    /** 底牌张数。 */
    private final int bottomCount;

    /**
     * Arguments must follow the order documented above, or the deal totals no longer add up.
     */
    DeckMode(int decks, int playerCount, int handCount,
             int bottomCount) {
        this.decks = decks;
        this.playerCount = playerCount;
        this.handCount = handCount;
        this.bottomCount = bottomCount;
    }

    public static EnumEntries<DeckMode> getEntries() {
        return $ENTRIES;
    }

    public final int getBottomCount() {
        return bottomCount;
    }

    public final int getDecks() {
        return decks;
    }

    public final int getHandCount() {
        return handCount;
    }

    public final int getPlayerCount() {
        return playerCount;
    }

    /** 总牌数 = 牌副×54。 */
    public final int getTotalCards() {
        // With 54 cards per deck, FOUR_PLAYER gives 2×54 = 108, which has to equal
        // handCount×playerCount + bottomCount.
        return decks * 54;
    }
}
