/*
 * Static wrappers around Android platform calls. They cover typed system-service lookups, audio
 * device callback registration, the notification permission check, a non-blocking AudioTrack
 * write, and a keystore key spec builder for the alias ddz_cred with a 256-bit size step.
 */
package com.torrato.ddz;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.accessibility.AccessibilityManager;

/**
 * Platform service and API-level helpers.
 */
public abstract class SystemServiceHelper {

    public static void noOpFirst() {
    }

    public static Object getActivityManager(MainActivity activity) {
        // Lookups return Object, so callers must cast the result; getSystemService(Class) returns
        // null when the service is unavailable.
        return activity.getSystemService(ActivityManager.class);
    }

    public static Object getAccessibilityManager(MainActivity activity) {
        return activity.getSystemService(AccessibilityManager.class);
    }

    public static void noOpSecond() {
    }

    public static void registerDeviceCallback(AudioManager audioManager,
                                              AudioDeviceCallback cb) {
        // Passing null for the handler leaves callback delivery to the main looper.
        audioManager.registerAudioDeviceCallback(cb, null);
    }

    /** POST_NOTIFICATIONS permission check. */
    public static int checkNotificationPermission(MainActivity activity) {
        // Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the current app.
        return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
    }

    public static Object getConnectivityManager(Context context) {
        return context.getSystemService(ConnectivityManager.class);
    }

    public static int writeSamples(AudioTrack mTrack, short[] audioData, int offsetInShorts, int sizeInShorts) {
        // The final argument 1 is AudioTrack.WRITE_NON_BLOCKING, so the call may copy fewer shorts
        // than requested; it returns the count written or a negative error code.
        return mTrack.write(audioData, offsetInShorts, sizeInShorts, 1);
    }

    public static Object getWifiManager(Context context) {
        return context.getSystemService(WifiManager.class);
    }

    public static KeyGenParameterSpec.Builder newCredentialSpecBuilder() {
        // Keys generated from this spec can both encrypt and decrypt; callers add further
        // settings, such as the size from withKeySize256, before calling build.
        return new KeyGenParameterSpec.Builder("ddz_cred",
                KeyProperties.PURPOSE_ENCRYPT
                        | KeyProperties.PURPOSE_DECRYPT);
    }

    public static void noOpThird() {
    }

    public static KeyGenParameterSpec.Builder withKeySize256(KeyGenParameterSpec.Builder builder) {
        // setKeySize returns the same builder, so this call can be chained.
        return builder.setKeySize(256);
    }
}
