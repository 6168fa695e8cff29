package com.torrato.ddz

/**
 * Only id decides isChat, and it must match exactly.
 */
class MenuSpec(val id: String, val name: String, val level: Int, val deckMode: DeckMode?, val brief: String, val rank: Int) {
    /** True for the chat entry. */
    fun isChat() = id == "chat"
}
