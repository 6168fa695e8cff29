/*
 * Value holder for a stream URL, its duration in milliseconds and a how tag, with equality and
 * hashing over all three so equal instances land together in hash collections.
 */
package com.torrato.ddz

class HlsInfo(
    @JvmField val url: String,
    @JvmField val durationMs: Int,
    @JvmField val how: String
) {
    override fun toString(): String {
        return "HlsInfo(url=$url, durMs=$durationMs, how=$how)"
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other)
            return true
        if (other !is HlsInfo)
            return false
        return this.url == other.url && this.durationMs == other.durationMs && this.how == other.how
    }

    override fun hashCode(): Int
    {
        // Chains the fields with multiplier 31; durationMs enters as its raw Int.
        return (((((url.hashCode() * 31)) + durationMs) * 31) + how.hashCode())
    }
}
