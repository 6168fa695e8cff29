package com.torrato.ddz

/**
 * All three fields are fixed at construction and never reassigned.
 */
class UserNote(val user: UserProfile2, val note: String, val flagged: Boolean) {
    /** The request was sent to me (flagged), not by me. */
    val isIncoming: Boolean get() = flagged
}
