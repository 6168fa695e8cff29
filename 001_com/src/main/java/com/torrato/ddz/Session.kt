package com.torrato.ddz

/** A run of several calls whose outcomes Callback3 (default case) gathers. */
class Session {
    /** [success]: the latest call's outcome; [anyFailed]: true once any call failed. */
    class Result {
        @Volatile @JvmField var success: Boolean = false
        @Volatile @JvmField var anyFailed: Boolean = false
    }
}
