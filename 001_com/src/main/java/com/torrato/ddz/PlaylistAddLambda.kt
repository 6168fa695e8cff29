/*
 * Handles adding an online song to a playlist. In mode 0 it checks the room playlist against a cap
 * of 100 and then either reports that the playlist is full or announces the song and saves the
 * track on the server. Any other mode passes the song to activity.onlineAdd.
 */
package com.torrato.ddz

class PlaylistAddLambda(private val activity: MainActivity, private val song: OnlineTrack, private val mode: Int) : Function0<Unit> {
    override fun invoke() { when (mode) {
            0 -> {
                val room = activity.srvRoom
                // When there is no room, the check runs against the empty playlist of
                // BgmState.EMPTY, so the song is always added.
                val pl = (room?.phase ?: BgmState.EMPTY).playlist
                if (pl.size >= 100) {
                    activity.speaker.playSound("GiveError")
                    Haptics.playError()
                    activity.speak("这间房的歌单已经满了，最多 100 首。先去「背景音乐」里删几首。")
                } else {
                    activity.speak("《${song.name}》已经加进歌单了，服务器正在加载，一会儿就能听。")
                    ApiClient.saveTrack<Any?>(
                        song.source,
                        song.id,
                        song.name,
                        song.artist
                    ) { DispatchLambda2(5, activity, song)(it) }
                }
            }
            else -> activity.onlineAdd(song)
        }}
}
