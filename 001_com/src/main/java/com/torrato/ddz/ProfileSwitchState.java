/*
 * Holds a shared audio-chain status string and a flag, both volatile so that writes from one
 * thread are seen by others. It also builds a one-line description of the echo cancellation, noise
 * suppression and stereo settings read from CacheStore and AudioConfig.
 */
package com.torrato.ddz;

/**
 * Audio-chain status text.
 */
public abstract class ProfileSwitchState {
    public static volatile boolean paramsRead;

    public static volatile String status = "\u97f3\u9891\u94fe | \u8fd8\u6ca1\u8bfb\u8fc7\u53c2\u6570";

    /**
     * Describes the current AEC, noise-suppression and stereo settings.
     */
    public static String describeChain() {
        int mode = CacheStore.mode;
        // The noise label depends on CacheStore.mode: mode 0 has two variants chosen by
        // stopPending, mode 1 has one label, and any other value gets a third.
        String noise = mode == 0 && CacheStore.stopPending
                ? "\u5173\uff08\u5171\u4eab\u7cfb\u7edf\u58f0\uff0c\u5185\u5f55\u4f18\u5148\uff09"
                : mode == 0 ? "\u5173" : mode == 1 ? "DFN3\u00b7\u6807\u51c6" : "DFN3\u00b7\u589e\u5f3a";
        AudioConfig config = AudioConfig.INSTANCE;
        String aec = AudioConfig.aecEnabled ? "\u5f00" : "\u5173";
        String stereo = AudioConfig.stereoEnabled ? "\u5f00" : "\u5173";
        return "\u97f3\u9891\u94fe | AEC3=" + aec + "\uff0c\u964d\u566a=" + noise
                + "\u00b7\u5168\u5e26 48k\uff0c\u53cc\u58f0\u9053=" + stereo;
    }
}
