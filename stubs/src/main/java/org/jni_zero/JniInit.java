// Stand-in for WebRTC for Android's native-library loader (org.jni_zero, shipped inside io.github.webrtc-sdk:android),
// which is not served here. The voice client only checks that the class is present; there is no native code here.
package org.jni_zero;

public final class JniInit {
    private JniInit() {}
}
