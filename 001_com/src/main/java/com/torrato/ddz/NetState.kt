package com.torrato.ddz

/** State of the realtime link; AuthFlow reads the ordinal (0 off, 1 connecting, 2 online, 3 lost). */
enum class NetState { OFF, CONNECTING, ONLINE, LOST }
