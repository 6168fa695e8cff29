/*
 * Maps card face strings to integer ranks, with 2 and both jokers ranking above the ace. It also
 * lists named group sizes from pair (2) up to eight.
 */
package com.torrato.ddz;

import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public abstract class CardRank {
    /**
     * Name-to-count pairs, for example "trip" to 3. The counts run from 2 through 8 with no gaps.
     */
    public static final List namedCounts = CollectionsKt.listOf(new Pair[]{TuplesKt.to("pair", 2), TuplesKt.to("trip", 3), TuplesKt.to("four", 4), TuplesKt.to("five", 5), TuplesKt.to("six", 6), TuplesKt.to("seven", 7), TuplesKt.to("eight", 8)});

    // Face cards and jokers map to fixed ranks; "3".."10" parse as numbers, anything else is null.
    public static Integer parseRank(String str) {
        // str must not be null, because a Java switch on a null String throws
        // NullPointerException. Matching is case-sensitive, so "a" falls through to the numeric
        // parse and returns null.
        switch (str) {
            case "2":
                return 15;
            case "A":
                return 14;
            case "J":
                return 11;
            case "K":
                return 13;
            case "Q":
                return 12;
            case "SmallKing":
                return 16;
            case "BigKing":
                return 17;
        }
        Integer number = StringsKt.toIntOrNull(str);
        if (number != null) {
            int value = number.intValue();
            // Only 3 to 10 pass. "03" parses to 3 and is kept, while "1", "11" or "15" give null,
            // so numeric input never collides with the face ranks 11 to 17.
            if (3 <= value && value < 11) {
                return number;
            }
        }
        return null;
    }
}
