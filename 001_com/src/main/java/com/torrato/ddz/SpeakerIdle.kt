package com.torrato.ddz

/** How long the speaker stays quiet before a silent warm-up wakes the engine (the keep-warm period). */
val AudioTrackManager.idleTimeoutMs: Long get() = cacheTtlMs
