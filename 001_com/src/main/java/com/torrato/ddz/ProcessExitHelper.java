/*
 * Passing pid 0 matches every process of the package; getHistoricalProcessExitReasons requires
 * Android API level 30 or later.
 */
package com.torrato.ddz;

import android.app.ActivityManager;

import java.util.List;

/** 读取本应用最近至多 5 条进程退出记录。 */
public abstract class ProcessExitHelper {

    public static List getExitReasons(ActivityManager am, String packageName) {
        return am.getHistoricalProcessExitReasons(packageName, 0, 5);
    }
}
