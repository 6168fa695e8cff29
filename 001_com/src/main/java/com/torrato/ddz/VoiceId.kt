/*
 * Pairs a card pack with a voice gender to form one comparable key.
 */
package com.torrato.ddz

data class VoiceId(val pack: CardPack, val gender: VoiceGender)
