package com.torrato.ddz

/** The recorded card-call voice packs ("配音包"), stored under "cardPack" by [key]. */
enum class CardPack(val key: String, val displayName: String) {
    STANDARD("std", "标准配音");

    val label: String get() = displayName

    companion object {
        val packs: List<CardPack> get() = entries
    }
}
