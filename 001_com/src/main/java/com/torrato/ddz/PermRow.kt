package com.torrato.ddz

/** The state a permission row of the settings shows: granted, not granted, or not needed here. */
enum class PermRow { ON, OFF, NA }
