package textutil

/** The outlined string helpers, see com.torrato.ddz.TextFormat. */
typealias TextFormat = com.torrato.ddz.TextFormat
typealias TextFormatter = com.torrato.ddz.TextFormat.TextFormatter
