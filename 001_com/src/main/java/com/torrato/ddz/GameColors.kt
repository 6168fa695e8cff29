package com.torrato.ddz

/**
 * Page model: kind, title, content lists and display state.
 */
class DisplayPage(
    val kind: PageKind,
    var title: String,
    var items: List<ActionItem> = emptyList(),
    val paragraphs: List<String> = emptyList(),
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
    val closeLabel: String = "",
    /** A popup floats over the page below it; back closes it. */
    val isPopup: Boolean = false,
    var cornerLabel: String = "",
    var cornerValue: String = "",
    var listScale: Int = 0,
    /** Spoken form of the corner label. */
    var cornerLabelForTts: String = "",
    val autoSelect: Boolean = false,
    val isQuestionRoot: Boolean = false,
    var cursorSpeakNav: Boolean = false,
    var cancelAll: Boolean = false,
    /** Spoken head line of the page; the same text as headLabel. */
    var cursorSpeak: String = headLabel,
) {
    /** The same field under the other names the menu code uses. */
    val type: PageKind get() = kind
    var focusIndex: Int
        get() = index
        set(v) { index = v }
    val closeButtonLabel: String get() = closeLabel
    var focusedButtonKey: String?
        get() = tag
        set(v) { tag = v }

    /** Wrapped text screens of a text page (the same list as [pages]). */
    var wrappedLines: List<String>
        get() = pages
        set(v) { pages = v }
    /** Text screen shown, under the name the announcer uses. */
    var pageIndex: Int
        get() = selectedIndex
        set(v) { selectedIndex = v }
    /** Note text of a popup, wrapped under the title. */
    val body: String get() = notes
    /** Home-page look: brand header instead of a plain title; the page does not scroll. */
    var showBrand: Boolean = false
    /** Rows keep their place and the page does not scroll. */
    var fixedLayout: Boolean = false
    var titleVisible: Boolean = true
    val hasTopBar: Boolean get() = loop
    /** Points shown at the top right, blank = none. */
    var score: String = ""
    /** Rows laid out in blocks (action bars and titled sections, MenuStackView.layoutRows). */
    var rowMode: Boolean = false
    var scrollMode: Boolean = false
    var scrolledToEnd: Boolean = false
    /** Label of the focused button slot. */
    var pendingText: String? = null
    /** The list is split into screens that are turned one at a time. */
    var isPaged: Boolean = false
    val textPages: List<String> get() = pages
    /** Row drawn pressed, -1 = none. */
    var pressedIndex: Int = -1
    var inputLocked: Boolean = false
    var scrollOffset: Float = 0f
    var scrollPinned: Boolean = false

    /**
     * Nothing below the constructor is a constructor parameter, so each copy starts with these
     * defaults until assigned.
     */
    var pages: List<String> = emptyList()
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
     * The row layout cached by MenuStackView.buildLayout; null until the page is laid out.
     */
    internal var owner: RunLayout? = null
}
