// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here: only the types and
// members the app calls. No media is sent or received here.
package io.livekit.android.room.track.video

/** Tracks whether a video view is visible; there is no video here, so its recompute lambdas do nothing. */
class ViewVisibility {
    companion object {
        @JvmStatic
        fun рη(visibility: ViewVisibility) {}

        @JvmStatic
        fun iу(visibility: ViewVisibility) {}
    }
}
