package com.torrato.ddz

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Whether a permission or a system switch is on. */
enum class PermissionState { ON, OFF }

/**
 * The state of a runtime permission. Permissions that the running Android version grants without
 * asking (notifications below 13, Bluetooth connect below 12) count as ON when the system allows them.
 */
fun checkPermission(activity: Activity, permission: String): PermissionState {
    if (permission == Manifest.permission.POST_NOTIFICATIONS && Build.VERSION.SDK_INT < 33) {
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        return if (nm?.areNotificationsEnabled() != false) PermissionState.ON else PermissionState.OFF
    }
    if (permission == Manifest.permission.BLUETOOTH_CONNECT && Build.VERSION.SDK_INT < 31) return PermissionState.ON
    return if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) PermissionState.ON else PermissionState.OFF
}
