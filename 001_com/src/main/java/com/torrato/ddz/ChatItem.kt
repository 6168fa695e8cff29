package com.torrato.ddz

/**
 * One item of the speaker's queue: a line of text ([TextPayload]), a recorded clip ([AssetEntry]) or
 * a voice message ([PlayParams]). R8 renamed the base class to EmptyBase (EmptyBase.java), which the
 * clip and voice-message items already extend, so ChatItem is that class.
 */
typealias ChatItem = EmptyBase
