/*
 * Handles install broadcasts by working with InstallClicker's timers, UpdateInstaller's
 * notification and result reporting, and MainActivity. When this package is replaced, the new
 * process clears the timers, cancels notification 7455 and tries to bring the UI forward. For a
 * session result, the status picks the branch: pending user action arms a long wait and surfaces a
 * confirm screen, success reports and may relaunch the UI, and any other status clears the timers
 * and reports the refusal. Each startActivity is wrapped in runCatching, so a blocked launch is
 * only logged.
 */
package com.torrato.ddz

/**
 * Handles two broadcasts: this app's own package being replaced, and the install session result
 * sent with action "com.torrato.ddz.INSTALL_RESULT".
 */
class InstallReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(ctx: android.content.Context, intent: android.content.Intent) {
        when (intent.action) {
            android.content.Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // 新版进程起来了：清掉安装守时，收起安装通知，再把界面拉回前台。
                GameLog.update("安装 | 新版已经开始跑了（2.405 / 453）")
                run {
                    InstallClicker.installClickPausedUntil
                }
                InstallClicker.clearInstallTimers()
                runCatching {
                    // A failure from getSystemService, the cast or cancel is swallowed, so the
                    // relaunch below still runs.
                    val nm = ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                    nm.cancel(7455)
                }
                // NEW_TASK is needed because a receiver context has no activity task, and
                // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking a
                // copy.
                val open = android.content.Intent(ctx, com.torrato.ddz.MainActivity::class.java)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
                runCatching { ctx.startActivity(open) }.exceptionOrNull()?.let {
                    GameLog.update("安装 | 系统不许自动打开界面（${it.javaClass.simpleName}），交给通知栏和系统那一页")
                }
            }
            "com.torrato.ddz.INSTALL_RESULT" -> {
                // Int.MIN_VALUE marks a missing status. It matches no known constant, so it falls
                // to the failure branch and shows as "错误码 -2147483648".
                val status = intent.getIntExtra(
                    android.content.pm.PackageInstaller.EXTRA_STATUS,
                    Int.MIN_VALUE,
                )
                val msg = intent.getStringExtra(android.content.pm.PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                // When apk_path is absent, apk stays null, and the fallback launch below cannot be
                // built.
                val apkPath = intent.getStringExtra("apk_path")
                val apk = apkPath?.let { java.io.File(it) }
                when (status) {
                    android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        run {
                            InstallClicker.installClickPausedUntil
                        }
                        InstallClicker.armLongInstallWait()
                        // EXTRA_INTENT carries the system's confirmation screen. It can be null,
                        // which leads to the self-built fallback.
                        val confirm = intent.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)
                        // The notification is posted before any launch attempt, so it stays as a
                        // way to continue if the launch is refused.
                        UpdateInstaller.showInstallNotification(ctx, confirm, apk)
                        if (confirm != null) {
                            confirm.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            runCatching { ctx.startActivity(confirm) }.exceptionOrNull()?.let {
                                GameLog.update("安装 | 系统不许直接拉起安装页（${it.javaClass.simpleName}），已挂通知兜底")
                            }
                        } else {
                            // 系统没给确认页时，自己按 apk 拼一个安装界面去拉。
                            val intentFallback = apk?.let { UpdateInstaller.buildInstallIntent(ctx, it) }
                            if (intentFallback == null) {
                                UpdateInstaller.reportInstallResult(ctx, false, "系统没有给出安装界面，请到通知栏点一下继续安装。")
                            } else {
                                runCatching { ctx.startActivity(intentFallback) }.exceptionOrNull()?.let {
                                    GameLog.update("安装 | 直接拉起失败，等用户从通知栏点（${it.javaClass.simpleName}）")
                                }
                            }
                        }
                    }
                    android.content.pm.PackageInstaller.STATUS_SUCCESS -> {
                        // 任一守时还没到期时，装完后把界面拉回前台。
                        val exploreArmed = System.currentTimeMillis() < InstallClicker.installClickPausedUntil.get() ||
                            System.currentTimeMillis() < InstallClicker.installWatchUntil.get()
                        // Both deadlines are sampled above before the timers are cleared, so the
                        // relaunch decision reflects the state during the install.
                        InstallClicker.clearInstallTimers()
                        UpdateInstaller.reportInstallResult(ctx, true, "")
                        // Example: if installWatchUntil is 30 s ahead when success arrives,
                        // exploreArmed is true and MainActivity is started. If both deadlines have
                        // passed, the UI is left alone.
                        if (exploreArmed) {
                            runCatching {
                                ctx.startActivity(
                                    android.content.Intent(ctx, com.torrato.ddz.MainActivity::class.java)
                                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                )
                                GameLog.update("安装 | 已把界面拉回软件")
                            }.exceptionOrNull()?.let {
                                GameLog.update("安装 | 系统不许自动回来（${it.javaClass.simpleName}），你自己切一下")
                            }
                        }
                    }
                    else -> {
                        run {
                            InstallClicker.installClickPausedUntil
                        }
                        InstallClicker.clearInstallTimers()
                        // 系统没给说明时退回显示状态码。
                        val reason = if (msg.isNotBlank()) msg else "错误码 $status"
                        UpdateInstaller.reportInstallResult(ctx, false, "系统回绝了：$reason")
                    }
                }
            }
            else -> {}
        }
    }
}
