package com.torrato.ddz;

import android.app.admin.DeviceAdminReceiver;

/** 设备管理员回调：无额外逻辑。 */
public final class AdminReceiver extends DeviceAdminReceiver {
}
