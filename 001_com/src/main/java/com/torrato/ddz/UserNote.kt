package com.torrato.ddz

/**
 * All three fields are fixed at construction and never reassigned.
 */
class UserNote(val user: UserProfile2, val note: String, val flagged: Boolean)
