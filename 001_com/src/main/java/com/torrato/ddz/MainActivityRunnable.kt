/*
 * Runs one of five actions on the main activity, chosen by caseIndex and fed a message string. The
 * first three forward to static MainActivity handlers, the fourth speaks the message with a fixed
 * suffix, and the last treats the message as a room id.
 */
package com.torrato.ddz

class MainActivityRunnable(
    @JvmField val activity: MainActivity,
    @JvmField val message: String,
    @JvmField val caseIndex: Int
) : Runnable {

 override fun run() {
        when (caseIndex) {
            0 -> {
                MainActivity.onNetState2(activity, message)
            }
            1 -> {
                MainActivity.onNetState3(activity, message)
            }
            2 -> {
                MainActivity.onPauseWith(activity, message)
            }
            3 -> {
                activity.speak(message + "\u5bf9\u65b9\u542c\u4e0d\u5230\u4f60\u8bf4\u8bdd\u3002")
            }
            else -> {
                if (activity.srvRoomId == message) {
                    val slot = activity.seatIndexOfMe()
                    // A seat index below zero means the player holds no seat, so nothing happens.
                    // A seat already marked ready returns early, so toggleReady runs only when
                    // readiness is not already true.
                    if (slot >= 0) {
                        if (activity.srvRoom?.getSeat(slot)?.ready == true) {
                            return
                        }
                        activity.toggleReady()
                    }
                }
            }
        }
    }
}
