/*
 * An immutable pair of a text and its count, with no logic.
 */
package com.torrato.ddz

class TextCount(
        val text: String,
        val count: Int
    )
