/*
 * Wraps a base comparator and breaks its ties with a second key chosen by mode: ascending suit
 * (0), ascending deck (1), descending suit (2), descending deck (3), descending TrackRow row id
 * (4), or ascending TtsEngine label (any other mode). Elements must be of the type the mode
 * expects, or the casts throw ClassCastException.
 */
package com.torrato.ddz;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ChainedCardComparator implements Comparator {

    public final Comparator base;
    public final int mode;

    public ChainedCardComparator(Comparator base, int mode) {
        this.mode = mode;
        this.base = base;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (mode) {
            case 0:
                // The base result always wins; the secondary key is consulted only when the base
                // reports equality.
                int primary = ((Comparator) base).compare(o1, o2);
                if (primary != 0) return primary;
                return ComparisonsKt.compareValues(((Card) o1).getSuit(), ((Card) o2).getSuit());
            case 1:
                int primary2 = ((Comparator) base).compare(o1, o2);
                if (primary2 != 0) return primary2;
                return ComparisonsKt.compareValues(((Card) o1).getDeck(), ((Card) o2).getDeck());
            case 2:
                int primary3 = ((Comparator) base).compare(o1, o2);
                if (primary3 != 0) return primary3;
                // The arguments are swapped here, which reverses the tie order; modes 3 and 4 do
                // the same.
                return ComparisonsKt.compareValues(((Card) o2).getSuit(), ((Card) o1).getSuit());
            case 3:
                int primary4 = ((Comparator) base).compare(o1, o2);
                return primary4 != 0 ? primary4
                        : ComparisonsKt.compareValues(((Card) o2).getDeck(), ((Card) o1).getDeck());
            case 4:
                int primary5 = ((Comparator) base).compare(o1, o2);
                if (primary5 != 0) return primary5;
                return ComparisonsKt.compareValues(((TrackRow) o2).getRowId(), ((TrackRow) o1).getRowId());
            default:
                int primary6 = ((Comparator) base).compare(o1, o2);
                // compareValues ranks a null label below any non-null label.
                return primary6 != 0 ? primary6 : ComparisonsKt.compareValues(((TtsEngine) o1).getLabel(), ((TtsEngine) o2).getLabel());
        }
    }
}
