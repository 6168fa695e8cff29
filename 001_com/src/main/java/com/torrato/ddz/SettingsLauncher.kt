package com.torrato.ddz

import android.content.Context
import android.content.Intent
import android.provider.Settings

// 打开设置页的几个入口，按 mode 分派。

internal class SettingsLauncher(private val context: Context, private val mode: Int) : Runnable {

    override fun run() {

        when (mode) {

            0 -> { // 语音合成设置，打不开就退到系统设置

                // If the speech settings screen can't be opened, startActivity throws and the code
                // falls back to system settings. NEW_TASK is needed because context may not be an
                // Activity. If the fallback also fails, the error is swallowed.
                runCatching { context.startActivity(Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.onFailure {

                    runCatching { context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }

                }

            }

            // (modes 1-2: androidx.profileinstaller's deferred profile write merged in by R8; no app code starts them)

        }

    }

}
