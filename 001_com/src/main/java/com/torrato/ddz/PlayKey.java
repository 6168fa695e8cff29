/*
 * Holds five immutable ints for seat, rank, suit, count and flags; the no-argument constructor
 * sets all five to 0.
 */
package com.torrato.ddz;

public final class PlayKey {
    public final int seat;
    public final int rank;
    public final int suit;
    public final int count;
    public final int flags;

    public PlayKey() { this(0, 0, 0, 0, 0); }

    public PlayKey(final int seat, final int rank, final int suit, final int count, final int flags) {
        this.seat = seat;
        this.rank = rank;
        this.suit = suit;
        this.count = count;
        this.flags = flags;
    }
}
