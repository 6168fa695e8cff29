/*
 * Contract for listing the card groups and combinations a hand can form under a DeckMode, picking
 * the cheapest attachment cards, and growing a selection into a larger combination.
 */
package com.torrato.ddz;

import java.util.List;
import java.util.Set;

/** 牌型枚举与选牌扩展。 */
public interface MovesApi {
    List<List<Card>> pairUnits(List<Card> hand, DeckMode mode);
    /** 手牌能组成的全部牌型。 */
    List<Pattern> all(List<Card> hand, DeckMode mode);
    /**
     * pair picks pairs instead of singles.
     */
    List<Card> cheapestArms(List<Card> hand, Set<Integer> excluded, int count, boolean pair);
    /**
     * Each expand method takes the current selection plus the whole hand and returns a card list.
     */
    List<Card> expandStraight(List<Card> selected, List<Card> hand, DeckMode mode);
    List<Card> expandPlane(List<Card> selected, List<Card> hand, DeckMode mode);
    List<Card> expandShortcut(List<Card> selected, List<Card> hand, DeckMode mode);
    List<Card> expandPairStraight(List<Card> selected, List<Card> hand, DeckMode mode);
}
