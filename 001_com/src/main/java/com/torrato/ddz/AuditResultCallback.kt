package com.torrato.ddz

import kotlin.jvm.internal.Lambda

// Stores one screen-reader audit result, refreshes the audit page if shown and schedules the next check.
class AuditResultCallback(
    @JvmField val activity: MainActivity,
    @JvmField val key: String,
    @JvmField val index: Int
) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        val valid = o as Boolean
        val detail = o1 as String
        // A passing check stores the fixed text, and a failing one stores the detail message.
        val result = if (valid) "能读" else detail
        activity.auditResult.put(key, result)
        if (activity.menu.isCurrentTitle("读屏自检")) {
            activity.menu.updatePage("读屏自检", activity.auditItems(), false)
        }
        // The next check runs 100 ms later, keeping the same index.
        activity.handler.postDelayed(ActivityTask(index, activity), 100L)
        return Unit
    }
}
