package com.torrato.ddz

/**
 * modules keeps insertion order as a LinkedHashMap, keyed by module name.
 */
data class Manifest(val etag: String, val modules: LinkedHashMap<String, RemoteModule>)
