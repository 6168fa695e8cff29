// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here: only the types and
// members the app calls. No media is sent or received here.
package io.livekit.android.util

enum class LoggingLevel { VERBOSE, INFO, DEBUG, WARN, ERROR, WTF, OFF }

class LKLog {
    fun interface Logger {
        fun log(level: LoggingLevel, throwable: Throwable?, message: String?)
    }
}
