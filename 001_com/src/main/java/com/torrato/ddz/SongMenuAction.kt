/*
 * Callable wrapper that turns a menu choice on a BgmTrack into a MainActivity call; invoke always
 * returns Unit.
 */
package com.torrato.ddz

// mode 0 deletes the track, any other mode opens its song menu
class SongMenuAction(val activity: MainActivity, val item: BgmTrack, val mode: Int) : () -> Any {
    override fun invoke(): Any {
        when (mode) {
            0 -> {
                val activity = this.activity
                activity.menu.goBack();
                val activity2 = this.activity
                // The track id goes to bgmOp as a string, together with a DeleteMessageLambda in
                // mode 0 for the same track.
                activity2.bgmOp("del", java.lang.String.valueOf(item.id), DeleteMessageLambda(this.item, 0));
                return Unit
            }
            else -> {
                this.activity.openSongMenu(this.item.id);
                return Unit
            }
        } 
    } 

}
