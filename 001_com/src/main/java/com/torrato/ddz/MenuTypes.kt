package com.torrato.ddz

/** What a menu page shows: a list of rows or wrapped text. */
enum class PageKind { LIST, TEXT }

typealias PageType = PageKind

/** The page model is kept in GameColors.kt. */
typealias GameColors = DisplayPage

/** The menu row is kept in MenuItem.kt. */
typealias ActionItem = MenuItem

/** A keyboard key is kept in MenuEntry.kt. */
typealias RowItem = MenuEntry

/**
 * How a row is drawn. The ordinals are read by MenuStackView.describeState:
 * 1 bubble (me, right), 2 bubble (peer, left), 3 input, 4 progress bar, 5 button, 6 bill, 7 icon,
 * 8 card, 9 grid tile.
 */
enum class ButtonStyle { PLAIN, BUBBLE_ME, BUBBLE_PEER, INPUT, PROGRESS, ACTION, BILL, ICON, LOBBY, GALLERY }

typealias ItemType = ButtonStyle

/** Kind of a key on the keypads and the on-screen keyboard. */
enum class KeyType { DIGIT, CH, DEL, CLEAR, OK, CANCEL, SHIFT, PAGE, REREAD }

typealias KeyType2 = KeyType

/** Direction of a swipe or a scroll step. */
enum class SwipeDirection { LEFT, RIGHT, UP, DOWN }

typealias ScrollDirection = SwipeDirection

/** The settings section that built a page (DisplayPage.owner). */
interface SectionHost

/** The view that owns the page stack, under the name GestureHandler and older fields use. */
typealias MenuController = MenuStackView
