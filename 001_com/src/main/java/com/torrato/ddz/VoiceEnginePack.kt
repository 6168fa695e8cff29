package com.torrato.ddz

/**
 * Holds an engine pack's id, label, description, size and sha256 value.
 */
data class VoiceEnginePack(
    val id: String,
    val label: String,
    val desc: String,
    val size: Long,
    val sha256: String
)
