/*
 * Pairs a string id with a long time value.
 */
package com.torrato.ddz

class TimedId(val id: String, val time: Long)
