package com.torrato.ddz

import android.graphics.Paint

/** The StringUtils helpers under the name some callers use. */
typealias TextHelpers = StringUtils

/** The baseline for text centred on [centerY]: the same offset as textWidthOffset. */
fun StringUtils.textBaseline(paint: Paint, f: Float, centerY: Float): Float = textWidthOffset(paint, f, centerY)

fun StringUtils.withEnding(s: String, ending: String): String = s + ending

/** Wraps [text] into lines of [firstWidth] then [restWidth], see wrapLines in AudioUtils.kt. */
fun StringUtils.wrapTextLines(text: String, firstWidth: Float, restWidth: Float, measure: (String) -> Float): List<String> =
    wrapLines(text, firstWidth, restWidth) { s, start, end -> measure(s.substring(start, end)) }

/** Text cleaned for speech (control characters, marks and symbol runs), see cleanText in AudioUtils.kt. */
fun TextFormat.Formatter.sanitizeText(s: String): String = cleanText(s)
