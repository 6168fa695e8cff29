/*
 * Immutable outcome of an apply step: a success flag, a reason, two name lists and an optional gen
 * string; EMPTY is a blank success.
 */
package com.torrato.ddz

data class ApplyResult @JvmOverloads constructor(
    val ok: Boolean,
    val why: String,
    val updated: List<String>,
    val appliedNow: List<String>,
    val gen: String = "",
) {
    override fun toString(): String =
        "Result(ok=$ok, why=$why, updated=$updated, appliedNow=$appliedNow, gen=$gen)"

    companion object {
        val EMPTY = ApplyResult(true, "", emptyList(), emptyList(), "")
    }
}
