package com.torrato.ddz

import java.util.Locale

/** Names of a voice's language as the voice lists read them, in Chinese ("中文 (中国)"). */
object LocaleLabels {
    fun labelFor(locale: Locale): String = locale.getDisplayName(Locale.SIMPLIFIED_CHINESE).ifBlank { locale.toLanguageTag() }
}
