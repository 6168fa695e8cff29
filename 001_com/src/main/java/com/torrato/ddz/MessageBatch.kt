package com.torrato.ddz

/**
 * msgs is a mutable ArrayList, so holders can change it. hasMore travels with the list unchanged.
 */
class MessageBatch(
    val msgs: ArrayList<TextMessage>,
    val hasMore: Boolean
)
