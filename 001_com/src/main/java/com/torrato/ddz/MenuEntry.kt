/*
 * Immutable holder of one menu entry's label, output, kind and weight.
 */
package com.torrato.ddz

class MenuEntry(
    @JvmField val label: String,
    @JvmField val out: String,
    @JvmField val kind: KeyType2,
    @JvmField val weight: Float
)
