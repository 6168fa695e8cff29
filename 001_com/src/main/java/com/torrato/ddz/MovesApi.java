package com.torrato.ddz;

import java.util.List;
import java.util.Set;

/** 牌型枚举与选牌扩展。 */
public interface MovesApi {
    /**
     * Every method reads hand without a declared copy, and the mode sets the rules.
     */
    List<List<Card>> pairUnits(List<Card> hand, DeckMode mode);
    /** 手牌能组成的全部牌型。 */
    List<Pattern> all(List<Card> hand, DeckMode mode);
    /**
     * allowBomb controls whether bombs may be picked.
     */
    List<Card> cheapestArms(List<Card> hand, Set<Integer> excluded, int count, boolean allowBomb);
    /**
     * Each expand method takes the current selection and returns cards from hand.
     */
    List<Card> expandStraight(List<Card> hand, List<Card> selected, DeckMode mode);
    List<Card> expandPlane(List<Card> hand, List<Card> selected, DeckMode mode);
    List<Card> expandShortcut(List<Card> hand, List<Card> selected, DeckMode mode);
    List<Card> expandPairStraight(List<Card> hand, List<Card> selected, DeckMode mode);
}
