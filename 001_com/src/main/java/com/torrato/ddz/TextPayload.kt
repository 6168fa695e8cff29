/*
 * A chat item carrying a plain text string.
 */
package com.torrato.ddz

class TextPayload(val text: String) : ChatItem()
