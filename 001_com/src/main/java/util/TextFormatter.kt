package util

/** The outlined string helpers, see com.torrato.ddz.TextFormat. */
typealias TextFormatter = com.torrato.ddz.TextFormat.TextFormatter
typealias StringConcat = com.torrato.ddz.StringConcat
