/*
 * Turns one argument into an action or a value, picked by caseIndex. Most cases handle gestures
 * for a keypad, a room panel, a text pad and two reader hosts. These first cast p1 to BaseModel,
 * skip it when AudioUtils.isRepeatEvent flags it against the target's guard object, and then
 * branch on the concrete event class. Two cases take a Result from a music-list fetch or a points
 * upload and update the global AppConfig, AppSettings and PendingPoints state. Cases 0, 4, 7 and 9
 * return a built value, and the others return Unit.
 */
package com.torrato.ddz

import android.graphics.RectF
import android.gov.nist.core.mu3bd_2
import android.os.SystemClock
import text.TextFormatter
import java.io.File

/**
 * One function object serves many call sites. caseIndex picks the branch, and captured0 is cast to
 * whatever that branch expects. Any index not listed does nothing.
 */
class DispatchLambda3(
    @JvmField val caseIndex: Int,
    @JvmField val captured0: Any?,
) : (Any?) -> Any? {
    /**
     * The casts are unchecked, so a caseIndex paired with the wrong captured0 or p1 type fails at
     * that branch's cast, or at first element use for generic lists, with ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        return when (caseIndex) {
        // Reads the list size and the rank of its first card. An empty list throws on p1[0].
        // Example: three cards of rank 7 give Oral.handGroup(3, 7).
        0 -> { p1 as List<Card>; val s = p1.size; val r = p1[0].rank; Oral.handGroup(s, r) }
        1 -> {
            p1 as BaseModel
            val keypad = captured0 as Keypad
            val isSpeech = p1 is SpeechParams
            when {
                // The feedback sound plays before the repeat check, so a repeated event still
                // sounds. ProgressEvent phases 0 to 2 confirm and phase 3 or more multi-selects. A
                // one-step DirectionalShift focuses and two or more steps multi-select.
                p1 is ScaleParams || isSpeech -> Feedback.instance.playFocus()
                p1 is ProgressEvent -> if (p1.phase < 3) Feedback.instance.playConfirm() else Feedback.instance.playMultiSelect()
                p1 is FloatTriple -> Feedback.instance.playConfirm()
                p1 is DirectionalShift -> if (p1.steps < 2) Feedback.instance.playFocus() else Feedback.instance.playMultiSelect()
                p1 is VolumeParam -> Feedback.instance.playMultiSelect()
            }
            // Every action below runs only when the keypad's accessibility delegate does not mark
            // p1 as a repeat.
            if (!AudioUtils.isRepeatEvent(keypad.accessibilityDelegate, p1)) {
                if (isSpeech) {
                    // Speech events act only in touch-explore mode, and the enabled flag is passed
                    // to handleTap inverted.
                    if (AppSettings.isTouchExplore()) {
                        val def = p1 as SpeechParams
                        keypad.handleTap(def.gainDb, def.threshold, !def.enabled)
                    }
                } else if (p1 is ScaleParams) {
                    // Moves the selection to the tapped offset first, so announceSelected reads
                    // the newly selected key.
                    keypad.selectAt(p1.offsetX, p1.offsetY, false, true)
                    keypad.announceSelected()
                } else if (p1 is ProgressEvent) {
                    // Phase 2 or 3 and above finishes input. Phases 0 and 1 press a key: with the
                    // reader off, the key under the touch point; otherwise, the already selected
                    // key wherever the touch landed.
                    if (p1.phase >= 3 || p1.phase == 2) keypad.finishInput(false)
                    else if (AppSettings.isReaderOff()) {
                        // The first rect containing the point wins. A miss gives -1 and nothing is
                        // pressed.
                        val btn = keypad.buttonRects.indexOfFirst { it.contains(p1.x, p1.y) }
                        if (btn >= 0) {
                            keypad.selectedIndex = btn
                            keypad.flashKey(btn)
                            // keys and buttonRects share indices, so btn picks the key for the
                            // rect that was hit.
                            keypad.pressKey(keypad.keys[btn])
                        }
                    } else {
                        keypad.flashKey(keypad.selectedIndex)
                        keypad.pressKey(keypad.keys[keypad.selectedIndex])
                    }
                } else {
                    // FloatTriple, VolumeParam and DirectionalShift all fall through to here, and
                    // other event classes do nothing.
                    val host = keypad.host
                    when {
                        p1 is FloatTriple -> {
                            if (AppSettings.isTouchExplore()) keypad.selectAt(p1.x, p1.y, false, true)
                            host.padSfx("position")
                            Feedback.instance.playPosition()
                            keypad.announceContent()
                        }
                        p1 is VolumeParam -> {
                            host.padSfx("position")
                            Feedback.instance.playPosition()
                            keypad.announceContent()
                        }
                        p1 is DirectionalShift -> {
                            // A one-step swipe with the reader off is ignored. With the reader on
                            // it matches no branch below and also does nothing.
                            if (AppSettings.isReaderOff() && p1.steps == 1) {
                                // 读屏关时忽略单指划动
                            } else when {
                            // Three or more steps: horizontal swipes finish input and vertical
                            // ones announce the content. Two steps: left finishes, right presses
                            // the selected key, and vertical announces without playPosition.
                            p1.steps >= 3 -> when (p1.direction) {
                                SwipeDirection.LEFT, SwipeDirection.RIGHT -> keypad.finishInput(false)
                                SwipeDirection.UP, SwipeDirection.DOWN -> {
                                    host.padSfx("position")
                                    Feedback.instance.playPosition()
                                    keypad.announceContent()
                                }
                            }
                            p1.steps == 2 -> when (p1.direction) {
                                SwipeDirection.LEFT -> keypad.finishInput(false)
                                SwipeDirection.RIGHT -> keypad.pressKey(keypad.keys[keypad.selectedIndex])
                                SwipeDirection.UP, SwipeDirection.DOWN -> {
                                    host.padSfx("position")
                                    keypad.announceContent()
                                }
                            }
                            }
                        }
                    }
                }
            }
            Unit
        }
        2 -> {
            // Callback for the music-list fetch. On success the value must be a Pair of song list
            // and count.
            val outcome = p1 as Result<*>
            val error = outcome.exceptionOrNull()
            if (error == null) {
                val (list, tp) = outcome.getOrNull() as Pair<List<String>, Int>
                AppConfig.pendingList = list
                // A count of 0 or less keeps the previous maxLevel. Example: 12 songs with count
                // 30 set maxLevel to 30 and log 12/30.
                if (tp > 0) AppConfig.maxLevel = tp
                AppConfig.debugEnabled = true
                AppConfig.label = ""
                GameLog.network(StringUtils.formatFive("我的音乐 | ", list.size, "/", tp, " 首"))
            } else {
                GameLog.network("我的音乐 | 清单没取到：" + error.message)
            }
            (captured0 as (() -> Unit)?)?.invoke()
            Unit
        }
        3 -> {
            val outcome = p1 as Result<*>
            // Snapshot of the pending queue whose head is the record this upload sent.
            val pass = captured0 as List<PointsRecord>
            // Any value that is not a Failure counts as accepted. The queue head is dropped first,
            // so the total is computed from the remaining queue plus verdict.total.
            if (outcome.isSuccess) {
                val verdict = outcome.getOrNull() as PointsSummary
                PendingPoints.savePending(pass.drop(1))
                // Example: if the records left after dropping the head hold 40 points and
                // verdict.total is 500, the stored total becomes 540.
                AppSettings.setTotalScore(PendingPoints.totalPendingPoints() + verdict.total)
                val jmp = AppSettings.getBestJump()
                // The best jump only ever rises. An equal or lower jumpBest leaves it unchanged.
                if (verdict.jumpBest > jmp) {
                    AppSettings.setBestJump(verdict.jumpBest)
                }
                // The flag is cleared before uploadPending runs, so the next queued record is sent
                // with uploading already false.
                PendingPoints.uploading.set(false)
                PendingPoints.uploadPending()
            }
            val err = outcome.exceptionOrNull()
            if (err != null) {
                // A fact error drops the head just like success does, but leaves total score and
                // best jump unchanged. Any other error keeps the whole queue and only clears the
                // flag, with no retry started here.
                if (PendingPoints.isFactError(err)) {
                    // 服务器拒收队头这一笔：丢掉，继续补下一笔
                    GameLog.error("积分 | 队头这一笔服务器不认（" + err.message + "），丢掉继续补下一笔")
                    PendingPoints.savePending(pass.drop(1))
                    PendingPoints.uploading.set(false)
                    PendingPoints.uploadPending()
                } else {
                    // 留在队列里，下次再试
                    mu3bd_2.tb("积分 | 补传失败，留着下次再试：", err.message, GameLog)
                    PendingPoints.uploading.set(false)
                }
            }
            Unit
        }
        4 -> {
            // The string argument is unused. Each call builds a new buffer sized from the captured
            // mixer's ringSize and channelCount.
            p1 as String; ShortRingBuffer((captured0 as AudioMixer).ringSize, (captured0 as AudioMixer).channelCount)
        }
        5 -> {
            p1 as BaseModel
            val panel = captured0 as RoomPanel
            // Unlike the keypad case, sounds here play per branch and only after the repeat check
            // passes.
            if (!AudioUtils.isRepeatEvent(panel.accessHelper, p1)) {
                when {
                    p1 is SpeechParams -> {
                        Feedback.instance.playFocus()
                        if (AppSettings.isTouchExplore()) panel.focusAt(p1.gainDb, p1.threshold, !p1.enabled)
                    }
                    p1 is ScaleParams -> {
                        val p = p1
                        val ctrl = panel.controller
                        // While typing, a tap first tries to dismiss the input box. Only if
                        // dismissTyping returns false does the tap focus and go to onTapAt.
                        if (ctrl.isTyping() && ctrl.activity.dismissTyping()) {
                            GameLog.gesture("房间", "轻点输入框外的空白 -> 收起输入框")
                        } else {
                            Feedback.instance.playFocus()
                            panel.onTapAt(p.offsetX, p.offsetY)
                        }
                    }
                    p1 is ProgressEvent -> {
                        val pEv = p1
                        val ctrl = panel.controller
                        // With the reader off, a phase 1 event picks a highlight rect and a focus
                        // mode from the touch point, then performs the action.
                        if (AppSettings.isReaderOff() && pEv.phase == 1) {
                            panel.isDragging = false
                            val region = panel.boundsRect
                            var focus: RectF? = null
                            val px = pEv.x
                            val py = pEv.y
                            // boundsRect is checked first. After it come bar rects, bottom items,
                            // chat rects and chat hit rects, in that order. RectF(...) copies the
                            // rect, so later changes to hitRect leave the panel's source rects
                            // unchanged.
                            if (region.contains(px, py)) focus = RectF(region)
                            else {
                                // 按先后顺序找第一个命中的区域，作为高亮框
                                val bar = panel.barRects.firstOrNull { it.contains(px, py) }
                                val posRect = panel.bottomItems.firstOrNull { it.contains(px, py) }
                                val poleRect = panel.chatRects.firstOrNull { it.contains(px, py) }
                                val msgRect = panel.chatHitRects.firstOrNull { it.contains(px, py) }
                                when {
                                    bar != null -> focus = RectF(bar)
                                    posRect != null -> focus = RectF(posRect)
                                    // Dragging is enabled only when cardHeight is positive.
                                    poleRect != null -> { panel.isDragging = panel.cardHeight > 0f; focus = RectF(poleRect); }
                                    msgRect != null -> { focus = RectF(msgRect); }
                                }
                            }
                            // The hit-test result sets the mode: 1 with a seat, 2 with a chat
                            // index, 3 with a cursor, 0 with an action page, and 4 for PRIMARY. A
                            // non-matching result leaves the mode unchanged.
                            when (val focusedBtn = panel.hitTest(px, py)) {
                                is KindHolder -> { panel.mode = 1; panel.seatIndex = focusedBtn.kind }
                                is LevelTag -> { panel.mode = 2; panel.chatIndex = focusedBtn.level }
                                is ValueHolder -> { panel.mode = 3; panel.cursor = focusedBtn.value }
                                is PageEvent -> { panel.mode = 0; panel.actionMode = focusedBtn.page }
                                ModeOption.PRIMARY -> { panel.mode = 4 }
                                // SECONDARY acts like an action page only for the room boss. For
                                // others, and for FALLBACK, typing is dismissed and the method
                                // returns early, skipping the highlight, the sound and
                                // performAction.
                                ModeOption.SECONDARY ->
                                    if (ctrl.activity.amRoomBoss()) { panel.mode = 0; panel.actionMode = 0 }
                                    else { if (ctrl.isTyping()) ctrl.activity.dismissTyping(); return Unit }
                                ModeOption.FALLBACK -> { if (ctrl.isTyping()) ctrl.activity.dismissTyping(); return Unit }
                                else -> {}
                            }
                            panel.invalidate()
                            // A highlight restarts its animation from the current uptime and
                            // starts the press position at contentBottom.
                            if (focus != null) {
                                panel.hitRect = focus
                                panel.animStart = SystemClock.uptimeMillis()
                                panel.pressY = panel.contentBottom
                                panel.invalidate()
                            }
                            Feedback.instance.playConfirm()
                            panel.performAction()
                        } else if (AppSettings.isReaderOff() && ctrl.isTyping() && ctrl.activity.dismissTyping()) {
                            // 只收起输入框
                        } else {
                            // Outside the reader-off phase 1 path, phase 2 or more toggles ready,
                            // and lower phases confirm and run the current action.
                            if (pEv.phase >= 2) {
                                ctrl.activity.toggleReady()
                            } else {
                                Feedback.instance.playConfirm()
                                panel.performAction()
                            }
                        }
                    }
                    p1 is FloatTriple -> {
                        Feedback.instance.playPosition()
                        panel.announceFocus(true)
                    }
                    p1 is VolumeParam -> {
                        Feedback.instance.playPosition()
                        GameLog.gesture("房间", "双指点三下：呼房间菜单的手势已废（入口是顶部「房间名」那一格）")
                    }
                    p1 is DirectionalShift -> {
                        if (AppSettings.isReaderOff() && p1.steps == 1) {
                            // 读屏关时忽略单指划动
                        } else when {
                            // Two or more steps: down toggles ready and the other directions
                            // re-announce the focus. A single step with the reader on moves the
                            // selection vertically or scrolls the chat horizontally by one.
                            p1.steps >= 2 -> when (p1.direction) {
                                SwipeDirection.DOWN -> panel.controller.activity.toggleReady()
                                else -> {
                                    panel.controller.playMenuSound("position")
                                    Feedback.instance.playPosition()
                                    panel.announceFocus(false)
                                }
                            }
                            else -> when (p1.direction) {
                                SwipeDirection.DOWN -> panel.moveSelection(1, false)
                                SwipeDirection.UP -> panel.moveSelection(-1, false)
                                SwipeDirection.RIGHT -> panel.scrollChatBy(1, false)
                                SwipeDirection.LEFT -> panel.scrollChatBy(-1, false)
                            }
                        }
                    }
                }
            }
            Unit
        }
        6 -> {
            p1 as BaseModel
            val host = captured0 as ReaderHostFour
            // Only VolumeParam and FloatTriple are handled for this host, and VolumeParam only
            // while the reader is on.
            if (!AudioUtils.isRepeatEvent(host.gestureGuard, p1)) {
                when {
                    p1 is VolumeParam -> {
                        if (!AppSettings.isReaderOff()) {
                            val percent = AudioUtils.formatPercent(AppSettings.getBgTransparency())
                            // Clamped to 0..100 before subtracting. Example: transparency 30 gives
                            // 70, and 120 gives 0.
                            val globalOpaque = 100 - AppSettings.getBgTransparency().coerceIn(0, 100)
                            val opaque = AudioUtils.scaleVolume(AppSettings.getBgTransparency())
                            val roomOpaque = AudioUtils.adjustedVolume(AppSettings.getBgTransparency())
                            val txt = TextFormatter.format(mu3bd_2.ьуχ("背景透明度", percent, "，全局背景不透明", globalOpaque, "%，房间背景不透明"), opaque, "%，房间里的按钮不透明", roomOpaque, "%。")
                            ReaderHostFour.sendMessages(listOf(TextMessage(txt)))
                        }
                    }
                    p1 is FloatTriple -> host.announceHint()
                }
            }
            Unit
        }
        // Strips a lib prefix and a .so suffix and appends the file size in whole megabytes, by
        // integer division. Example: libfoo.so at 5,500,000 bytes gives foo 5MB. A missing file
        // has length 0 and gives 0MB.
        7 -> (p1 as String).removePrefix("lib").removeSuffix(".so") + " " + (File(captured0 as File, p1 as String).length() / 1024L / 1024L) + "MB"
        8 -> {
            p1 as BaseModel
            // No repeat check happens here, so TableView.handleAction receives every event.
            TableView.handleAction(captured0 as TableView, p1)
            Unit
        }
        9 -> {
            p1 as PlayerState
            val absScore = p1.score
            // A negative score is negated so formatScore always gets a positive value, with the
            // sign given by the word. Example: -15 becomes formatScore(15, "减", "分"). Zero uses a
            // literal.
            val scoreTxt = when {
                absScore > 0 -> TextFormatter.formatScore(absScore, "加", "分")
                absScore == 0 -> "0分"
                else -> TextFormatter.formatScore(-absScore, "减", "分")
            }
            // The score text is prefixed with the player's name from callNameAt at the state's
            // index.
            StringUtils.concat3((captured0 as GameEngine).callNameAt(p1.index), " ", scoreTxt)
        }
        // Same gesture flow as case 1, but driven by the text pad's layout items.
        10 -> {
            p1 as BaseModel
            val pad = captured0 as TextPad
            val isSpeech = p1 is SpeechParams
            when {
                p1 is ScaleParams || isSpeech -> Feedback.instance.playFocus()
                p1 is ProgressEvent -> if (p1.phase < 3) Feedback.instance.playConfirm() else Feedback.instance.playMultiSelect()
                p1 is FloatTriple -> Feedback.instance.playConfirm()
                p1 is DirectionalShift -> if (p1.steps < 2) Feedback.instance.playFocus() else Feedback.instance.playMultiSelect()
                p1 is VolumeParam -> Feedback.instance.playMultiSelect()
            }
            if (!AudioUtils.isRepeatEvent(pad.delayedTask, p1)) {
                if (isSpeech) {
                    if (AppSettings.isTouchExplore()) {
                        val def = p1 as SpeechParams
                        pad.handleTouch(def.gainDb, def.threshold, !def.enabled)
                    }
                } else if (p1 is ScaleParams) {
                    // A tap only speaks the focused key and does not move the selection.
                    pad.speakFocusedKey()
                } else if (p1 is ProgressEvent) {
                    if (p1.phase >= 3 || p1.phase == 2) pad.commitInput(false)
                    else if (AppSettings.isReaderOff()) {
                        val btn = pad.hitRects.indexOfFirst { it.contains(p1.x, p1.y) }
                        // btn must also be below the layout's item count, so a hit rect with no
                        // matching flatItems entry is ignored.
                        if (btn >= 0 && btn < pad.currentLayout.flatItems.size) {
                            pad.selectedIndex = btn
                            pad.flashPressedKey(btn)
                            pad.handleKey(pad.currentLayout.flatItems[btn])
                        }
                    } else { pad.flashPressedKey(pad.selectedIndex); val layout = pad.currentLayout; pad.handleKey(layout.flatItems[pad.selectedIndex]) }
                } else {
                    val host = pad.host
                    when {
                        p1 is FloatTriple -> {
                            if (AppSettings.isTouchExplore()) pad.selectKeyAt(p1.x, p1.y, false, true)
                            host.padSfx("position")
                            Feedback.instance.playPosition()
                            pad.speakInputStatus()
                        }
                        p1 is VolumeParam -> {
                            host.padSfx("position")
                            Feedback.instance.playPosition()
                            pad.speakInputStatus()
                        }
                        p1 is DirectionalShift -> {
                            if (AppSettings.isReaderOff() && p1.steps == 1) {
                                // 读屏关时忽略单指划动
                            } else when {
                            p1.steps >= 3 -> when (p1.direction) {
                                SwipeDirection.LEFT, SwipeDirection.RIGHT -> pad.commitInput(false)
                                SwipeDirection.UP, SwipeDirection.DOWN -> {
                                    host.padSfx("position")
                                    Feedback.instance.playPosition()
                                    pad.speakInputStatus()
                                }
                            }
                            p1.steps == 2 -> when (p1.direction) {
                                SwipeDirection.LEFT -> pad.commitInput(false)
                                SwipeDirection.RIGHT -> pad.handleKey(pad.currentLayout.flatItems[pad.selectedIndex])
                                SwipeDirection.UP, SwipeDirection.DOWN -> {
                                    host.padSfx("position")
                                    pad.speakInputStatus()
                                }
                            }
                            }
                        }
                    }
                }
            }
            Unit
        }
        11 -> {
            p1 as BaseModel
            val host = captured0 as ReaderHostSix
            // Only VolumeParam and FloatTriple are handled for this host, and VolumeParam only
            // while the reader is on.
            if (!AudioUtils.isRepeatEvent(host.callback, p1)) {
                when {
                    p1 is VolumeParam -> {
                        if (!AppSettings.isReaderOff()) {
                            // The capacity covers the lead-in passed to mu3bd_2.ɑ plus one message
                            // per item. Each message is forced to end as a sentence.
                            val list = ArrayList<TextMessage>(host.items.size + 1)
                            mu3bd_2.ɑ("音量调节。", list)
                            host.items.forEach {
                                list.add(TextMessage(ReaderHostSix.ensureSentenceEnd(ReaderHostSix.describeItem(it))))
                            }
                            ReaderHostSix.announce(list)
                        }
                    }
                    p1 is FloatTriple -> host.announceCurrent()
                }
            }
            Unit
        }
        // 12 and up were merged-in kotlinx.serialization lambdas (descriptor element names, annotations, error sink); no app code builds them
        else -> Unit
        }
    }
}

/** The on-screen text keyboard under the name the gesture callbacks use. */
typealias TextPad = InputKeyboardView
