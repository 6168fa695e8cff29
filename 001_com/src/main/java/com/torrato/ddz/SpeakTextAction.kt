/*
 * Speaks the row's description through the owning activity when the action runs.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Lambda

class SpeakTextAction(private val owner: MainActivity, private val item: RowInfo, private val mode: Int) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        owner.speak(item.describe())
    }
}
