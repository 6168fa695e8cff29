/*
 * Holds a text together with an optional sub string, which may be null.
 */
package com.torrato.ddz

class LabeledText(val text: String, val sub: String?)
