package com.torrato.ddz

/** The voice model's id and shown name under the names the voice-library pages read. */
internal val TtsModel.modelId: String get() = id
internal val TtsModel.displayLabel: String get() = label
