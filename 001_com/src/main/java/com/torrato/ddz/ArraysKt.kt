/*
 * Array helpers that copy, fill, slice, sort and join arrays by calling the standard library.
 * Several take a defaultMask that stands in for omitted default arguments: a set bit swaps the
 * passed value for the library default before the call is made. Most are single-call wrappers with
 * no state of their own.
 */
package com.torrato.ddz

import com.torrato.ddz.SortComparator
import com.torrato.ddz.WavData
import java.io.IOException

/**
 * Copies the half-open range startIndex until endIndex, so startIndex 2 and endIndex 5 copy three
 * floats to destination[destinationOffset] onward.
 */
public fun iу(source: FloatArray, destination: FloatArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

/**
 * Returns at most the first three elements, or fewer when the array is shorter.
 */
public fun <T> mvп(elements: Array<out T>): List<T> {
    return elements.take(3)
}

public fun <T> oκj(elements: Array<out T>, separator: String, transform: ((T) -> CharSequence)?): String {
    return elements.joinToString(separator, transform = transform)
}

public fun <T> pϳχ(source: Array<out T>, destination: Array<T>) {
    source.copyInto(destination)
}

public fun αμ(source: ShortArray, destination: ShortArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

/**
 * Copies all of source, so destination needs at least destinationOffset + source.size slots.
 */
public fun βιп(destinationOffset: Int, source: FloatArray, destination: FloatArray) {
    source.copyInto(destination, destinationOffset)
}

// Set bits of defaultMask restore the default separator (bit 0) or drop the transform (bit 5).
public fun βаμ(values: LongArray, separator: String, transform: ((Long) -> CharSequence)?, defaultMask: Int): String {
    // With defaultMask 33 both bits are set, so the join uses ", " and each Long's toString.
    return values.joinToString(
        if ((defaultMask and 1) != 0) ", " else separator,
        transform = if ((defaultMask and 32) != 0) null else transform
    )
}

/**
 * sortedWith returns a new stably sorted list and leaves the array's order untouched.
 */
@Suppress("UNCHECKED_CAST")
public fun <T> βсς(elements: Array<out T>, comparator: SortComparator): List<T> {
    return elements.sortedWith(comparator as Comparator<in T>)
}

public fun <T> γ(source: Array<out T>, destination: Array<T>, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

// Set bits of defaultMask restore the defaults of destinationOffset (bit 1), startIndex (bit 2) and endIndex (bit 3).
public fun ε(source: ByteArray, destination: ByteArray, destinationOffset: Int, startIndex: Int, endIndex: Int, defaultMask: Int) {
    // With defaultMask 14 all three positions fall back, copying all of source into destination
    // from index 0.
    source.copyInto(
        destination,
        if ((defaultMask and 2) != 0) 0 else destinationOffset,
        if ((defaultMask and 4) != 0) 0 else startIndex,
        if ((defaultMask and 8) != 0) source.size else endIndex
    )
}

/**
 * Joins with no separator; a null transform uses each byte's toString, so bytes 1 and 2 give "12".
 */
@Throws(IOException::class)
public fun ByteArray.κсһ(transform: ((Byte) -> CharSequence)?): String {
    return joinToString("", transform = transform)
}

// Set bits of defaultMask restore the defaults of destinationOffset (bit 1) and endIndex (bit 3).
public fun υγ(source: ShortArray, destination: ShortArray, destinationOffset: Int, defaultMask: Int) {
    source.copyInto(
        destination,
        if ((defaultMask and 2) != 0) 0 else destinationOffset,
        0,
        if ((defaultMask and 8) != 0) source.size else 0
    )
}

/**
 * Fills only the half-open range fromIndex until toIndex with the same value reference.
 */
public fun еϳк(elements: Array<WavData?>, value: WavData, fromIndex: Int, toIndex: Int) {
    elements.fill(value, fromIndex, toIndex)
}

public fun рη(source: IntArray, destination: IntArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

/**
 * Every slot ends up holding the same reference to value.
 */
public fun <T> ьуχ(elements: Array<T>, value: T) {
    elements.fill(value)
}

public fun іx(source: LongArray, destination: LongArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

/**
 * Drops only the first element; an empty array yields an empty list.
 */
public fun <T> ѵт(elements: Array<out T>): List<T> {
    return elements.drop(1)
}
