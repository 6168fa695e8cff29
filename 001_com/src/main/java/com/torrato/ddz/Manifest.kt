package com.torrato.ddz

/**
 * modules keeps insertion order as a LinkedHashMap; its keys and values are untyped.
 */
data class Manifest(val etag: String, val modules: LinkedHashMap<*, *>)
