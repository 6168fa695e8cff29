package com.torrato.ddz

/**
 * The reference tag of the loaded voice: the part of its id after '#' (a voice built from a
 * reference recording is "model#tag"), "" for a plain model or when nothing is loaded.
 */
val BuiltinTtsEngine.refTag: String get() = currentVoiceId.substringAfter('#', "")
