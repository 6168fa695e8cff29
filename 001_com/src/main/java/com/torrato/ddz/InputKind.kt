package com.torrato.ddz

/** What a text entry takes: it picks the keyboard and how the typed text is read back. */
enum class InputKind { NICK, PASS, EMAIL, IDENT, CHAT }
