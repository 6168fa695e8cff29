/*
 * Supplies many sort orders from one Comparator, picked by mode at construction. Each case casts
 * both arguments to the type it expects and compares one key with Kotlin's compareValues, which
 * orders null before non-null and false before true. Elements of the wrong type for the mode fail
 * with ClassCastException during the sort, and cases that pass right before left give descending
 * order.
 */
package com.torrato.ddz;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKtKt;

public final class SortComparator implements Comparator {
    public final int mode;
    public SortComparator(int mode) {
        this.mode = mode;
    }
    @Override
    public final int compare(Object left, Object right) {
        return switch (mode) {
            case 0 -> ComparisonsKt.compareValues(((File) left).lastModified(), ((File) right).lastModified());
            case 1 ->
                    ComparisonsKt.compareValues(((File) left).getName(), ((File) right).getName());
            case 2 ->
                    ComparisonsKt.compareValues(((File) left).getName(), ((File) right).getName());
            case 3 ->
                    ComparisonsKt.compareValues(((Card) left).getRank(), ((Card) right).getRank());
            // Swapped arguments make this descending: ranks 3 and 10 evaluate compareValues(10,
            // 3), which is positive, so rank 3 sorts after rank 10.
            case 4 ->
                    ComparisonsKt.compareValues(((Card) right).getRank(), ((Card) left).getRank());
            case 5 ->
                    ComparisonsKt.compareValues((String) ((Map.Entry) left).getKey(), (String) ((Map.Entry) right).getKey());
            case 6 ->
                    ComparisonsKt.compareValues((String) ((Map.Entry) left).getKey(), (String) ((Map.Entry) right).getKey());
            case 7 -> ComparisonsKt.compareValues(((TrackRow) right).getAddedAt(), ((TrackRow) left).getAddedAt());
            case 8 ->
                    ComparisonsKt.compareValues(((JBRow) left).getSeat(), ((JBRow) right).getSeat());
            // With the arguments swapped and false ordering before true, entries whose isFriend is
            // true come first.
            case 9 -> ComparisonsKt.compareValues(((AdminHit) right).isFriend(), ((AdminHit) left).isFriend());
            // Own rooms map to 1 and the rest to 0, compared right before left, so rooms where
            // getMine is true lead.
            case 10 -> ComparisonsKt.compareValues(
                    (((RoomInfo) right).getMine() ? 1 : 0),
                    (((RoomInfo) left).getMine() ? 1 : 0)
            );
            case 11 -> ComparisonsKt.compareValues(
                    !StringsKtKt.αѕϲ((String) left, "https://"),
                    !StringsKtKt.αѕϲ((String) right, "https://")
            );
            // Longer lists come first: sizes 2 and 5 give compareValues(5, 2), positive, so the
            // size-2 list goes after.
            case 12 -> ComparisonsKt.compareValues(((List) right).size(), ((List) left).size());
            case 13 -> ComparisonsKt.compareValues(((RateEntry) left).getRate(), ((RateEntry) right).getRate());
            case 14 -> ComparisonsKt.compareValues(((RosterEntry) left).getPid(), ((RosterEntry) right).getPid());
            // sortedByDescending
            case 15 -> ComparisonsKt.compareValues(((File) right).lastModified(), ((File) left).lastModified());
            case 16 -> ComparisonsKt.compareValues(((BattleRecord) right).getTimestamp(), ((BattleRecord) left).getTimestamp());
            case 17 -> ComparisonsKt.compareValues(((String) ((Pair) right).getFirst()).length(), ((String) ((Pair) left).getFirst()).length());
            case 18 -> ComparisonsKt.compareValues(((TextCount) right).getCount(), ((TextCount) left).getCount());
            case 19 -> ComparisonsKt.compareValues(((TextCount) right).getCount(), ((TextCount) left).getCount());
            // A null third element sorts before any non-null Long.
            case 20 -> ComparisonsKt.compareValues((Long) ((Triple) left).getThird(), (Long) ((Triple) right).getThird());
            case 21 -> ComparisonsKt.compareValues(((TtsEngine) right).isDefault(), ((TtsEngine) left).isDefault());
            // Runs for every mode above 21 and for negative modes, putting PackEntry items with
            // the largest lastModified first.
            default -> ComparisonsKt.compareValues(((PackEntry) right).meta.lastModified, ((PackEntry) left).meta.lastModified);
        };
    }
}
