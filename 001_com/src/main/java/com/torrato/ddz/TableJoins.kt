package com.torrato.ddz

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
