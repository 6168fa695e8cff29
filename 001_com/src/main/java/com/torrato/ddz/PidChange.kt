package com.torrato.ddz

/** A pid together with its on/off state. */
data class PidChange(val pid: String, val on: Boolean) {
    /**
     * Overrides the data class default, so the text reads "Change(...)" rather than
     * "PidChange(...)".
     */
    override fun toString(): String = "Change(pid=" + pid + ", on=" + on + ")"
}
