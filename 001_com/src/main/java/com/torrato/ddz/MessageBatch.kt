package com.torrato.ddz

/**
 * One page of system chat, oldest first. hasMore travels with the list unchanged.
 */
internal class MessageBatch(
    val msgs: List<ChatPayload>,
    val hasMore: Boolean
)
