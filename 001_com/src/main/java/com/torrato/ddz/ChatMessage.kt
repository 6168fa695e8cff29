/*
 * Holds one chat entry, where kind and body are plain constructor parameters and are not stored.
 */
package com.torrato.ddz

class ChatMessage(
    val uid: String,
    val nick: String,
    val flag: Boolean,
    val count: Int,
    kind: String,
    body: String
)
