/*
 * Holds the outcome of an integrity check (signature match, debugger, an injection framework name,
 * a root hint) and turns it into one Chinese summary sentence.
 */
package com.torrato.ddz

data class IntegrityReport(
    val injector: String?,
    val rootHint: String?,
    val signatureOk: Boolean,
    val debugger: Boolean,
) {
    fun describe(): String = buildString {
        append(if (signatureOk) "签名正常" else "签名**对不上**")
        if (debugger) append("，有调试器")
        // A null field adds nothing to the summary, and the root hint is labelled as only a clue.
        injector?.let { append("，发现注入框架：").append(it) }
        rootHint?.let { append("，有 root 迹象（").append(it).append("，仅线索）") }
    }

    override fun hashCode(): Int {
        var result = signatureOk.hashCode()
        result = result * 31 + debugger.hashCode()
        result = result * 31 + (injector?.hashCode() ?: 0)
        result = result * 31 + (rootHint?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "IntegrityReport(signatureOk=$signatureOk, debugger=$debugger, injector=$injector, rootHint=$rootHint)"
}
