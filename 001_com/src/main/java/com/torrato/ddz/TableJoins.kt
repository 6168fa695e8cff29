package com.torrato.ddz

import android.view.KeyEvent
import android.view.View

// The table pieces named their host in four ways; it is HostScreen, which the activity implements.
typealias GameHost = HostScreen
typealias TableHost = HostScreen
typealias GameActivity = HostScreen

/** The game session under the name its callers use. */
typealias GameEngine = GameSession

/** A reader-off action button under the table: 不叫/1-3 分, 提示, 不出, 出牌. */
class ActionButton(val label: String, val primary: Boolean, val plain: Boolean, val action: () -> Unit)

// The table's gesture router reads the detector's events under gesture names.
typealias Gesture = BaseModel
typealias HoldGesture = SpeechParams
typealias TapGesture = ScaleParams
typealias DoubleTapGesture = ProgressEvent
typealias LongPressGesture = FloatTriple
typealias SwipeGesture = DirectionalShift
typealias TwoFingerTripleTapGesture = VolumeParam

val SpeechParams.x: Float get() = gainDb
val SpeechParams.y: Float get() = threshold
/** False on the first report of a hold, true while the finger moves on. */
val SpeechParams.follow: Boolean get() = enabled
val ScaleParams.x: Float get() = offsetX
val ScaleParams.y: Float get() = offsetY
val ProgressEvent.x: Float get() = fromVolume
val ProgressEvent.y: Float get() = toVolume
val ProgressEvent.fingers: Int get() = steps
val FloatTriple.fingers: Int get() = index
val DirectionalShift.fingers: Int get() = steps
val DirectionalShift.startX: Float get() = startValue
/** Where the swipe ended, in y. */
val DirectionalShift.distance: Float get() = endValue
/** Where the swipe started, in y. */
val DirectionalShift.startY: Float get() = stepSize


/** The voice a phrase is spoken in: the card pack and the gender. */
typealias RoundContext = VoiceId

/** The kind of screen a [FocusController] serves: the same two kinds the gesture detector knows. */
typealias ScreenKind = GestureMode

/**
 * Keyboard and D-pad input of a custom-drawn screen: arrows move the focus, Enter activates it,
 * Back/Escape leaves, Space reads a summary, number keys 0-9 go to [onKey] with their digit and
 * the repeat count.
 */
class FocusController(
    val view: View,
    val kind: ScreenKind,
    val onActivate: () -> Unit,
    val onMove: (Int) -> Unit,
    val onExit: () -> Unit,
    val onKey: (Int, Int) -> Unit,
    val onSummary: () -> Unit,
) {
    init {
        view.setOnKeyListener { _, keyCode, event -> event.action == KeyEvent.ACTION_DOWN && onKeyDown(keyCode, event.repeatCount) }
    }

    /** True when the key belongs to the screen. */
    fun onKeyDown(keyCode: Int, repeat: Int): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> onMove(-1)
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_TAB -> onMove(1)
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> if (repeat == 0) onActivate()
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> if (repeat == 0) onExit()
            KeyEvent.KEYCODE_SPACE -> if (repeat == 0) onSummary()
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> onKey(keyCode - KeyEvent.KEYCODE_0, repeat)
            else -> return false
        }
        Logger.gesture(if (kind == ScreenKind.GAME) "牌桌" else "读屏", "按键 $keyCode")
        return true
    }
}

/** Where a row is pointed at; [TableView.rowY] reads the y of any of them. */
sealed class Pointer { abstract val y: Float }
/** A point on the view. */
class AtPointer(val x: Float, override val y: Float) : Pointer()
/** The finger with the given pointer id. */
class ByIdPointer(val id: Int, override val y: Float) : Pointer()
/** A point in window coordinates, already shifted into the view. */
class WindowPointer(override val y: Float) : Pointer()
/** The keyboard cursor's row. */
class KeyboardPointer(val row: Int, override val y: Float) : Pointer()
/** The midpoint between two fingers. */
class FingerToFingerPointer(val x: Float, override val y: Float) : Pointer()
/** The row nearest to a point. */
class NearestPointer(override val y: Float) : Pointer()

/** Speech lists of the table. */
object SpeechList {
    /**
     * Joins neighbouring text pieces into one, so "台面上是…出了，" and the text of the cards are
     * read as one line; recorded clips stay where they are.
     */
    @JvmStatic
    fun compact(list: MutableList<ChatItem>) {
        var i = 1
        while (i < list.size) {
            val a = list[i - 1]
            val b = list[i]
            if (a is TextPayload && b is TextPayload) {
                list[i - 1] = TextPayload(a.text + b.text)
                list.removeAt(i)
            } else {
                i++
            }
        }
    }
}

/** Drops the separator ("，" or "、") a phrase list may end with, so the line ends cleanly. */
fun trimLastText(list: MutableList<ChatItem>) {
    val last = list.lastOrNull() as? TextPayload ?: return
    val text = last.text.trimEnd('，', '、', ' ')
    if (text.isEmpty()) list.removeAt(list.size - 1)
    else if (text != last.text) list[list.size - 1] = TextPayload(text)
}

/** The voice lookup the game menu passes around: kind 2 gives the voice of a seat. */
class ActivityLookup(val kind: Int, val activity: MainActivity) : (Int) -> VoiceId {
    override fun invoke(seat: Int): VoiceId = activity.voiceOf(seat)
}

/** A preset voice emote (key and Chinese line) under the name the emote list uses. */
internal typealias PlayerInfo2 = KeyCnPair

/** The lines of the timeout page's ±5 s steps. */
object CardFormatter {
    const val decreaseSecondsMessage = "减了5秒，"
    const val increaseSecondsMessage = "加了5秒，"
}
