/*
 * Supplies a deferred value for a VolumeSliderPanel chosen by kind; the result is typed Any, so
 * callers must cast it.
 */
package com.torrato.ddz

// kind 0：建无障碍 provider；其余：22 乘以 density
internal class LazyFactory(private val owner: VolumeSliderPanel, private val kind: Int)
    : kotlin.jvm.functions.Function0<Any> { override fun invoke(): Any = when (kind) {
        0 -> ViewAccessibilityProvider(owner, 5)
        else -> 22f * owner.density
    } }
