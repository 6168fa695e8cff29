/*
 * Immutable description of a patch: revision, target code, kind, mode, size, SHA-256 digest, notes
 * and download URL.
 */
package com.torrato.ddz

data class HotPatchInfo(val rev: Int, val forCode: Int, val kind: String, val mode: String, val size: Long, val sha256: String, val notes: String, val url: String) {

    override fun toString(): String =
        "Code(rev=$rev, forCode=$forCode, kind=$kind, mode=$mode, size=$size, sha256=$sha256, notes=$notes, url=$url)"
}
