/*
 * Maps one value to a derived key or label, picking the conversion by the kind number fixed at
 * construction. Each companion constant is a shared instance bound to one kind, ready to pass
 * wherever a one-argument function is expected. Every branch casts its argument, so a value of the
 * wrong type throws ClassCastException.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Lambda

class FieldSelector(arity: Int, private val kind: Int) : Lambda<Any?>(arity), (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? = when (kind) {
        0 -> (o as Card).shortText()
        1 -> (o as PlayerState).name
        2 -> (o as HitRegion).rect.top
        3 -> (o as HitRegion).rect.left
        // Joins rank, suit and deck with dots, so rank 3, suit 2, deck 1 gives "3.2.1".
        4 -> { val c = o as Card; c.rank.toString() + "." + c.suit + "." + c.deck }
        // Each card goes through CARD_KEY, so two cards give "3.2.1/4.0.1".
        5 -> (o as List<*>).joinToString("/", transform = CARD_KEY as (Any?) -> CharSequence)
        6 -> Oral.rank((o as Card).rank)
        7 -> Oral.rank((o as Card).rank)
        // Value first, then key in parentheses: key 3 with value 5 gives "5(3)".
        8 -> { val e = o as Map.Entry<*, *>; "${e.value}(${e.key})" }
        // The number is cut to a byte before formatting, so 255 gives "ff" and 300 gives "2c".
        9 -> "%02x".format((o as Number).toByte())
        10 -> "%02x".format((o as Number).toByte())
        // The number is converted and then discarded; the result is always Unit.
        11 -> { (o as Number).toInt(); Unit }
        12 -> { (o as Number).toInt(); Unit }
        13 -> (o as Pair<*, *>).second as CharSequence
        14 -> {
            // an unindented "key:" line yields its key
            val s = o as String
            // "Rules:" yields "Rules"; an indented "  key:", an empty line or a line without a
            // trailing colon yields null.
            if (s.isNotEmpty() && !s[0].isWhitespace() && s.trim().endsWith(":")) s.trim().dropLast(1) else null
        }
        else -> (o as MenuItem).label
    }

    companion object {
        @JvmField val CARD_TEXT = FieldSelector(1, 0)
        @JvmField val PLAYER_NAME = FieldSelector(1, 1)
        @JvmField val BOX_TOP = FieldSelector(1, 2)
        @JvmField val BOX_LEFT = FieldSelector(1, 3)
        @JvmField val CARD_KEY = FieldSelector(1, 4)
        @JvmField val GROUP_KEY = FieldSelector(1, 5)
        @JvmField val SPOKEN_RANK = FieldSelector(1, 6)
        @JvmField val SPOKEN_RANK_2 = FieldSelector(1, 7)
        @JvmField val ENTRY_LABEL = FieldSelector(1, 8)
        @JvmField val HEX_BYTE = FieldSelector(1, 9)
        @JvmField val HEX_BYTE_2 = FieldSelector(1, 10)
        @JvmField val IGNORE_INT = FieldSelector(1, 11)
        @JvmField val IGNORE_INT_2 = FieldSelector(1, 12)
        @JvmField val PAIR_SECOND = FieldSelector(1, 13)
        @JvmField val SECTION_KEY = FieldSelector(1, 14)
        @JvmField val ITEM_LABEL = FieldSelector(1, 15)
    }
}
