package com.torrato.ddz

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * The "系统声音共享" foreground service: Android lets an app capture other apps' playback only while a
 * mediaProjection-type foreground service runs, so this one holds an ongoing notification (id 2101, channel
 * "syscap", type 32) for as long as it is started.
 */
class SysCapSvc : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationHelper.systemAudioChannel())
        val n = NotificationHelper.systemAudioBuilder(this)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("听见畅玩")
            .setContentText("正在共享手机里的声音")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaHelper.startSysCapForeground(this, n) else startForeground(2101, n)
        GameLog.log("实时语音 | 系统声音共享服务启动")
    }
}
