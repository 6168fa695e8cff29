/*
 * While the activity is alive, each run starts a daemon thread running loadHotUpdate unless
 * UpdateGate.inFlight is still set, then calls hotUpdateSync and reposts itself on hotHandler
 * after HOT_TICK_MS.
 */
package com.torrato.ddz

import android.content.Context

// 热更轮询的一拍：页面还在时发起一次后台检查，然后按 HOT_TICK_MS 排下一拍。
class HotUpdateTick(val activity: MainActivity) : Runnable {
    override fun run() {
        // Returning here without reposting ends the polling chain.
        if (activity.isFinishing || activity.isDestroyed) return
        val ctx: Context = activity
        val now = System.currentTimeMillis()
        // 上一次后台检查还没结束 → 这次跳过，不排新任务。
        if (UpdateGate.inFlight) {
            GameLog.update("热更 | 上一次还没问完，这次跳过")
            // 下面仍调 hotUpdateSync 并继续排下次。
        } else {
            UpdateGate.inFlight = true
            Thread(loadHotUpdate(ctx.applicationContext, null)).apply { isDaemon = true }.start()
        }
        activity.hotUpdateSync()
        activity.hotHandler.postDelayed(this, activity.HOT_TICK_MS)
    }
}
