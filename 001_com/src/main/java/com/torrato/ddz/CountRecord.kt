package com.torrato.ddz

/**
 * note is only a constructor parameter and is not kept as a property.
 */
class CountRecord(
    note: String, val first: Int, val second: Int, val third: Int
)
