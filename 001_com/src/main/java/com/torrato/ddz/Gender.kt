package com.torrato.ddz

/** Voice gender of the card calls and emote clips; [kind] is the stored and server form. */
enum class Gender(val label: String, val title: String, val kind: String) {
    MALE("男声", "男", "m"),
    FEMALE("女声", "女", "f"),
}

typealias VoiceGender = Gender
