package com.torrato.ddz

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * The "后台保持在线" foreground service: an ongoing notification (id 3041, channel "ddz-online") keeps
 * the process and its server link alive while the app is in the background. A loop thread beats
 * every 15 s (KeepAliveTask 1 → 4); each beat reconnects in the background when the link is down.
 */
class KeepAlive : Service() {
    val handler = Handler(Looper.getMainLooper())
    private var loop: Thread? = null
    private var lastOnline: Boolean? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        serviceRunning = true
        ensureChannel(this)
        val n = buildNotification(ApiClient.isOnline())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFY_ID, n, 1) else startForeground(NOTIFY_ID, n)
        loop = Thread(KeepAliveTask(this, 1), "keepalive").apply { isDaemon = true; start() }
        GameLog.log("后台在线 | 服务启动")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.post(KeepAliveTask(this, 3))
        return START_STICKY
    }

    override fun onDestroy() {
        serviceRunning = false
        loop?.interrupt()
        loop = null
        handler.removeCallbacksAndMessages(null)
        GameLog.log("后台在线 | 服务停止")
        super.onDestroy()
    }

    /** One beat: refresh the notification line and reconnect in the background when offline. */
    fun heartbeat() {
        if (!serviceRunning) return
        val online = ApiClient.isOnline()
        if (online != lastOnline) {
            lastOnline = online
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFY_ID, buildNotification(online))
        }
        if (!online) Thread(KeepAliveTask(this, 2), "keepalive-reconnect").apply { isDaemon = true; start() }
    }

    private fun buildNotification(online: Boolean): Notification {
        val open = packageManager.getLaunchIntentForPackage(packageName)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pi = open?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(this)
        return b.setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("听见畅玩")
            .setContentText(if (online) "已连上服务器" else "没连上服务器，正在重连")
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    companion object {
        const val NOTIFY_ID = 3041
        const val CHANNEL = "ddz-online"

        @JvmStatic @Volatile var serviceRunning = false

        fun ensureChannel(ctx: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL, "后台保持在线", NotificationManager.IMPORTANCE_LOW))
            }
        }
    }
}
