package cache

/** P2pSeeder's cache sink (completion marks and piece writes into the segment store) under its import name. */
typealias FileCache = com.torrato.ddz.CodecCacheFactory
