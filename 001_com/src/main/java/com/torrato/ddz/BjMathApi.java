/*
 * Contract for computing a value from a card list and producing text for cards, card lists and a
 * BjSeat.
 */
package com.torrato.ddz;

import java.util.List;

public interface BjMathApi {

    /** 点数和。 */
    int value(List<Card> cards);

    String say(List<Card> cards);

    String cardName(Card card);

    boolean soft(List<Card> cards);

    String say(BjSeat s);
}
