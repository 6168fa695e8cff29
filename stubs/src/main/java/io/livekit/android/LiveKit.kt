// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here: only the types and
// members the app calls. No media is sent or received here.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import livekit.org.webrtc.audio.JavaAudioDeviceModule

object LiveKit {
    /** A new room, not yet connected; [overrides] customise its audio device module and capture processing. */
    @JvmStatic
    @JvmOverloads
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room = Room(appContext, overrides)
}

data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

data class AudioOptions(
    /** Adjusts the builder of the room's audio device module before it is made. */
    val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)? = null,
    val audioProcessorOptions: AudioProcessorOptions? = null,
)
