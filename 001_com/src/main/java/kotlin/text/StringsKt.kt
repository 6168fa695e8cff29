/*
 * String helpers that cut, test, pad, split and compare text through standard library calls.
 * Several cut at a delimiter and differ only in first versus last match and in what comes back
 * when the delimiter is absent. The defaultMask parameters swap a passed argument for its library
 * default when their bit is set.
 */
package kotlin.text

/**
 * Takes the text after the last delimiter, so '/' on "a/b/c" gives "c"; without the delimiter the
 * whole text comes back.
 */
public fun aп(delimiter: Char, text: String): String {
    return text.substringAfterLast(delimiter)
}

public fun hoτ(text: String, missingDelimiterValue: String): String {
    return text.substringAfter("://", missingDelimiterValue)
}

public fun iу(builder: StringBuilder) {
    builder.clear()
}

public fun kεκ(sequence: CharSequence, prefix: Char): Boolean {
    return sequence.startsWith(prefix)
}

public fun m(text: String, oldValue: String, newValue: String): String {
    return text.replace(oldValue, newValue)
}

/**
 * Removes one leading and one trailing quote only when both are present.
 */
public fun mvп(text: String): String {
    return text.removeSurrounding("\"")
}

/**
 * "7" with length 3 gives "007"; text already that long is unchanged.
 */
public fun oκj(length: Int, text: String): String {
    return text.padStart(length, '0')
}

/**
 * Checks the prefix case-insensitively, starting the comparison at startIndex.
 */
public fun pβη(startIndex: Int, text: String, prefix: String): Boolean {
    return text.startsWith(prefix, startIndex, true)
}

public fun pϳχ(suffix: Char, text: String): Boolean {
    return text.endsWith(suffix)
}

public fun ta(count: Int, text: String): String {
    return text.repeat(count)
}

public fun tb(text: String, oldChar: Char, newChar: Char): String {
    return text.replace(oldChar, newChar)
}

public fun u(delimiter: Char, text: String): String {
    return text.substringAfter(delimiter)
}

/**
 * Splits wherever any of the delimiters occurs.
 */
public fun x(sequence: CharSequence, delimiters: Array<String>): List<String> {
    return sequence.split(*delimiters)
}

public fun ı(text: String, delimiter: String): String {
    return text.substringAfter(delimiter)
}

// A set bit 2 of defaultMask restores the default limit.
public fun CharSequence.ɑ(delimiters: CharArray, limit: Int = 0, defaultMask: Int = 0): List<String> {
    // A limit of 0 means no limit on the number of parts.
    return split(*delimiters, limit = if ((defaultMask and 4) != 0) 0 else limit)
}

public fun CharSequence.αμ(other: CharSequence): Boolean {
    return contains(other)
}

public fun αѕϲ(text: String, prefix: String): Boolean {
    return text.startsWith(prefix, true)
}

/**
 * An empty string stays empty.
 */
public fun βιп(text: String): String {
    return text.drop(1)
}

/**
 * Returns -1 when string does not occur.
 */
public fun βаμ(text: String, string: String): Int {
    return text.lastIndexOf(string)
}

public fun String.βсς(suffix: String): String {
    return removeSuffix(suffix)
}

public fun γ(sequence: CharSequence, char: Char): Boolean {
    return sequence.contains(char)
}

public fun ε(text: String, suffix: String): Boolean {
    return text.endsWith(suffix, true)
}

public fun η(startIndex: Int, text: String, prefix: String): Boolean {
    return text.startsWith(prefix, startIndex)
}

/**
 * Throws unless text is exactly one character long.
 */
public fun ηmс(text: String): Char {
    return text.single()
}

// A set bit 1 of defaultMask restores the default start index (the last index).
public fun κсһ(sequence: CharSequence, char: Char, startIndex: Int, defaultMask: Int): Int {
    // Searches backwards from the start index; -1 when not found.
    return sequence.lastIndexOf(char, if ((defaultMask and 2) != 0) sequence.lastIndex else startIndex)
}

/**
 * Strips up to and including the leading '|' margin from each line and drops blank first and last
 * lines.
 */
public fun ρρс(text: String): String {
    return text.trimMargin()
}

/**
 * "a.b.c" gives "a.b"; text without a dot is returned whole.
 */
public fun τγ(text: String): String {
    return text.substringBeforeLast('.')
}

public fun υγ(text: String, suffix: String): Boolean {
    return text.endsWith(suffix)
}

// A set bit 1 of defaultMask restores the default start index (0).
public fun еϳк(sequence: CharSequence, char: Char, startIndex: Int, defaultMask: Int): Int {
    // Searches forwards from the start index; -1 when not found.
    return sequence.indexOf(char, if ((defaultMask and 2) != 0) 0 else startIndex)
}

public fun String.иıa(delimiter: Char): String {
    return substringBefore(delimiter)
}

public fun String.мιо(prefix: String): Boolean {
    return startsWith(prefix)
}

public fun мо(text: String): CharSequence {
    return (text as CharSequence).trimStart()
}

/**
 * "a.tar.gz" gives "gz"; text without a dot gives "".
 */
public fun поb(text: String): String {
    return text.substringAfterLast('.', "")
}

/**
 * Builds a string from indices startIndex until 8, so chars must hold at least 8 elements and
 * startIndex must not exceed 8.
 */
public fun рη(chars: CharArray, startIndex: Int): String {
    return chars.concatToString(startIndex, 8)
}

public fun рς(text: String, oldValue: String, newValue: String): String {
    // Replaces only the first occurrence of oldValue.
    return text.replaceFirst(oldValue, newValue)
}

public fun ь(text: String, delimiter: String): String {
    return text.substringBefore(delimiter)
}

public fun ьуχ(sequence: CharSequence, string: String): Int {
    return sequence.indexOf(string)
}

public fun іx(text: String, other: String): Boolean {
    // Ignores case when searching.
    return text.contains(other, true)
}

/**
 * Ignores case; two nulls compare equal.
 */
public fun String?.ѵт(other: String?): Boolean {
    return equals(other, true)
}

/**
 * Parses base 16, so "ff" gives 255; text that is not valid hex gives null.
 */
public fun һοх(text: String): Int? {
    return text.toIntOrNull(16)
}
