/*
 * Holds one recorded take: 16-bit PCM samples with their sample rate.
 */
package com.torrato.ddz

data class Take(val pcm: ShortArray, val rate: Int)
