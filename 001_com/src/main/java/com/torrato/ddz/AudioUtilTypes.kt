package com.torrato.ddz

import android.Manifest
import android.content.Context
import android.os.Process

/** One point of the speech-rate calibration curve: playback [speed] and the engine [rate] that gives it. */
class RateEntry(val speed: Float, val rate: Float)

object PermissionCheck {
    /** PackageManager.PERMISSION_GRANTED when the app may record audio. */
    fun recordAudio(ctx: Context): Int =
        ctx.checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid())
}

/** The interface sounds, see cueName. */
enum class UiCue { ENTER, FOCUS, BORDER, OTHER, CHAT_MSG }

/** Something a line of text can be sent to. */
interface MessageTarget

interface MessageChannel : MessageTarget {
    fun send(text: String)
}

/** A piece of a segmented speech text. */
abstract class Token

class TextToken(val text: String) : Token()
