/*
 * Keeps a copy of a downloaded apk where the user can find it, and deletes copies of other
 * versions. saveApkToDownloads tries destinations in order and returns the first one that takes:
 * first the root folder 1a听见畅玩 (on Android 11+ only with all-files access), then a MediaStore
 * Downloads entry on Android 10+, or a plain file copy into the public download folder on older
 * versions. openAllFilesAccessSettings lets the caller request the permission that opens the root
 * path. deleteOldApks sweeps both folders and the MediaStore entries, using isTargetApk to choose
 * what to remove. The object keeps no state, and outcomes are reported through GameLog.
 */
package com.torrato.ddz

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings

/**
 * 把下载好的 apk 留一份在用户能找到的地方，并清理旧版安装包。
 *
 * 两个落点：
 * - 有「全部文件访问」权限（Android 10 及以下不需要）时复制到根目录下的 1a听见畅玩/；
 * - 否则放进系统下载目录下的 1a听见畅玩/（Android 10+ 走 MediaStore.Downloads）。
 *
 * 结果写进调试日志；文件和 MediaStore 操作都包在 runCatching 里。
 */
object ApkInstallHelper {

    /**
     * 打开「全部文件访问」设置页（Android 11+ 才有）。
     *
     * 先开本应用的专属页，打不开再退到总列表页。
     *
     * @return true 设置页打开了；false 系统版本不够或两个页面都打不开。
     */
    @JvmStatic
    fun openAllFilesAccessSettings(ctx: Context): Boolean {
        // Both settings actions exist only from Android 11. Below that saveApkToDownloads treats
        // the root folder as writable, so no settings page is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            .setData(Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity throws when no activity handles the intent. runCatching turns that throw
        // into a failure, and the failure triggers the fallback below.
        val launched = runCatching { ctx.startActivity(intent); true }
        if (launched.isFailure) {
            // 专属页打不开，退到总列表页
            val fallback = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return runCatching { ctx.startActivity(fallback); true }.getOrDefault(false)
        }
        // This is reached only when the first launch succeeded, so it returns true.
        return launched.getOrDefault(false)
    }

    /**
     * 清理旧版 apk：根目录和下载目录下 1a听见畅玩/ 里的旧包用 File 直接删，
     * Android 10+ 再按显示名查 MediaStore 下载目录删。
     *
     * 当前版本号为空时什么都不删。
     *
     * @return 删掉的旧包数量。
     */
    @JvmStatic
    fun deleteOldApks(ctx: Context): Int {
        val myTag = "2.405"
        if (myTag.isBlank()) return 0
        var deleted = 0
        // 1) 根目录和下载目录下的 1a听见畅玩
        val publicDirs = listOfNotNull(
            java.io.File(Environment.getExternalStorageDirectory(), "1a听见畅玩"),
            @Suppress("DEPRECATION")
            java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "1a听见畅玩"),
        )
        for (dir in publicDirs) {
            // listFiles gives null for a missing or unreadable folder. The continue then moves the
            // outer loop on to the next folder.
            for (f in runCatching { dir.listFiles() }.getOrNull() ?: continue) {
                if (!f.isFile) continue
                if (!isTargetApk(f.name)) continue
                // A delete that returns false or throws is simply not counted.
                if (runCatching { f.delete() }.getOrDefault(false)) {
                    deleted++; GameLog.update("安装包 | 已经是最新版 $myTag，删掉旧包 ${f.name}")
                }
            }
        }
        // 2) Android 10+ MediaStore 下载目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                val cr = ctx.contentResolver
                // Column 0 is _ID and column 1 is DISPLAY_NAME, matching the projection. The LIKE
                // pattern matches any relative path containing the folder name, such as
                // Download/1a听见畅玩/.
                val c = cr.query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME),
                    "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?",
                    arrayOf("%1a听见畅玩%"),
                    null,
                ) ?: return@runCatching deleted
                // Ids are collected first and deleted only after the cursor is closed by use, so
                // no rows are removed while it is being read.
                val toDel = mutableListOf<Long>()
                c.use {
                    while (it.moveToNext()) {
                        val name = it.getString(1) ?: continue
                        if (!isTargetApk(name)) continue
                        toDel += it.getLong(0)
                    }
                }
                for (id in toDel) {
                    val uri = android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
                    if (runCatching { cr.delete(uri, null, null) }.getOrDefault(0) > 0) deleted++
                }
            }
        }
        // The result is the sum of the file deletions and the MediaStore rows deleted.
        return deleted
    }

    /**
     * 把刚下载好的 apk 留一份在用户能找到的地方。
     * 返回留下的文件，一份都没留住返回 null。
     */
    @JvmStatic
    fun saveApkToDownloads(ctx: Context, src: java.io.File, tag: String): java.io.File? {
        // A missing or zero-length source returns null straight away, without logging.
        if (!src.isFile || src.length() <= 0L) return null
        // 标签进文件名，空白时用 new
        val ver = android.gov.nist.core.mu3bd_2.checkParamAndTrim(tag, "tag", tag).ifBlank { "new" }
        // Slashes in either direction are replaced so the tag cannot add path segments. For
        // example, tag 2.5/beta gives 听见畅玩-2.5_beta.apk.
        val safeTag = ver.replace('/', '_').replace('\\', '_')
        val fileName = "听见畅玩-$safeTag.apk"

        // 0) 根目录下的 1a听见畅玩 目录（Android 11+ 需要全部文件访问权限）。
        val canRoot = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // If the check throws, it is treated as no all-files access.
            runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)
        } else true
        if (canRoot) {
            val landed = runCatching {
                val root = java.io.File(Environment.getExternalStorageDirectory(), "1a听见畅玩")
                if (root.isDirectory || root.mkdirs()) {
                    val out = java.io.File(root, fileName)
                    FileIo.FileUtils.copyFile(src, out, true)
                    out
                } else null
            }.getOrNull()
            // The copy counts only if the result's length equals the source's. A partial copy
            // falls through to the next destination.
            if (landed != null && landed.isFile && landed.length() == src.length()) {
                GameLog.update("安装包 | 留在 ${landed.absolutePath}（${formatBytes(landed.length())}）")
                return landed
            }
            GameLog.update("安装包 | 根目录写不进去，改放「下载」下面")
        }

        // 1) Android 10+ 走 MediaStore 插一条进系统 Download 目录。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cr = ctx.contentResolver
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val relPath = "${Environment.DIRECTORY_DOWNLOADS}/1a听见畅玩"
            // 同名旧包先删，删不掉也继续
            runCatching {
                // This clears an earlier entry with the same name in the folder before the insert.
                // Any failure is ignored.
                cr.delete(
                    collection,
                    "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND " +
                        "${MediaStore.MediaColumns.DISPLAY_NAME}=?",
                    arrayOf("%1a听见畅玩%", fileName)
                )
            }
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive")
                put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
                // The entry stays pending while bytes are written and is released at the
                // IS_PENDING 0 update once the copy succeeds.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = runCatching { cr.insert(collection, cv) }.getOrNull()
            if (uri != null) {
                val delivered = runCatching {
                    // A null stream maps to -1, which makes delivered false. copyTo returns the
                    // bytes copied, using a 64 KiB buffer.
                    val out = cr.openOutputStream(uri)?.use { o ->
                        java.io.FileInputStream(src).use { i -> i.copyTo(o, 64 * 1024) }
                    } ?: -1L
                    out >= 0L
                }.getOrDefault(false)
                if (delivered) {
                    val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                    runCatching { cr.update(uri, done, null, null) }
                    GameLog.update("安装包 | 留在 下载/1a听见畅玩/$fileName（${formatBytes(src.length())}）")
                    // MediaStore 条目没有真实路径，按下载目录拼一个路径返回。
                    return java.io.File(
                        java.io.File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "1a听见畅玩"
                        ),
                        fileName,
                    )
                }
                // 写入失败，删掉空条目
                runCatching { cr.delete(uri, null, null) }
            }
        } else {
            // 2) Android 9 及以下：直接拷成真实文件进公共 Download 目录。
            val landed = runCatching {
                @Suppress("DEPRECATION")
                val dlDir = java.io.File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "1a听见畅玩"
                )
                // This branch runs only below Android 10, where canRoot was already true, so it is
                // the fallback after a failed root copy.
                if (dlDir.isDirectory || dlDir.mkdirs()) {
                    val out = java.io.File(dlDir, fileName)
                    FileIo.FileUtils.copyFile(src, out, true)
                    out
                } else null
            }.getOrNull()
            if (landed != null && landed.isFile && landed.length() == src.length()) {
                GameLog.update("安装包 | 留在 ${landed.absolutePath}")
                return landed
            }
        }
        // Null tells the caller that no copy was kept anywhere.
        GameLog.error("安装包 | 没地方留（根目录和下载都写不进去），安装照旧")
        return null
    }

    /** An app copy this helper keeps ("听见畅玩-<tag>.apk") of a version other than this one (2.405). */
    private fun isTargetApk(name: String): Boolean =
        name.startsWith("听见畅玩-") && name.endsWith(".apk") && name != "听见畅玩-2.405.apk"

    private fun formatBytes(bytes: Long): String = UpdateSignatureVerifier.formatBytes(bytes)
}
