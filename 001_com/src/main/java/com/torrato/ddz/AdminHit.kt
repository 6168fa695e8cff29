/*
 * Holds one user-search hit that ChatCallback2 reads to build the spoken found-user reply.
 */
package com.torrato.ddz

class AdminHit(
    val userId: Int, val uid: String, val username: String,
    val nick: String, val emailMask: String, val phoneMask: String,
    val online: Boolean, val lastSeen: Long, val room: String,
    val isFriend: Boolean, val requestSent: Boolean, val requestReceived: Boolean,
)
