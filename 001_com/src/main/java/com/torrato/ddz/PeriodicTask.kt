package com.torrato.ddz

import android.os.SystemClock

/**
 * Runs one of three MainActivity loops, chosen by mode, by re-posting itself to a handler. Mode 0
 * ticks every 4 s while the lobby is shown. On multiples of its tick count it refreshes rooms,
 * social data and node latency. Mode 1 reloads friends every 6 s while a token exists and a social
 * page is open. Other modes refresh the recording banner every 250 ms while talkActive is true.
 */
class PeriodicTask(
        private val mode: Int,
        private val activity: MainActivity
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                if (activity.menu.isShowingTitle("游戏大厅")) {
                    activity.srvTickCount++
                    // 退避：失败次数越多，刷新房间列表的间隔越长（最多 6 倍）
                    val interval = 3 * (1 + Math.min(activity.roomsFails, 5))
                    if (activity.srvTickCount % interval == 0) activity.refreshSrvRooms(false)
                    // 社交轻量轮询
                    if (activity.srvTickCount % 15 == 0) activity.refreshSocial(false)
                    // 大厅：定期重新探测各节点延迟
                    if (activity.srvTickCount % 75 == 0) HostLatencyProbe.maybeStartProbe()
                    // The re-post sits inside the lobby check, so leaving the lobby ends this loop
                    // until something posts it again.
                    activity.handler.postDelayed(this, 4 * 1000L)
                }
            }
            1 -> {
                // 定期静默刷新社交相关页面
                if (AppSettings.hasApiToken()) {
                    val m = activity.menu
                    if (m.getTitle() == "社交" || m.getTitle() == "好友申请" || m.getTitle() == FriendsPage.chatTitle()) {
                        FriendsPage.loadFriends(activity, false, false)
                    }
                }
                // This re-post is unconditional, so the loop keeps ticking even with no token or
                // no social page shown.
                activity.bootHandler.postDelayed(this, 6 * 1000L)
            }
            else -> {
                if (activity.talkActive) {
                    // Uptime milliseconds become seconds; 1500 ms elapsed gives 1.5.
                    val elapsed = (SystemClock.uptimeMillis() - activity.talkStartAt) / 1000.0f
                    activity.recBanner.setRecordingState(elapsed, activity.talkCancelled)
                    activity.handler.postDelayed(this, 250)
                }
            }
        }
    }
}
