/*
 * Handles a chosen game-switch entry in one of four ways. With wantsPicker it plays feedback,
 * closes the game picker and passes the target's label to the room panel. Otherwise it speaks a
 * message naming the room's current game, starts an async switch request, or refuses while a hand
 * is in progress.
 */
package com.torrato.ddz

import com.torrato.ddz.Formatter

class RoomSwitchAction2(
    val wantsPicker: Boolean,
    val activity: MainActivity,
    val target: MenuSpec,
    val sameGame: Boolean,
    val room: GameRoom
) : Function0<Unit> {

    override operator fun invoke() {
        if (wantsPicker) {
            activity.speaker.playSound("position")
            Haptics.playPosition()
            activity.closeGamePicker()
            activity.roomPanel.onItemSelected(target.label)
            return
        }
        if (!sameGame) {
            activity.speak(TextHelpers.appendAndBuild(TextHelpers.newBuilderWith(RoomFeatures.permissionHint("switch"), "现在是"), room.gameDef.label, "。"))
        } else if (!room.playing) {
            activity.speaker.playSound("enter")
            Haptics.playConfirm()
            activity.speak(Formatter.format("正在换成", target.label, "。"))
            ApiClient.runAsync(ApiCallLambda(target.key, 9)) { r: Result<Any?> -> DispatchLambda2(3, target, activity)(r) }
        } else {
            activity.speak("正在对局中，等这一局打完再换游戏。")
        }
    }
}
