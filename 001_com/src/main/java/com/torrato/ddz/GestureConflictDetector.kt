/*
 * Lists the enabled accessibility services that are known to take the two-finger long press, then
 * turns that list into a user-facing message. findConflictingServices maps service packages to
 * display names through a substring table, skipping this app's services and screen readers.
 * buildConflictMessage gives a Xiaomi-family hint when the list is empty on such devices.
 */
package com.torrato.ddz

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.os.Build
import android.view.accessibility.AccessibilityManager
import java.util.Locale

/**
 * 已知占用双指长按的系统功能检测。
 */
internal object GestureConflictDetector {

    private val conflictingApps = listOf(
        "com.miui.contentcatcher" to "小爱识屏",
        "com.miui.voiceassist" to "超级小爱",
        "com.miui.portal" to "小米传送门",
        "com.huawei.contentsensing" to "华为智慧识屏",
        "com.huawei.hiai" to "华为智慧识屏",
        "com.coloros.assistantscreen" to "OPPO 智能侧边栏",
        "com.vivo.ai" to "vivo 识屏",
    )

    private val screenReaderKeywords = listOf("talkback", "screenreader", "com.torrato.voice", "accessibilitysuite")

    /** 冲突检测说明文案 */
    fun buildConflictMessage(occupied: List<String>): String = when {
        occupied.isNotEmpty() -> "双指长按被占用：${occupied.joinToString("、")}"
        isXiaomiDevice() -> "双指长按可能被超级小爱占着（小米系机型，查不到具体占用者）"
        else -> "没有发现占用双指长按的系统功能"
    }

    fun isXiaomiDevice(): Boolean =
        "${Build.MANUFACTURER} ${Build.BRAND}".lowercase(Locale.ROOT).let {
            "xiaomi" in it || "redmi" in it || "poco" in it
        }

    fun findConflictingServices(ctx: Context): List<String> {
        val accessibilityManager = ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
            ?: return emptyList()
        // If this call throws or returns null, the result is empty, the same as when there is no
        // manager.
        val runtimeServices = runCatching {
            accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        }.getOrNull()
            ?: return emptyList()
        val found = linkedSetOf<String>()
        runtimeServices.forEach { info ->
            val packageName = info.resolveInfo?.serviceInfo?.packageName?.lowercase(Locale.ROOT).orEmpty()
            if (packageName.startsWith("com.torrato")) return@forEach
            if (screenReaderKeywords.any { it in packageName }) return@forEach
            // Each package yields at most one name, the first match in the table. The linked set
            // drops repeats and keeps first-seen order, so both Huawei packages give one entry.
            conflictingApps.firstOrNull { packageName.contains(it.first) }?.let { found.add(it.second) }
        }
        return found.toList()
    }
}
