package com.torrato.ddz

/** 资产条目：asset 与可空的 fallback。 */
class AssetEntry(val asset: String) : EmptyBase() {
    /**
     * This val is initialised to null and nothing here assigns it again, so every instance holds
     * null.
     */
    val fallback: String? = null
}
