/*
 * Static string, range and collection helpers, each exposed to Java callers through @JvmStatic.
 * They share no state. Each one takes its inputs as parameters and either appends to a caller's
 * StringBuilder, returning it or its text, or returns a new value.
 */
package com.torrato.ddz

import android.graphics.Paint
import io.livekit.android.util.LKLog
import io.livekit.android.util.LoggingLevel
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.collections.IntIterator
import kotlin.jvm.functions.Function1
import kotlin.ranges.IntRange
import kotlin.text.MatchResult
import kotlin.text.мιо

object StringUtils {
    // (pumpBytes, mutableProperty and invokeWithByte/Int/Long/Short: library-internal helpers merged in
    // by R8 over classes that are not in the app, no caller in the app; dropped. sendMessage, which
    // needs the voice client, stands in StringUtilsRtc.kt.)

    @JvmStatic
    fun appendParts(builder: StringBuilder, s: String, s1: String, i: Int, s2: String) {
        // Appends s, s1, i and s2 in argument order onto the caller's builder, changing it in
        // place without returning anything.
        builder.append(s)
        builder.append(s1)
        builder.append(i)
        builder.append(s2)
    }

    @JvmStatic
    fun newBuilderWith(s: String, s1: String): StringBuilder {
        val builder = StringBuilder()
        builder.append(s)
        builder.append(s1)
        return builder
    }

    @JvmStatic
    fun appendAndBuild(builder: StringBuilder, s: String, s1: String): String {
        builder.append(s)
        builder.append(s1)
        return builder.toString()
    }

    @JvmStatic
    fun appendIntAndBuild(builder: StringBuilder, i: Int, s: String): String {
        builder.append(i)
        builder.append(s)
        return builder.toString()
    }

    @JvmStatic
    fun charAtWith(sequence: CharSequence, i: Int, function: Function1<Char, Any?>): Any? {
        val char = sequence[i]
        return function(char)
    }

    /**
     * The builder starts from s, so buildLong(5, "n=", ";") yields n=5;
     */
    @JvmStatic
    fun buildLong(l: Long, s: String, s1: String): StringBuilder {
        val builder = StringBuilder(s)
        builder.append(l)
        builder.append(s1)
        return builder
    }

    @JvmStatic
    fun newBuilder(s: String): StringBuilder {
        return StringBuilder().append(s)
    }

    /**
     * Both bounds are included, so intIterator(1, 3) yields 1, 2, 3; a start above the end yields
     * nothing.
     */
    @JvmStatic
    fun intIterator(i: Int, i1: Int): IntIterator {
        return IntRange(i, i1).iterator()
    }

    @JvmStatic
    fun iteratorChecked(iterable: Iterable<*>, s: String, function: Function1<*, *>, s1: String): Iterator<*> {
        return iterable.iterator()
    }

    /**
     * The message is s followed by s1, passed to the logger along with level and e.
     */
    @JvmStatic
    fun logError(s: String, s1: String, logger: LKLog.Logger, level: LoggingLevel, e: Throwable) {
        val message = StringBuilder(s).append(s1).toString()
        logger.log(level, e, message)
    }

    @JvmStatic
    fun concat3(s: String, s1: String, s2: String): String {
        return s + s1 + s2
    }

    @JvmStatic
    fun appendLongAndBuild(builder: StringBuilder, l: Long, s: String): String {
        builder.append(l)
        builder.append(s)
        return builder.toString()
    }

    /**
     * Adds i to the range's inclusive end: for 0..9 and 1 it returns 10.
     */
    @JvmStatic
    fun endPlus(range: IntRange, i: Int): Int {
        return range.endInclusive + i
    }

    /**
     * Puts a new empty list under o, replacing any list already there, and returns that new list
     * so the caller can fill it.
     */
    @JvmStatic
    fun putNewList(map: MutableMap<Any?, Any?>, o: Any?): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        map[o] = list
        return list
    }

    @JvmStatic
    fun concat2(s: String, s1: String): String {
        return s + s1
    }

    /**
     * groupValues[0] is the whole match, so i = 1 is the first group; an index past the last group
     * throws.
     */
    @JvmStatic
    fun groupValue(destructured: MatchResult.Destructured, i: Int): Any {
        return destructured.match.groupValues[i]
    }

    /**
     * s1 is appended before c, so buildWithChar("a", 'c', "b") gives "abc".
     */
    @JvmStatic
    fun buildWithChar(s: String, c: Char, s1: String): String {
        val builder = StringBuilder(s)
        builder.append(s1)
        builder.append(c)
        return builder.toString()
    }

    @JvmStatic
    fun threadNameContains(s: String, s1: String): Boolean {
        val name = Thread.currentThread().name
        return name.мιо(s1)
    }

    /**
     * Returns textSize scaled by f plus f1; with textSize 40, f 0.5 and f1 2 it gives 22.
     */
    @JvmStatic
    fun textWidthOffset(paint: Paint, f: Float, f1: Float): Float {
        return paint.textSize * f + f1
    }

    @JvmStatic
    fun putNewListLinked(map: LinkedHashMap<Any?, Any?>, o: Any?): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        map[o] = list
        return list
    }

    /**
     * Strings and ints alternate: formatFive("(", 3, ",", 4, ")") gives "(3,4)".
     */
    @JvmStatic
    fun formatFive(s: String, i: Int, s1: String, i1: Int, s2: String): String {
        val builder = StringBuilder(s)
        builder.append(i)
        builder.append(s1)
        builder.append(i1)
        builder.append(s2)
        return builder.toString()
    }

    @JvmStatic
    fun lengthChecked(sequence: CharSequence, s: String, function: Function1<*, *>, s1: String): Int {
        return sequence.length
    }

}
