package com.torrato.ddz

/**
 * Feedback.cue: a named sound cue through the table's host. Kept outside Haptics.kt so the
 * haptics object does not need the table's host type.
 */
fun Haptics.cue(host: HostScreen, name: String) {
    host.hostSfx(name, 1.0f)
}
