/*
 * Only uid and nick become properties; the other constructor arguments are not stored.
 */
package com.torrato.ddz

internal class UserProfile(
    val uid: String,
    username: String,
    val nick: String,
    email: String,
    phone: String,
    emailMask: String,
    phoneMask: String,
    flag: Boolean,
)
