package com.torrato.ddz

import java.io.Serializable

// Names the dispatch lambdas use for classes that stand in the tree under another name, and the
// few small types that only those lambdas name.

/** The digit pad (ViewAccessibilityProvider kind 0, LambdaTask 6) is the Keypad view. */
typealias NumberKeypadView = Keypad

/**
 * The virtual accessibility tree of a custom-drawn view, built lazily by the views (LambdaTask 6
 * for the keypad, 11 for the keyboard; ValueSupplier 0 for the background-opacity panel): the same
 * (view, kind) provider as TaskWrapper, whose fullest form is ViewAccessibilityProvider.
 */
typealias ViewAction = TaskWrapper

/** A search hit of the online music search, added to the room playlist (PlaylistAddLambda → DispatchLambda2 5). */
typealias OnlineSong = OnlineTrack

/** The name the search result line uses for [OnlineTrack.displayName]. */
fun OnlineTrack.getDisplayName(): String = displayName()

/** The speaker (DispatchLambda2 7 tests each utterance piece of a text). */
typealias TTS = AudioTrackManager

/** The pieces the speaker cuts [text] into, one utterance each. */
fun AudioTrackManager.tokens(text: String): List<String> = segmentText(text)

/** A view whose handler holds a posted step (DispatchLambda2 11 takes it off again). */
typealias ScrollHost = android.view.View

/** A one-argument callback run with the lambda's stored value (DispatchLambda2 12). */
typealias ScrollHost2 = (Any?) -> Any?

/** A player whose farm is opened (SwitchLambda 1 → MainActivity.beginTaoyuan(uid); 0 is the player's own). */
class TaoyuanMate(@JvmField val uid: Int)

/**
 * One row of the permissions page: its name, and its state as [PermissionStateCheck] reads it
 * ([kind] is the check's kind: 0 the accessibility service, 1 Bluetooth, 2 the microphone,
 * 3 notifications, 4 storage, 5 installing packages). Double tap: MainActivity.onPermTap.
 */
class MenuCommand(@JvmField val label: String, @JvmField val kind: Int, private val check: () -> PermissionState) {
    constructor(activity: MainActivity, label: String, kind: Int) : this(label, kind, PermissionStateCheck(activity, kind))

    /** The state now (read again every time the row is drawn or spoken). */
    fun state(): PermissionState = check()
}

/** The row text of a permission state (LambdaTask 8 shows it as the row's value). */
val PermissionState.value: String
    get() = if (this == PermissionState.ON) "开" else "关"

/** Hands a coded result with its payload to a receiver (LeftSayTask 7 runs the delivery on the receiver's thread). */
object EventBridge {
    fun interface Receiver {
        fun send(code: Int, data: Serializable)
    }

    class Sender(@JvmField val receiver: Receiver)
}
