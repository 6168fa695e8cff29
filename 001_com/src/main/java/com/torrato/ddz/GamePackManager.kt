/*
 * Downloads, checks and installs versioned game content packs under filesDir/gamepacks, and finds
 * files inside the installed packs. init must run first, because it sets the context and root and
 * loads index.json into the installedVersions and installedTimes maps. updatePack then asks the
 * server for pack info, compares it with the local version, downloads and checks the zip, and
 * extracts it through unzipTo into a staging directory. It renames that directory into place,
 * rewrites index.json and removes other version directories. The installed maps are replaced whole
 * rather than mutated, so a reader such as findPackFile takes one consistent snapshot.
 */
package com.torrato.ddz

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.gov.nist.core.mu3bd_2

import ec.FileUtils
import text.TextFormatter

import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

import org.json.JSONObject

object GamePackManager {
    @Volatile var appContext: Context? = null
    @Volatile var packRoot: File? = null
    /**
     * Top-level directory names, compared lowercased, that unzipTo strips when every file in the
     * archive sits under one of them.
     */
    val reservedDirs = setOf("assets")
    @Volatile var installedVersions: Map<String, Int> = emptyMap()
    @Volatile var installedTimes: Map<String, Long> = emptyMap()
    @JvmField val activeKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val locks: ConcurrentHashMap<String, Any> = ConcurrentHashMap()
    /**
     * Used to run the update callback on the main looper, whichever thread called updatePack.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /** Sets the app context and pack root (filesDir/gamepacks) and reads the local index. */
    fun init(ctx: Context) {
        // Keeps the application context rather than the caller's context, because this singleton
        // outlives any screen.
        appContext = ctx.applicationContext
        val root = File(ctx.filesDir, "gamepacks")
        root.mkdirs()
        packRoot = root
        // If index.json is missing or unreadable, the maps keep whatever they held before.
        readIndex(root)
    }

    // Reads packRoot/index.json {id: {ver, at}}; entries whose version directory is gone are dropped.
    private fun readIndex(root: File) {
        val idxFile = File(root, "index.json")
        if (!idxFile.isFile) return
        try {
            val index = JSONObject(idxFile.readText(Charsets.UTF_8))
            val vers = HashMap<String, Int>()
            val times = HashMap<String, Long>()
            for (id in index.keys()) {
                val entry = index.optJSONObject(id) ?: continue
                val ver = entry.optInt("ver", 0)
                // An entry survives only with a positive version and an existing root/id/ver
                // directory, so an index that points at a deleted folder does not report the pack
                // as installed.
                if (ver <= 0 || !File(File(root, id), ver.toString()).isDirectory) continue
                vers[id] = ver
                times[id] = entry.optLong("at", 0L)
            }
            installedVersions = vers
            installedTimes = times
        } catch (e: Throwable) {
            logPack("本地清单读不出来：" + (e.message ?: e.javaClass.simpleName))
        }
    }

    fun getInstalledVersion(id: String): Int {
        // The lookup key is trimmed and lowercased, so " DDZ " finds the entry stored as "ddz"; an
        // unknown id gives 0, meaning not installed.
        return installedVersions[id.trim().lowercase(Locale.ROOT)] ?: 0
    }

    /**
     * Tries the relative name inside each installed pack's current version directory and returns
     * the first existing file in map iteration order; it returns null before init or when nothing
     * is installed.
     */
    fun findPackFile(name: String): File? {
        if (name.isEmpty()) return null
        val root = packRoot ?: return null
        val snap = installedVersions
        if (snap.isEmpty()) return null
        for ((id, ver) in snap) {
            if (ver <= 0) continue
            val f = File(File(File(root, id), ver.toString()), name)
            if (f.isFile) return f
        }
        return null
    }

    private fun fetchRemoteInfo(game: String): RemoteInfo? {
        val key = mu3bd_2.checkParamAndTrim(game, "game", game)
            .lowercase(Locale.ROOT)
        // A game name that is empty after trimming skips the request.
        if (key.isEmpty()) return null
        return ApiClient.request(
            "GET",
            TextFormatter.concatPair(
                "/api/game/pack",
                TextFormatter.concatPair("?game=", URLEncoder.encode(key, "UTF-8"))
            ),
            null,
            0
        ).let { j ->
            RemoteInfo(
                j.getBoolean("enabled", true),
                j.getString("id", "").trim().lowercase(Locale.ROOT),
                j.getString("name", ""),
                j.getInt(0, "ver"),
                j.getLong("size", 0L),
                j.getString("sha256", ""),
                j.getString("notes", ""),
                j.getString("url", "")
            )
        }
    }

    // Download + safely extract + atomically install a new pack version
    fun updatePack(game: String, after: PackUpdateCallback) {
        val remote = fetchRemoteInfo(game)
        if (remote == null) {
            logPack("问 " + game + "：没问到（网络或服务器的问题）")
            return
        }
        // A pack counts as offered only when it is enabled, has a positive version and has a
        // non-blank id and url.
        if (!(remote.enabled && remote.version > 0 && !remote.id.isBlank() && !remote.url.isBlank())) {
            logPack("问 " + game + "：服务器上还没有内容包（enabled=" + remote.enabled + "）")
            return
        }
        val local = getInstalledVersion(remote.id)
        // For example, local v3 and remote v3 stop here; a pack that is not installed reads as v0,
        // so any positive remote version proceeds.
        if (remote.version <= local) {
            logPack(remote.name + " 内容包已是最新（v" + remote.version + "）")
            return
        }
        logPack(
            remote.name + " 内容包有新版本：服务器 v" + remote.version + "，本机 v" + local
                + "，开始下载"
        )
        val ctx = appContext ?: return
        val tmp = File(ctx.cacheDir, mu3bd_2.pϳχ("gamepack-", remote.id, "-", remote.version, ".zip"))
        // 清掉缓存目录里的旧下载包
        runCatching {
            // Removes leftover gamepack-*.zip downloads other than this one, then tmp itself is
            // deleted so the download starts from an empty file.
            ctx.cacheDir.listFiles { f ->
                f.name.startsWith("gamepack-") && f.name.endsWith(".zip") && f != tmp
            }?.forEach { it.delete() }
        }
        tmp.delete()
        val got = ApiClient.downloadFromPath(remote.url, tmp, TextConcat.join(remote.name, " 内容包"), null)
        if (got == null) {
            logPack(remote.name + " 内容包没下下来")
            return
        }
        // 校验大小和 sha256
        if (remote.size > 0 && got.length() != remote.size) {
            logPack(remote.name + " 内容包大小不对（期望 " + remote.size + "，实得 " + got.length() + "），丢掉")
            got.delete()
            return
        }
        if (!remote.sha256.isBlank()) {
            val actual = UpdateSignatureVerifier.computeSha256(got)
            if (!actual.equals(remote.sha256, ignoreCase = true)) {
                logPack(remote.name + " 内容包校验没过，丢掉")
                got.delete()
                return
            }
        }
        // 解到 {id}/{version}.part，再改名成 {version}
        val root = packRoot
        // Stays 0 on every early exit from the install block, so any failure there ends at the
        // "empty" log below and the callback does not run.
        var installed = 0
        run install@{
            if (root == null) return@install
            val idDir = File(root, remote.id)
            val target = File(idDir, remote.version.toString())
            val part = File(idDir, TextFormatter.concatNumber(remote.version, ".part"))
            // Clears a staging directory left by an earlier attempt, for example "7.part", so that
            // extraction starts empty.
            FileUtils.deleteTree(part)
            if (!part.isDirectory) {
                if (!part.mkdirs()) {
                    return@install
                }
            }
            // Extraction goes into the staging directory, so a failed or empty extraction never
            // touches the live version directory.
            val extracted = try {
                unzipTo(got, part)
            } catch (e: Throwable) {
                logPack("解开内容包出错：" + (e.message ?: e.javaClass.simpleName))
                FileUtils.deleteTree(part)
                return@install
            }
            if (extracted <= 0) {
                FileUtils.deleteTree(part)
                return@install
            }
            // 打印解开后的顶层名称
            part.list()?.let { names ->
                logPack("包里的顶层：" + names.sorted().joinToString("、"))
            }
            // 目的地已存在就先删，再改名入位
            FileUtils.deleteTree(target)
            // If the rename fails, the tree is copied and staging is removed; the result of
            // copyTree decides whether the install continues.
            if (!part.renameTo(target)) {
                // 改名失败就逐级拷过去
                val ok = runCatching {
                    val copied = FileUtils.copyTree(part, target)
                    FileUtils.deleteTree(part)
                    copied
                }.getOrDefault(false)
                if (!ok) {
                    FileUtils.deleteTree(part)
                    return@install
                }
            }
            // 新版本落地了--更新本地清单，再清掉所有更早的版本目录（只留这一份）
            val old = getInstalledVersion(remote.id)
            // New maps are built and assigned rather than edited in place, so concurrent readers
            // see either the old map or the new one.
            installedVersions = installedVersions + (remote.id to remote.version)
            installedTimes = installedTimes + (remote.id to System.currentTimeMillis())
            val idxRoot = packRoot
            if (idxRoot != null) {
                val idxFile = File(idxRoot, "index.json")
                val tmpIdx = File(idxRoot, "index.json.tmp")
                try {
                    val index = JSONObject()
                    for ((id, ver) in installedVersions.entries) {
                        val entry = JSONObject()
                        entry.put("ver", ver)
                        entry.put("at", installedTimes[id] ?: 0L)
                        index.put(id, entry)
                    }
                    val text = index.toString()
                    FileUtils.writeString(tmpIdx, text)
                    // If the temp file cannot be renamed over index.json, the same text is written
                    // straight to index.json and the temp file is removed.
                    if (!tmpIdx.renameTo(idxFile)) {
                        FileUtils.writeString(idxFile, text)
                        tmpIdx.delete()
                    }
                } catch (e: Throwable) {
                    logPack("本地清单写不进去：" + (e.message ?: e.javaClass.simpleName))
                }
            }
            // 一气清完：idDir 下只剩 target 这一份
            val latest = remote.version
            // Deletes every subdirectory whose name is not exactly the new version number; with
            // latest 7, directories "5", "9" and "8.part" are all removed and "7" stays.
            idDir.listFiles { d -> d.isDirectory }
                ?.forEach { if (it.name.toIntOrNull() != latest) FileUtils.deleteTree(it) }
            if (old > 0) logPack(remote.name + "：旧版本 v" + old + " 的目录已清掉")
            installed = extracted
        }
        got.delete()
        if (installed <= 0) {
            logPack(remote.name + " 内容包解开是空的，这次不换")
            return
        }
        logPack(remote.name + " 内容包已更新到 v" + remote.version + "（" + installed + " 个文件）")
        // The callback runs only after a successful install, and it is posted to the main thread.
        mainHandler.post(Runnable { after.invoke() })
    }

    /**
     * For example, "__MACOSX/a.png", "img/.DS_Store", ".DS_Store" and "" are junk, while
     * "img/a.png" is not.
     */
    fun isJunkEntry(name: String): Boolean {
        val base = name.substringAfterLast('/')
        return name.startsWith("__MACOSX/")
            || name.endsWith("/.DS_Store")
            || base == ".DS_Store"
            || name.isEmpty()
    }

    // Flatten zip to dest; returns count of files written (0 = nothing usable)
    fun unzipTo(zip: File, dest: File): Int {
        // Makes two passes over the entries: the first collects file names to choose a prefix, and
        // the second writes files. The ZipFile is closed in finally, and any error on close is
        // ignored.
        val zf = ZipFile(zip)
        try {
            val names = ArrayList<String>()
            val all = zf.entries()
            while (all.hasMoreElements()) {
                val name = all.nextElement().name
                // Directory entries are left out so that the prefix choice looks only at files.
                if (!isJunkEntry(name) && !name.endsWith("/")) names.add(name)
            }
            // 有 android/ 就只取这一层；全包都套在 assets/ 之类目录下时剥掉这层
            var prefix = ""
            // For example, "android/a.png" and "ios/b.png" give prefix "android", so only a.png is
            // written; "assets/x.ogg" and "assets/y/z.ogg" give prefix "assets" and write x.ogg
            // and y/z.ogg; "assets/x" beside "readme.txt" gives no prefix.
            if (names.any { it.startsWith("android/") }) {
                prefix = "android"
            } else {
                // For a root-level file such as "a.txt", the whole name is taken as the first
                // segment, and it is not in reservedDirs.
                val first = names.firstOrNull()?.substringBefore('/') ?: ""
                prefix = if (first.lowercase(Locale.ROOT) in reservedDirs && names.all { it.startsWith("$first/") }) first else ""
            }
            val destCanon = dest.canonicalPath
            var count = 0
            val enums = zf.entries()
            while (enums.hasMoreElements()) {
                val e = enums.nextElement()
                val raw = e.name
                if (isJunkEntry(raw)) continue
                if (e.isDirectory) continue
                if (prefix.isNotEmpty() && !raw.startsWith("$prefix/")) continue
                val rel = (if (prefix.isEmpty()) raw else raw.substring(prefix.length + 1)).trimStart('/')
                // An entry whose relative name contains ".." anywhere is skipped.
                if (rel.isEmpty() || rel.indexOf("..") >= 0) continue
                val out = File(dest, rel)
                // An entry is written only if its canonical path lies below dest plus a separator;
                // otherwise it is skipped.
                if (!out.canonicalPath.startsWith(destCanon + File.separator)) continue
                val parent = out.parentFile
                // An entry whose parent directory cannot be created is skipped rather than failing
                // the whole extraction.
                if (parent != null && !parent.isDirectory && !parent.mkdirs()) continue
                zf.getInputStream(e).use { inputStream ->
                    val output = FileOutputStream(out)
                    output.use { output ->
                        inputStream.copyTo(output, 65536)
                    }
                }
                // Counts only files actually written, so a zip with nothing usable returns 0 and
                // updatePack abandons the install.
                count++
            }
            return count
        } finally {
            runCatching { zf.close() }
        }
    }

    fun logPack(msg: String) {
        // Every pack message goes to GameLog.update with a common prefix.
        GameLog.update("内容包 | " + msg)
    }

    /**
     * Errors go through the same log path as ordinary pack messages.
     */
    fun logError(msg: String) = logPack(msg)
}

/** A game pack on offer from the server (GET /api/game/pack). */
data class RemoteInfo(
    val enabled: Boolean,
    val id: String,
    val name: String,
    val version: Int,
    val size: Long,
    val sha256: String,
    val notes: String,
    val url: String,
)

/** Runs on the main thread after a new pack version is installed. */
typealias PackUpdateCallback = () -> Unit
