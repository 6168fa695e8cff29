package com.torrato.ddz

/**
 * Most methods take y before x. readerActivate and readerBrowseFinish take x first.
 */
interface ReaderGestures {
    /** The page's name, spoken when the reader lands on it. */
    val readerPageName: String

    /** A swipe held at its end; true when the page used it. */
    fun readerSwipeHold(dir: SwipeDirection, x: Float, y: Float): Boolean

    fun readerActivate(x: Float, y: Float): Boolean

    fun readerBrowseFinish(x: Float, y: Float): Boolean

    fun readerBrowseStep(id: SwipeDirection): Boolean

    fun readerDown(y: Float, x: Float): Boolean

    fun readerNext(y: Float, x: Float): Boolean

    fun readerPrev(y: Float, x: Float): Boolean

    fun readerRead(y: Float, x: Float): Boolean

    fun readerTouch(y: Float, x: Float, fakeLong: Boolean): Boolean

    fun readerUp(y: Float, x: Float): Boolean
}
