/*
 * Maps a fish to its name field, as a (Fish) -> CharSequence function object.
 */
package com.torrato.ddz

internal object PondRowsNameFn : (TaoyuanData.Fish) -> CharSequence {
    override fun invoke(f: TaoyuanData.Fish): CharSequence = f.name
}
