/*
 * Yields a PermissionState for the activity based on kind. Kind 0 checks the accessibility
 * service. Kinds 1 to 4 check runtime permissions through checkPermission, and any other kind
 * checks whether the app may install packages.
 */
package com.torrato.ddz

import android.Manifest
import android.app.Activity

class PermissionStateCheck(private val context: Activity, private val kind: Int) : () -> PermissionState {
    override fun invoke(): PermissionState {
        // For the install check, a throwing canRequestPackageInstalls call gives OFF instead of an
        // exception.
        return when (kind) {
            0 -> { val serviceRunning = KeepAlive.serviceRunning; if (AccessibilityHelper.isServiceOn(context)) PermissionState.ON else PermissionState.OFF }
            1 -> checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
            2 -> checkPermission(context, Manifest.permission.RECORD_AUDIO)
            3 -> checkPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            4 -> checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            else -> { val context = context; val canInstall = runCatching { context.packageManager.canRequestPackageInstalls() }.getOrElse { false }; if (canInstall) PermissionState.ON else PermissionState.OFF }
        }
    }
}
