package com.torrato.ddz

/**
 * A snapshot of one speech lane's health, as TextFormatter2 kind 6 writes it for the diagnostics:
 * the lane's [label], whether it is [speaking], how often its route changed ([bufferSize]), the
 * route it speaks on ([language]) and which paths it has tried: self-play ([looping]), the engine
 * ([active]), the built-in voice ([closed]) and the backup engine ([interruptible]).
 */
class ReaderHealthState(
    val label: String,
    val speaking: Boolean,
    val bufferSize: Int,
    val language: String,
    val looping: Boolean,
    val active: Boolean,
    val closed: Boolean,
    val interruptible: Boolean,
)
