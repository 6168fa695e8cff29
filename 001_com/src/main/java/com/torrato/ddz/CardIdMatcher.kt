/*
 * Predicate matching a card whose id() equals the target's; every mode compares the same way.
 */
package com.torrato.ddz

class CardIdMatcher(val target: Card, val mode: Int) : (Card) -> Boolean {
    override fun invoke(card: Card): Boolean = when (mode) {
        0 -> card.id() == target.id()
        1 -> card.id() == target.id()
        else -> card.id() == target.id()
    }
}
