package com.torrato.ddz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import gesture.SwipeNavigator

/**
 * This view holds the state of the menu page stack. All gesture handling goes through
 * onMotionEvent in the companion.
 */
class MenuStackView(
    context: Context,
    val announcer: AudioCue,
    val swipeNavigator: SwipeNavigator,
    val tapTimeout: Long,
    val cornerRadius: Float,
) : View(context) {
    var bounds: RectF? = null
    var lastMoveTime: Long = 0L
    var highlightRect: RectF? = null
    var downTime: Long = 0L
    var scrollOffset: Float = 0f
    var upTime: Long = 0L
    var viewHeight: Float = 0f
    var lastSpoken: String? = null
    var scrollIndex: Int = 0
    var layoutDone: Boolean = false
    var fontSize: Float = 0f
    var lineCount: Int = 0
    var previousPage: DisplayPage? = null
    var lastAnnounceTime: Long = 0L
    var scrollPending: Boolean = false
    var bufferCanvas: Canvas? = null
    var focused: Boolean = false
    var bufferBitmap: Bitmap? = null
    var pendingPage: DisplayPage? = null
    var lastTapTime: Long = 0L
    var rootPage: DisplayPage? = null
    var lastFlipTime: Long = 0L
    val pageStack = ArrayList<Any>()
    val history = ArrayList<Any>()
    val overlays = ArrayList<Any>()
    /**
     * Used to convert the 44 dp and 92 dp layout constants into pixels.
     */
    val density: Float = resources.displayMetrics.density
    val textPaint = Paint()
    val fillPaint = Paint()
    var focusIndex: Int = 0
    var statusText: String? = null
    var firstVisible: Int = 0
    var visibleCount: Int = 0
    val strokePaint = Paint()

    companion object {
        /** Turns a recognised touch gesture into a menu action. */
        @JvmStatic
        fun onMotionEvent(menu: MenuStackView, e: BaseModel) {
            val announcer = menu.announcer
            // Taken before dispatch so the scroll flush below can tell hold reports from every
            // other gesture.
            val isHold = e is SpeechParams
            when (e) {
                is SpeechParams -> {
                    val s = "按住不动 (${e.gainDb.toInt()},${e.threshold.toInt()})"
                    Logger.gesture("菜单", s); Haptics.playFocus()
                }
                is ScaleParams -> { Logger.gesture("菜单", "轻点"); Haptics.playFocus() }
                is FadeParams -> {
                    Logger.gesture("菜单", "双击 ${e.steps}指")
                    // Three or more fingers get the multi-select haptic, and fewer get the confirm
                    // haptic.
                    if (e.steps >= 3) Haptics.playMultiSelect() else Haptics.playConfirm()
                }
                is FloatTriple -> { Logger.gesture("菜单", "长按"); Haptics.playConfirm() }
                is VolumeParam -> {
                    Logger.gesture("菜单", "双指点三下 -> 更多选项")
                    Haptics.playMultiSelect()
                    announcer.menuMore()
                }
                is DirectionalShift -> {
                    Logger.gesture("菜单", "滑动 ${e.direction} ${e.steps}指")
                    if (e.steps >= 2) Haptics.playMultiSelect() else Haptics.playFocus()
                }
                else -> { }
            }

            // A pending scroll is applied on every gesture except a held finger. Touch exploration
            // sends a stream of hold reports, and scrolling to the focused item during them would
            // move rows under the finger.
            if (menu.scrollPending && !isHold) {
                menu.scrollPending = false
                menu.scrollToFocus()
            }

            if (e is SpeechParams) {
                if (AppSettings.isTouchExplore()) {
                    val x = e.gainDb
                    // A report with enabled unset is the first one of a hold. It always speaks,
                    // even when the region matches the last focus.
                    val firstReport = !e.enabled
                    val pending = menu.hasPending()
                    val y = e.threshold
                    val density = menu.density

                    // Hit codes: 1000 + item inside the pending window, 1999 outside it,
                    // 2001..2008 the fixed regions of the page.
                    val index = run {
                        if (pending) {
                            // Window items are offset by 1000, so item 3 of the pending window
                            // gives 1003 and can never equal a page item index. Any point outside
                            // the window gives 1999.
                            if (menu.computeBounds().contains(x, y)) menu.itemAt(x, y) + 1000 else 1999
                        } else {
                            if (menu.page.loop && menu.page.kind == PageKind.LIST) {
                                if (menu.getTopLeftRect().contains(x, y)) return@run 2001
                                if (menu.getButtonRect().contains(x, y)) return@run 2002
                            }
                            if (isInputPage(menu.page)) {
                                val inputRect = menu.getCurrentRect()
                                val action = menu.page.items.lastOrNull()
                                if (inputRect != null
                                    && action?.onDismiss != null
                                    && menu.getThumbRect(inputRect).contains(x, y)) {
                                    return@run 2003
                                }
                                if (inputRect != null && inputRect.contains(x, y)) return@run 2004
                            }
                            if (y <= menu.getPreferredHeight()) {
                                val hit = menu.itemAt(x, y)
                                if (hit < 0) 2005 else hit
                            } else if (
                                y >= menu.viewHeight - 44f * density
                            ) {
                                2006
                            } else {
                                val b = menu.bounds
                                if (menu.page.kind == PageKind.TEXT && b != null && b.contains(x, y))
                                    2007
                                else {
                                    val hit = menu.itemAt(x, y)
                                    if (hit >= 0) hit else 2008
                                }
                            }
                        }
                    }
                    // focusIndex stores the hit code, not an item index. Speech is produced only
                    // on the first report of a hold or when the finger enters a different region,
                    // so holding still inside one row stays silent.
                    if (firstReport || index != menu.focusIndex) {
                        menu.focusIndex = index; clearHighlight(menu)
                        // Hits are recomputed in the same order used to build the code: back and
                        // more buttons, then the input row's button and switch, then the top band,
                        // bottom strip and text body.
                        if (!menu.hasPending()) {
                            if (menu.page.loop
                                && menu.page.kind == PageKind.LIST) {
                                if (menu.getTopLeftRect().contains(x, y)) {
                                    // pendingId 0 marks the back button and 1 the more button.
                                    menu.page.pendingId = 0
                                    menu.invalidate()
                                    announcer.menuSfx("position")
                                    announcer.menuAnnounce(listOf(
                                        TextPayload("返回按钮。")), true)
                                    return
                                }
                                if (menu.getButtonRect().contains(x, y)) {
                                    menu.page.pendingId = 1
                                    menu.invalidate()
                                    announcer.menuSfx("position")
                                    announcer.menuAnnounce(listOf(
                                        TextPayload("更多按钮。")), true)
                                    return
                                }
                            }

                            val modeInputIndex = findInputItemIndex(menu.page)
                            val inputRect = if (modeInputIndex >= 0) getSelectedRect(menu) else null
                            if (modeInputIndex >= 0 && inputRect != null) {
                                val item = menu.page.items[modeInputIndex]
                                if (item.onDismiss != null
                                    && menu.getThumbRect(inputRect).contains(x, y)) {
                                    // The input row becomes the current item before its button is
                                    // marked pending, so the pending action belongs to that row.
                                    if (menu.page.index != modeInputIndex) {
                                        menu.page.index = modeInputIndex
                                        menu.invalidate()
                                    }
                                    val targetPage = menu.page
                                    val actionLabel = item.sendLabel
                                    targetPage.pendingId = menu.indexOfKey("${actionLabel}按钮")
                                    menu.invalidate()
                                    announcer.menuSfx("position")
                                    announcer.menuAnnounce(listOf(
                                        TextPayload("${actionLabel}按钮。")), true)
                                    return
                                }
                                val currentFormatTag = item.tag
                                if (currentFormatTag != null) {
                                    val toggleRect = menu.switchRect(inputRect)
                                    if (toggleRect != null && toggleRect.contains(x, y)) {
                                        if (menu.page.index != modeInputIndex) {
                                            menu.page.index = modeInputIndex
                                            menu.invalidate()
                                        }
                                        menu.page.pendingId = menu.indexOfKey(buildSwitchLabel(currentFormatTag))
                                        menu.invalidate()
                                        announcer.menuSfx("position")
                                        announcer.menuAnnounce(listOf(
                                            TextPayload("${buildSwitchLabel(currentFormatTag)}。")), true)
                                        return
                                    }
                                }
                                if (inputRect.contains(x, y) && menu.selectItemAt(x, y)) return
                            }

                            if (y <= menu.getPreferredHeight()) {
                                if (menu.selectItemAt(x, y)) return
                                menu.announcePosition(); return
                            }
                            if (y >= menu.viewHeight - 44f * density) {
                                announcer.menuSfx("position")
                                val t = if (menu.page.kind == PageKind.LIST)
                                    "底部提示。滑动一下走一项，双击确认，按住不放摸到哪念哪，三指双击返回。"
                                else
                                    "底部提示。上下滑动翻页，按住不放从摸到的那一行开始念，三指双击返回。"
                                announcer.menuAnnounce(listOf(TextPayload(t)), true); return
                            }
                            if (menu.handleTextTap(x, y)) return
                            if (menu.page.kind == PageKind.TEXT) {
                                val pages = menu.page.pages
                                val idx = menu.page.selectedIndex
                                // An out-of-range selected page reads as an empty body instead of
                                // throwing.
                                val body = if (idx >= 0 && idx <= pages.lastIndex) pages[idx] else ""
                                val bodyLines = body.split("\n")
                                val lineHeight = menu.getTopPadding() * 1.55f
                                val startLine = (((y - 92f * density) / lineHeight).toInt())
                                    .coerceIn(0, maxOf(0, bodyLines.size - 1))
                                // Lines are joined with no separator, so the spoken tail has no
                                // breaks. If it is blank, the whole page body is read instead.
                                val tail = bodyLines.drop(startLine).joinToString("").trim()
                                announcer.menuSfx("position")
                                val text = if (tail.isNotEmpty()) "从这一行开始：$tail" else body
                                announcer.menuAnnounce(listOf(TextPayload(text)), true); return
                            }
                            // After the first report, a point that selects nothing stays silent
                            // rather than repeating "当前项".
                            if (menu.selectItemAt(x, y) || !firstReport) return
                        } else if (menu.computeBounds().contains(x, y) && menu.selectItemAt(x, y) || !firstReport) {
                            return
                        }
                        announcer.menuSfx("position"); menu.announceMenu("当前项，")
                    }
                }
                return
            }

            if (e is ScaleParams) {
                val ex = e.offsetX; val ey = e.offsetY

                if (menu.handleTap(ex, ey)) return
                if (menu.handleClickAt(ex, ey) || menu.closeTypingOnOutsideTap()) return

                val index = menu.itemAt(ex, ey)
                // A row with an onSend action opens on a single tap, regardless of the
                // tap-to-select setting.
                val billAction = if (index >= 0) {
                    menu.page.items[index].onSend
                } else null
                if (billAction != null) {
                    menu.page.index = index; menu.page.selectedIndex = menu.findSlotForIndex(index); menu.invalidate()
                    Logger.gesture("菜单", "账单行轻点 -> 打开第 ${index + 1} 条的详细数据")
                    announcer.menuSfx("enter"); Haptics.playConfirm()
                    billAction.invoke(); return
                }

                if (menu.page.kind == PageKind.LIST && AppSettings.isTapToSelect()) {
                    if (!menu.selectItemAt(ex, ey)) menu.announceMenu("当前项，")
                    return
                }
                // Non-list pages fall through to the empty announceMenu call at the end.
                if (menu.page.kind == PageKind.LIST) { menu.announceMenu("当前项，"); return }
            } else if (e is FadeParams) {
                val ex = e.fromVolume
                val readerOff = AppSettings.isReaderOff()
                val ey = e.toVolume
                // With the reader off, a tap acts directly on what it hits instead of moving focus
                // first.
                if (readerOff) {
                    menu.highlightTouchAt(ex, ey)
                    if (menu.canGoBack() && menu.getTopLeftRect().contains(ex, ey)) {
                        Logger.gesture("菜单", "点按 -> 返回（圆钮）")
                        announcer.menuSfx("enter"); goBack(menu, false, null, 3)
                        return
                    }
                    if (menu.page.loop && menu.page.kind == PageKind.LIST && !menu.hasPending()
                        && ey <= menu.getPreferredHeight()) {
                        if (menu.getTopLeftRect().contains(ex, ey)) {
                            Logger.gesture("菜单", "点按 -> 返回")
                            announcer.menuSfx("enter"); goBack(menu, false, null, 3); return
                        }
                        if (menu.getButtonRect().contains(ex, ey)) {
                            Logger.gesture("菜单", "点按 -> 更多")
                            val act = menu.page.onAction
                            announcer.menuSfx("enter")
                            if (act != null) act.invoke() else { Haptics.playMultiSelect(); announcer.menuMore() }
                            return
                        }
                    } else {
                        if (menu.handleClickAt(ex, ey)) return

                        if (menu.page.kind != PageKind.LIST) {
                            if (menu.page.kind == PageKind.TEXT) {
                                menu.turnPage2(1, false); return
                            }
                        } else {
                            val touchIndex = menu.itemAt(ex, ey)
                            if (touchIndex >= 0 && touchIndex < menu.page.items.size) {
                                val tappedItem = menu.page.items[touchIndex]
                                menu.page.index = touchIndex
                                menu.page.selectedIndex = menu.findSlotForIndex(touchIndex)
                                Logger.gesture("菜单", "点按 -> 第 ${touchIndex + 1} 项「${tappedItem.label}」")
                                announcer.menuSfx("enter")
                                tappedItem.onSelect.invoke()
                                return
                            }
                            if (menu.closeTypingOnOutsideTap()) return
                        }
                    }
                }

                // With the reader on, or when the reader-off block above finds nothing, the tap is
                // handled as a double tap from here.
                val tapX = e.fromVolume
                menu.highlightTouchAt(tapX, ey)
                if (AppSettings.isReaderOff()) {
                    if (menu.hasPending() && !menu.computeBounds().contains(tapX, ey)) {
                        Logger.gesture("菜单", "点击窗口外面 -> 收起窗口")
                        menu.onSelected(false)
                        return
                    }
                    menu.closeTypingOnOutsideTap()
                    return
                }
                if (AppSettings.isReaderOff() && menu.closeTypingOnOutsideTap()) return

                val taps = e.steps
                // Three fingers always go back, on any page kind.
                if (taps >= 3) { goBack(menu, false, null, 3); return }

                // Two-finger double taps go back on non-text pages and turn forward on text pages.
                if (taps != 2) {
                    // The slot reached by swiping takes priority over what lies under the finger.
                    val slot = menu.getCurrentSlot(menu.page)
                    if (slot != null) {
                        Logger.gesture("菜单", "双击 -> 按下「${slot.first}」（滑动走到的那一个）")
                        announcer.menuSfx("enter"); Haptics.playConfirm()
                        slot.second.invoke(); return
                    }
                    if (menu.page.loop && menu.page.kind == PageKind.LIST && ey <= menu.getPreferredHeight()) {
                        if (!menu.getTopLeftRect().contains(tapX, ey)) {
                            if (!menu.getButtonRect().contains(tapX, ey)) {
                                menu.announcePosition()
                                return
                            }
                            Logger.gesture("菜单", "顶栏双击 -> 按下「更多」")
                            val act = menu.page.onAction
                            if (act == null) { Haptics.playMultiSelect(); announcer.menuMore(); return }
                            announcer.menuSfx("enter"); Haptics.playConfirm()
                            act.invoke()
                            return
                        }
                        Logger.gesture("菜单", "顶栏双击 -> 按下「返回」")
                        goBack(menu, false, null, 3)
                        return
                    }
                    if (menu.handleTap(tapX, ey) || menu.handleClickAt(tapX, ey)) return
                    if (menu.page.kind == PageKind.LIST) {
                        // The current index may be past the item list, which gives an error sound
                        // instead of a crash.
                        val it = menu.page.items.getOrNull(menu.page.index)
                        if (it == null) {
                            announcer.menuSfx("error"); return
                        }
                        announcer.menuSfx("enter"); menu.startHighlight(); it.onSelect.invoke(); return
                    }
                } else if (menu.page.kind != PageKind.TEXT) {
                    goBack(menu, false, null, 3); return
                }
                menu.turnPage2(1, false)
                return
            } else if (e is FloatTriple) {
                // A two-finger long press on the login or register pages toggles the app's own
                // reader. On other pages it opens extras or plays the focus sound.
                if (e.index >= 2 && menu.page.kind == PageKind.LIST
                    && (menu.page.title == "登录"
                        || menu.page.title == "登录账号"
                        || menu.page.title == "注册")) {
                    // Read before toggling so that both the spoken notice and the vibration length
                    // match the direction: 16 ms when turning off, 30 ms when turning on.
                    val wasReaderOn = !AppSettings.isReaderOff()
                    if (wasReaderOn) {
                        announcer.menuSfx("disable_dim")
                        announcer.menuAnnounce(listOf(TextPayload(
                            "读屏已关闭。所有按钮单击就能用，再双指长按一次可以重新打开。")), true)
                    }
                    AppSettings.setReaderOff(!AppSettings.isReaderOff())
                    // Cleared so that focus state from the previous reader mode is not carried
                    // over.
                    menu.focused = false
                    if (AppSettings.isReaderOff()) {
                        Haptics.playFocus()
                        Logger.flow("登录 | 双指长按：关闭软件读屏（这一页交给手机系统的读屏）")
                    } else {
                        announcer.menuSfx("enable_dim")
                        Logger.flow("登录 | 双指长按：打开软件读屏")
                        announcer.menuAnnounce(listOf(TextPayload(
                            "读屏已打开。摸到哪一项念哪一项，双击确认。",
                        )), true)
                    }
                    Haptics.vibrateFor(if (wasReaderOn) 16L else 30L)
                    menu.notifyContentChanged()
                    menu.invalidate()
                    announcer.onReaderToggled()
                    return
                }

                val touchExplore = AppSettings.isTouchExplore()
                val ey = e.y
                val ex = e.x
                if (touchExplore && menu.handleTextTap(ex, ey)) return

                if (AppSettings.isTouchExplore()) menu.selectItemAt(ex, ey)
                val act = menu.page.items.getOrNull(menu.page.index)
                // A list item with extras opens them as a submenu titled "<label> · 更多".
                if (menu.page.kind == PageKind.LIST && act != null
                    && act.extras.isNotEmpty()) {
                    announcer.menuSfx("enter")
                    showSubMenu(menu, "${act.label} · 更多", act.extras,
                        false, false, false, false, false, null, null, null, false, 2044)
                    return
                }
                // Falls through to the empty announceMenu call at the end.
                announcer.menuSfx("focus")
            } else {
                if (e !is DirectionalShift) return
                val steps = e.steps
                val trilingualDir = e.direction

                // The swipe direction is compared by its ordinal (0..3).
                if (steps >= 3) {
                    // Ordinals 0 and 1 go back, and ordinals 2 and 3 announce the page.
                    when (trilingualDir.ordinal) {
                        0, 1 -> goBack(menu, false, null, 3)
                        2, 3 -> menu.announcePage()
                    }
                    return
                }
                if (steps == 2) {
                    if (menu.page.kind != PageKind.TEXT) {
                        when (trilingualDir.ordinal) {
                            0 -> { goBack(menu, false, null, 3); return }
                            // Ordinal 1 falls through to the forward page turn below.
                            1 -> { }
                            2 -> {
                                if (!menu.canScroll(menu.page)) { announcer.menuSfx("border"); return }
                                menu.turnPage2(-1, false); return
                            }
                            // When the page can scroll, ordinal 3 also falls through to the
                            // forward turn.
                            3 -> { if (!menu.canScroll(menu.page)) { announcer.menuSfx("border"); return } }
                            else -> return
                        }
                    } else {
                        when (trilingualDir.ordinal) {
                            0 -> { menu.turnPage2(-1, false); return }
                            // On text pages, ordinals 1 and 2 turn forward.
                            1, 2 -> { }
                            3 -> { menu.turnPage2(-1, false); return }
                            else -> return
                        }
                    }
                } else {
                    // With the reader on, one-finger swipes are handed to the navigator, which
                    // moves focus item by item.
                    if (!AppSettings.isReaderOff()) {
                        SwipeDispatcher.dispatch(menu.swipeNavigator, e)
                        return
                    }
                    // With the reader off, ordinal 2 turns forward, ordinal 3 turns back, and the
                    // others do nothing.
                    when (trilingualDir.ordinal) {
                        2 -> { }
                        3 -> { menu.turnPage2(-1, false); return }
                        else -> return
                    }
                }
                menu.turnPage2(1, false)
                return
            }
            // Reached only by single taps on non-list pages and by long presses that open nothing.
            menu.announceMenu("")
        }
    }
}
