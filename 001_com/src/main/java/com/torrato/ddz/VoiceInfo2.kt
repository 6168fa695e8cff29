/*
 * Holds one voice entry's id, sort order, name, quality and hint.
 */
package com.torrato.ddz

class VoiceInfo2(
    @JvmField val id: String, @JvmField val sortOrder: Int, @JvmField val name: String,
    @JvmField val quality: Int, @JvmField val hint: String
)
