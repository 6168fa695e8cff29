/*
 * Pairs an optional pack entry with a text reason for an action.
 */
package com.torrato.ddz

class ActionReason(
    @JvmField val target: PackEntry?,
    why: String,
) {
    @JvmField val reason: String = why
}
