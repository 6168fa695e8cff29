package com.torrato.ddz

import android.view.View

/**
 * Runs one of several scroll handlers chosen by caseIndex. The view must be the type its case
 * casts to, or the cast throws ClassCastException.
 */
class Callback22(
    val view: View,
    val caseIndex: Int,
) : Function4<ScrollDirection, Int, Float, Float, Unit> {
    override fun invoke(dir: ScrollDirection, index: Int, x: Float, y: Float) {
        when (caseIndex) {
            0 -> {
                // The cast and delegate read happen before the reader check, so a wrong view type
                // throws even while the reader is off.
                val cb = (view as Keypad).accessibilityDelegate
                // With the reader off, no browse step runs and no haptic plays.
                if (AppSettings.isReaderOff()) return
                var handled = cb.readerBrowseStep(dir)
                if (!handled) {
                    // 原方向走不通时：序号 2 的方向改走 LEFT，序号 3 的方向改走 RIGHT
                    handled = when (dir.ordinal) {
                        2 -> cb.readerBrowseStep(ScrollDirection.LEFT)
                        3 -> cb.readerBrowseStep(ScrollDirection.RIGHT)
                        else -> false
                    }
                }
                // Focus haptics play only when the original step or its fallback was handled.
                // Ordinals other than 2 and 3 get no fallback.
                if (!handled) return
                Haptics.playFocus()
            }
            1 -> {
                val cb = (view as MenuPanel).delegate
                if (AppSettings.isReaderOff()) return
                var handled = cb.readerBrowseStep(dir)
                if (!handled) {
                    handled = when (dir.ordinal) {
                        2 -> cb.readerBrowseStep(ScrollDirection.LEFT)
                        3 -> cb.readerBrowseStep(ScrollDirection.RIGHT)
                        else -> false
                    }
                }
                if (!handled) return
                Haptics.playFocus()
            }
            2 -> {
                val cb = (view as RoomPanel).accessHelper
                if (AppSettings.isReaderOff()) return
                var handled = cb.readerBrowseStep(dir)
                if (!handled) {
                    handled = when (dir.ordinal) {
                        2 -> cb.readerBrowseStep(ScrollDirection.LEFT)
                        3 -> cb.readerBrowseStep(ScrollDirection.RIGHT)
                        else -> false
                    }
                }
                if (!handled) return
                Haptics.playFocus()
            }
            3 -> {
                val cb = (view as ReaderHostFour).accessHelper
                if (AppSettings.isReaderOff()) return
                var handled = cb.readerBrowseStep(dir)
                if (!handled) {
                    handled = when (dir.ordinal) {
                        2 -> cb.readerBrowseStep(ScrollDirection.LEFT)
                        3 -> cb.readerBrowseStep(ScrollDirection.RIGHT)
                        else -> false
                    }
                }
                if (!handled) return
                Haptics.playFocus()
            }
            4 -> {
                // Case 4 skips the reader setting and haptics. It passes index and y to the table,
                // and x is unused.
                TableView.handleDropSelection(view as TableView, dir, index, y)
            }
            5 -> {
                val cb = (view as TextPad).delayedTask
                if (AppSettings.isReaderOff()) return
                var handled = cb.readerBrowseStep(dir)
                if (!handled) {
                    handled = when (dir.ordinal) {
                        2 -> cb.readerBrowseStep(ScrollDirection.LEFT)
                        3 -> cb.readerBrowseStep(ScrollDirection.RIGHT)
                        else -> false
                    }
                }
                if (!handled) return
                Haptics.playFocus()
            }
            else -> {
                // Any caseIndex outside 0–5, negatives included, lands here and needs a
                // ReaderHostSix.
                val cb = (view as ReaderHostSix).callback
                if (AppSettings.isReaderOff()) return
                var handled = cb.readerBrowseStep(dir)
                if (!handled) {
                    handled = when (dir.ordinal) {
                        2 -> cb.readerBrowseStep(ScrollDirection.LEFT)
                        3 -> cb.readerBrowseStep(ScrollDirection.RIGHT)
                        else -> false
                    }
                }
                if (!handled) return
                Haptics.playFocus()
            }
        }
    }
}
