/*
 * Holds a model file's size, name and SHA-256 string.
 */
package com.torrato.ddz

internal class ModelEntry(
    val size: Long,
    val name: String,
    val sha256: String,
)
