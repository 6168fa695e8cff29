// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here: only the types and
// members the app calls. No media is sent or received here.
package io.livekit.android.renderer

import java.util.concurrent.CountDownLatch

/** No video is rendered; only the library's posted lambdas that the app reaches are here. */
class TextureViewRenderer {
    companion object {
        /** Releases a caller waiting for the renderer's thread. */
        @JvmStatic
        fun рη(latch: CountDownLatch) = latch.countDown()

        /** Applies a new frame size; nothing is drawn here. */
        @JvmStatic
        fun iу(renderer: TextureViewRenderer, width: Int, height: Int) {}
    }
}
