/*
 * Holds room option values; items is the passed list itself, not a copy.
 */
package com.torrato.ddz

class RoomOptions2(val mode: String, val enabled: Boolean, val current: String, list: ArrayList<String>, val count: Int) {
    val items: List<String> = list
}
