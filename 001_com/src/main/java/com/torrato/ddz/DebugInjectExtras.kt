package com.torrato.ddz

import android.app.Activity
import android.content.Context
import java.io.File

// Debug hooks of DebugInject that its file does not hold yet (QuitRunnable 1, BackgroundTask2 0).

/** Logs the debug hook's view of [activity]: whether injection is [enabled], the window size and the focused view. */
fun DebugInject.injectStatus(enabled: Boolean, activity: Activity) {
    val decor = activity.window?.decorView
    val focus = activity.currentFocus
    Logger.flow("调试注入 | ${if (enabled) "开" else "关"}：${activity.javaClass.simpleName} " +
        "${decor?.width ?: 0}x${decor?.height ?: 0}，焦点 ${focus?.javaClass?.simpleName ?: "无"}" +
        (if (activity.isFinishing) "，正在关闭" else ""))
}

/** Copies the assets in folder [folder] whose names contain [query] into the folder [to]; the count is logged. */
fun DebugInject.injectAssets(folder: String, ctx: Context, query: String, to: String) {
    val names = runCatching { ctx.assets.list(folder) }.getOrNull() ?: emptyArray()
    val dest = File(to)
    var copied = 0
    for (n in names) {
        if (query.isNotEmpty() && !n.contains(query)) continue
        val path = if (folder.isEmpty()) n else "$folder/$n"
        val ok = runCatching {
            dest.mkdirs()
            ctx.assets.open(path).use { inp -> File(dest, n).outputStream().use { inp.copyTo(it) } }
        }.isSuccess
        if (ok) copied++ else Logger.error("调试注入 | 资源拷不出来：$path")
    }
    Logger.flow("调试注入 | 资源 $folder（$query）拷了 $copied 个到 $to")
}
