/*
 * Holds a list of online tracks together with its source, source list, credit text and a left
 * count.
 */
package com.torrato.ddz

internal data class OnlineSearchResult(
    val list: List<OnlineTrack>,
    val source: String,
    val sources: List<String>,
    val credit: String,
    val left: Int,
)
