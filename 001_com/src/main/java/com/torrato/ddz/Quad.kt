package com.torrato.ddz

/**
 * Groups an item list, the clear and force flags, and an optional onBegin callback.
 */
data class Quad(
    val items: List<Any>,
    val clear: Boolean,
    val onBegin: (() -> Any)?,
    val force: Boolean,
)
