package com.torrato.ddz

/**
 * Page model: kind, title, content lists and display state.
 */
class GameColors(
    val kind: PageType,
    var title: String,
    var items: List<Any> = emptyList(),
    val paragraphs: List<Any> = emptyList(),
    var autoPlay: Boolean = false,
    var index: Int = 0,
    val bannerVisible: Boolean = false,
    var enabled: Boolean = true,
    val focusable: Boolean = false,
    val collapsed: Boolean = false,
    var notes: String = "",
    var bannerLabel: String = "",
    var bannerValue: String = "",
    var priority: Int = 0,
    var bannerSpoken: String = "",
    var spoken: Boolean = false,
    val locked: Boolean = false,
    var repeat: Boolean = false,
    var loop: Boolean = false,
    var headLabel: String = "",
    var onAction: (() -> Unit)? = null,
    val closeLabel: String = ""
) {
    /**
     * Nothing below the constructor is a constructor parameter, so each copy starts with these
     * defaults until assigned.
     */
    var pages: List<Any> = emptyList()
    var selectedIndex: Int = 0
    var footNote: String = ""
    var pendingId: Int = -1
    var tag: String? = null

    var payload: Any? = null
    /**
     * Index fields start at -1, outside any 0-based index, until assigned.
     */
    var position: Int = -1
    var lastPosition: Int = -1
    var anchor: Int = -1
    var offset: Int = -1
    /**
     * Single-element array, so code holding this reference can update progress[0] in place.
     */
    var progress: IntArray = intArrayOf(0)
    var speed: Float = -1.0f
    var ready: Boolean = false
    var result: Any? = null
    var retryCount: Int = -1
    var volume: Float = -1.0f
    var muted: Boolean = false
    var version: Int = -1
    /**
     * Null until a host is assigned.
     */
    var owner: SectionHost? = null
}
