/*
 * Wraps one MainActivity action in a Runnable, picked by kind only when run() is called, so it can
 * be posted or scheduled. Kinds 0 to 13 call static MainActivity helpers with the activity. Higher
 * kinds call activity methods directly.
 */
package com.torrato.ddz

class LayoutRunnable(
    val kind: Int,
    val activity: MainActivity,
) : Runnable {
    override fun run() {
        // Kinds 22 to 26 alternate between showRoom and showHome, and any unlisted kind, negatives
        // included, shows home.
        when (kind) {
            0 -> MainActivity.runHotUpdateSync(activity)
            1 -> MainActivity.startHostGame2(activity)
            2 -> MainActivity.initOnCreate(activity)
            3 -> MainActivity.scanLocalMusic2(activity)
            4 -> MainActivity.jumpLeaveToRoom2(activity)
            5 -> MainActivity.onCreateInit(activity)
            6 -> MainActivity.askBatteryForRoom2(activity)
            7 -> MainActivity.finishJumpBattle2(activity)
            8 -> MainActivity.runScheduledBjStep(activity)
            9 -> MainActivity.menuBack2(activity)
            10 -> MainActivity.layoutKeypad(activity)
            11 -> MainActivity.layoutKeypadPanel2(activity)
            12 -> MainActivity.restartImeWatch(activity)
            13 -> MainActivity.showInput3(activity)
            // Kind 14 does nothing unless the activity is in a server room.
            14 -> if (activity.inSrvRoom) activity.startHostGame()
            15 -> activity.createSrvRoom(false)
            16 -> activity.showRoom()
            17 -> activity.showHome()
            18 -> activity.onRosterUpdated()
            19 -> activity.paintSystemBars()
            20 -> activity.paintSystemBars()
            // Only kind 21 swallows exceptions from paintSystemBars; kinds 19 and 20 let them
            // propagate.
            21 -> runCatching { activity.paintSystemBars() }
            22 -> activity.showRoom()
            23 -> activity.showHome()
            24 -> activity.showRoom()
            25 -> activity.showHome()
            26 -> activity.showRoom()
            else -> activity.showHome()
        }
    }
}
