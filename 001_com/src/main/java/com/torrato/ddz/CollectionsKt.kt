/*
 * Collection helpers that convert, search, sort, trim and join lists and sets through standard
 * library calls. Some return new collections while others change the list or set passed in, so
 * callers must know which side they get. One picks a random CardPack entry from a caller-supplied
 * Random.
 */
package com.torrato.ddz

import com.torrato.ddz.CardPack
import kotlin.random.Random
import livekit.org.webrtc.RtpTransceiver

public fun <T> iу(collection: java.util.AbstractCollection<in T>, elements: Array<out T>) {
    collection.addAll(elements)
}

public fun kεκ(list: ArrayList<Int>): IntArray {
    return list.toIntArray()
}

/**
 * shuffled returns a new list; the input keeps its order.
 */
public fun <T> m(list: List<T>): List<T> {
    return list.shuffled()
}

/**
 * Throws NoSuchElementException on an empty list, whereas ta quietly does nothing.
 */
public fun <T> mvп(list: ArrayList<T>) {
    list.removeLast()
}

/**
 * A seeded Random gives the same CardPack entry on every run.
 */
public fun oκj(random: Random): Any? {
    return CardPack.entries.random(random)
}

public fun pβη(list: ArrayList<Boolean>): BooleanArray {
    return list.toBooleanArray()
}

/**
 * Appends into builder and returns that same builder.
 */
public fun <T> pϳχ(list: List<T>, builder: StringBuilder, separator: String): Appendable {
    return list.joinTo(builder, separator)
}

public fun <T> ta(list: ArrayList<T>) {
    list.removeLastOrNull()
}

/**
 * Changes set in place, keeping only elements for which predicate is true.
 */
public fun <T> tb(set: MutableSet<T>, predicate: (T) -> Boolean) {
    set.retainAll(predicate)
}

/**
 * The sum wraps around silently on overflow.
 */
public fun x(values: Collection<Long>): Long {
    return values.sum()
}

public fun ɑ(values: Collection<Int>): Int {
    return values.sum()
}

/**
 * list must be sorted ascending; a missing element gives -(insertion point) - 1, so 4 in [1, 3, 5]
 * returns -3.
 */
public fun <T : Comparable<T>> αμ(list: List<T>, element: T): Int {
    return list.binarySearch(element)
}

public fun αѕϲ(list: ArrayList<Float>): FloatArray {
    return list.toFloatArray()
}

/**
 * Returns the real size for collections and 10 for any other iterable.
 */
public fun <T> βιп(iterable: Iterable<T>): Int {
    return if (iterable is Collection<*>) iterable.size else 10
}

/**
 * Concatenates in order, so 1..2 and 5..6 give [1, 2, 5, 6].
 */
public fun βаμ(first: IntRange, second: IntRange): List<Int> {
    return first.plus(second)
}

public fun <T> βсς(list: MutableList<T>, predicate: (T) -> Boolean) {
    list.removeAll(predicate)
}

/**
 * asReversed returns a view, so writes through it change list.
 */
public fun <T> γ(list: ArrayList<T>): MutableList<T> {
    return list.asReversed()
}

public fun <T> ε(list: List<T>): List<T> {
    return list.dropLast(1)
}

/**
 * Duplicates collapse and the list's order is not kept.
 */
public fun <T> η(list: ArrayList<T>): HashSet<T> {
    return list.toHashSet()
}

public fun <T> ηmс(list: ArrayList<T>, comparator: Comparator<in T>) {
    list.sortWith(comparator)
}

public fun <T> κсһ(collection: Collection<T>): Boolean {
    return collection.none()
}

// Set bits of defaultMask restore the defaults of separator (bit 0), prefix (bit 1), postfix (bit 2) and transform (bit 5).
public fun <T> υγ(iterable: Iterable<T>, separator: String, prefix: String, postfix: String, transform: ((T) -> CharSequence)?, defaultMask: Int): String {
    // With defaultMask 39 the output uses ", ", no prefix or postfix, and each element's toString.
    return iterable.joinToString(
        if ((defaultMask and 1) != 0) ", " else separator,
        if ((defaultMask and 2) != 0) "" else prefix,
        if ((defaultMask and 4) != 0) "" else postfix,
        transform = if ((defaultMask and 32) != 0) null else transform
    )
}

/**
 * Returns null for an empty list.
 */
public fun <T : Comparable<T>> еϳк(list: ArrayList<T>): T? {
    return list.minOrNull()
}

public fun <T> мιо(collection: Collection<T>): MutableSet<T> {
    return collection.toMutableSet()
}

public fun <T> рη(collection: MutableCollection<in T>, elements: Iterable<T>) {
    collection.addAll(elements)
}

/**
 * Returns null both for an empty list and for more than one element.
 */
public fun <T> рς(list: ArrayList<T>): T? {
    return list.singleOrNull()
}

/**
 * Returns null for an empty list.
 */
public fun <T> ьуχ(list: ArrayList<T>, comparator: Comparator<in T>): T? {
    return list.minWithOrNull(comparator)
}

public fun <T> іx(list: ArrayList<T>): Boolean {
    return list.any()
}

/**
 * A null transceiver yields an empty list.
 */
public fun ѵт(transceiver: RtpTransceiver?): List<RtpTransceiver> {
    return listOfNotNull(transceiver)
}
