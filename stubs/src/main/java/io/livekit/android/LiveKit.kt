// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here: only the types and
// members the app calls. No media is sent or received here.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    /** A new room, not yet connected. */
    @JvmStatic
    fun create(appContext: Context): Room = Room(appContext)
}
