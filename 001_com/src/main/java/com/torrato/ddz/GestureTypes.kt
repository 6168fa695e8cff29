package com.torrato.ddz

import android.graphics.RectF

/**
 * States of one touch gesture in the detector. ActionPanel switches on the ordinals:
 * 2 browse, 3 swiped, 4 drag, 5 hold, 6 two-finger hold waiting for the mic swipe, 7 edge start,
 * 8 top-right corner hold, 9 dead.
 */
enum class GestureState { IDLE, LIVE, BROWSE, SWIPE, DRAG, HOLD, MIC, EDGE, CORNER, DEAD }

typealias GesturePhase = GestureState

/** READER pages read what is touched; GAME pages take shorter swipes. */
enum class GestureMode { READER, GAME }

typealias GameMode = GestureMode

/** Gesture events, all BaseModel values. */
typealias GestureEvent = BaseModel

/** Touch exploration: a still finger at (x, y); `enabled` is false on the first report. */
typealias BrowseEvent = SpeechParams

/** A confirmed single tap. */
typealias SingleTapEvent = ScaleParams

/** A tap; `steps` is the finger count. */
typealias TapEvent = FadeParams

typealias ProgressEvent = FadeParams

/** A long press; `index` is the finger count. */
typealias LongPressEvent = FloatTriple

/** A two-finger triple tap. */
typealias TripleTapEvent = VolumeParam

/** A swipe; `steps` is the finger count. */
typealias SwipeEvent = DirectionalShift

/** A touch target drawn on a table view: its rect, the tap action and an optional long-press action. */
class HitRegion(
    val rect: RectF,
    val onTap: () -> Unit,
    val onLongClick: (() -> Unit)? = null,
)

typealias TouchZone = HitRegion

/** Receives a long press that turns into a hold: begin (false refuses it), finger moves, and the release. */
interface TouchGestureListener {
    fun begin(x: Float, y: Float, itemId: Int): Boolean
    fun move(x: Float)
    fun end(wasCanceled: Boolean)
}

typealias HoldSink = TouchGestureListener
