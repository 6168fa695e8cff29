/*
 * Immutable description of a text package; the overridden toString prints all six fields on one
 * line.
 */
package com.torrato.ddz

/** 文本包描述：rev、size、sha256、notes、minCode 与下载地址。 */
data class HotTextInfo(
    val rev: Int,
    val size: Long,
    val sha256: String,
    val notes: String,
    val minCode: Int,
    val url: String
) {
    override fun toString(): String =
        "Text(rev=$rev, size=$size, sha256=$sha256, notes=$notes, minCode=$minCode, url=$url)"
}
