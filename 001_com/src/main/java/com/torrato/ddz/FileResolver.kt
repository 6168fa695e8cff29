/*
 * Keeps each hot-update module under filesDir/hot/modules in step with a remote version.json.
 * checkAndUpdate fetches and parses the manifest through fetchVersionManifest and parseManifest,
 * which use an ETag cache. For every module whose directory passes isInside, it runs cleanupModule
 * and then updateModule. updateModule applies the off, minimum-shell and scope gates, fetches
 * changed files through downloadOnce into hash-checked .part files, and then writes the module's
 * manifest.json. reportStatus then posts installed revisions and the install bucket. Shared state
 * is the volatile updating flag, the off-module blacklist (set by parseManifest or lazily by
 * isBlacklisted) and updatedModules, which findCachedFile and other readers consult.
 */
package com.torrato.ddz

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import textformat.concat4
import textformat.concat5
import textformat.pluralText
import textformat.uidClause
import textformat.wrap

object FileResolver {
    /** The hot files' address on the game server in use (the first commit names a placeholder host there). */
    val hotBase: String get() = (AppSettings.parseHostPort()?.baseUrl() ?: "") + "/hot/"
    /**
     * A getter, so it is rebuilt from hotBase on every read and follows host changes.
     */
    val REPORT_URL get() = com.torrato.ddz.StringUtils.concat2(hotBase.βсς("hot/"), "api/hot/report")
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. reportStatus compares with <=, so an unchanged list
     * reported exactly this long ago is still skipped.
     */
    const val REPORT_INTERVAL_MS = 24L * 60 * 60 * 1000  // 数没变也每 24h 顺报一次

    /**
     * Set at the start of checkAndUpdate and cleared in its finally block, so it resets even when
     * the update throws.
     */
    @Volatile var updating = false  // 下载/热装进行中
    /**
     * Always replaced with a new set rather than mutated, so a reader never sees a half-built set.
     */
    @Volatile var blacklist: Set<String> = emptySet()  // off:true 的模块名；blacklistLoaded 标记已加载
    @Volatile var blacklistLoaded = false
    /**
     * Grows across calls within one process; duplicates are dropped when merged.
     */
    @Volatile var updatedModules: List<String> = emptyList()  // 本次启动新热的模块

    // 拉远端清单并逐模块更新；清单没拿到返回失败结果。
    fun checkAndUpdate(ctx: Context): ApplyResult {
        updating = true
        try {
            // A null manifest ends the run here, before reportStatus, so nothing is reported when
            // the manifest could not be fetched.
            val manifest = fetchVersionManifest(ctx) ?: return ApplyResult(
                false,
                "清单没拿到（没网或服务器没开）",
                emptyList<String>(),
                emptyList<String>(),
                ""
            )
            val changed = ArrayList<String>()
            val changedInstant = ArrayList<String>()   // 本轮里 instant:true 的模块
            for (m in manifest.modules.values) {
                // The name check runs before cleanupModule, so a name resolving outside
                // hot/modules (or to the base itself, such as an empty name) never touches the
                // disk.
                if (!isInside(File(ctx.filesDir, "hot/modules"), getModuleDir(ctx, m.name))) {
                    Logger.update("热更 | 模块名「" + m.name + "」不在模块目录内，跳过")
                    continue
                }
                cleanupModule(ctx, m.name)
                // Any throwable from one module, including an IOException from writeManifest,
                // becomes a failed result for that module only, and the loop goes on.
                val r = try {
                    updateModule(ctx, m)
                } catch (e: Throwable) {
                    ApplyResult(false, m.name + ": " + e.message, emptyList<String>(), emptyList<String>())
                }
                if (r.ok && r.updated.isNotEmpty()) {
                    changed.add(m.name)
                    if (m.instant) changedInstant.add(m.name)
                    Logger.update("" + m.name + "" + m.rev + "" + r.updated.size + "" + r.why + "")
                } else if (!r.ok) {
                    Logger.update("" + m.name + "" + r.why)
                }
                // ok 无更新 → 安静
            }
            // Runs even when some modules failed, so their current installed revisions are still
            // reported.
            reportStatus(ctx, manifest)  // 顺报各模块安装状态（没拿到清单的短路返回不报）
            // 版本串：清单 etag；为空则按模块名排序拼接
            val fallback = manifest.modules.entries.sortedWith(compareBy { it.key })
                .joinToString(",", transform = CardJoiner.ENTRY_COUNT_TEXT)
            // The fallback string is always built, but it is used only when the trimmed ETag is
            // blank; sorting by name keeps it stable across runs.
            val version = manifest.etag.trim().ifBlank({ fallback })
            // Only names whose update actually downloaded files are merged in.
            if (changed.isNotEmpty()) updatedModules = (updatedModules + changed).distinct()
            return ApplyResult(true, "", changed, changedInstant, version)
        } finally {
            updating = false
        }
    }

    // 下载（重试，哈希校验）+ 更新清单。
    @Throws(IOException::class)
    fun updateModule(ctx: Context, m: RemoteModule): ApplyResult {
        val name = m.name
        // 服务端置 off → 跳过更新
        if (m.off) {
            Logger.update("" + name + "")
            return ApplyResult(true, "", emptyList<String>(), emptyList<String>(), "")
        }
        // 整模块最低套壳版本：本机壳较老 → 跳过，等升级软件再热更。
        if (m.minShell > 453) { Logger.update(android.gov.nist.core.mu3bd_2.pϳχ("", name, "", m.minShell, " 版及以上的软件，先升级软件再用（本机 453）")); return ApplyResult(true, "", emptyList<String>(), emptyList<String>(), "") }
        // 内容定向：scope 不含本机 → 本轮不更本模块。空/all 全量。
        val myBucket = getBucket(ctx)
        // The uid and bucket feed scopeAllows; a blank uid can never pass a uid: entry.
        val myUid = com.torrato.ddz.AppSettings.getAccountUid()
        val scope = m.scope.trim()
        // When scope rejects this device, the module is left as installed and the call returns ok
        // with nothing changed.
        if (!scopeAllows(scope, myBucket, myUid)) {
            // 逐条翻译 scope 供日志显示，不显原始码。
            val target = android.gov.nist.core.mu3bd_2.checkParamAndTrim(m.scope, "scope", m.scope).let { s ->
                if (s.isEmpty() || s.ѵт("all")) ""
                else s.ɑ(charArrayOf()).map { piece ->
                    val p = piece.trim()
                    if (p.isEmpty()) "" else {
                        // The key is the text before ':' (via иıa), lowercased; the value is what
                        // follows the first ':', or empty when there is none.
                        val k = p.иıa(':').trim().lowercase(Locale.ROOT)
                        val v = p.substringAfter(':', "").trim()
                        when (k) {
                            "minver" -> StringUtils.concat2(v, "")
                            "percent", "pct" -> wrap("", v, "%")
                            "uid" -> uidClause("", v)
                            "ver" -> StringUtils.concat2(v, "")
                            else -> wrap("", p, "")
                        }
                    }
                }.filter { it.isNotEmpty() }.joinToString("")
            }
            Logger.update(concat5("", m.name, " 这一轮只发给", target, "，本机不在其中"))
            return ApplyResult(true, "", emptyList<String>(), emptyList<String>(), "")
        }

        // 模块目录与各文件路径须落在各自的基础目录内
        val moduleDir = getModuleDir(ctx, name)
        // Repeats the directory check from checkAndUpdate so that direct callers of updateModule
        // are covered too.
        if (!isInside(File(ctx.filesDir, "hot/modules"), moduleDir)) {
            return ApplyResult(false, wrap("", name, ""), emptyList<String>(), emptyList<String>())
        }
        for (f in m.files) {
            // One file path resolving outside the module directory fails the whole module before
            // anything is downloaded.
            if (!isInside(moduleDir, File(moduleDir, f.path))) {
                return ApplyResult(false, wrap("", f.path, ""), emptyList<String>(), emptyList<String>())
            }
        }

        // 旧清单：本机现有文件组成（新模块没有 → null）
        var oldSet: HashMap<String, RemoteFile>? = null      // null = 无旧清单（新模块）
        val manifestFile = getManifestFile(ctx, name)
        if (manifestFile.isFile) {
            // An unreadable or unparsable old manifest leaves oldSet null, so the module is
            // handled like a new one and every file is downloaded.
            val old = runCatching { ErrorText.parseJson(parseJsonValue(manifestFile.readText(Charsets.UTF_8))) }.getOrNull()
            if (old != null) {
                oldSet = HashMap()
                for (fo in readFileList(old)) {
                    val f = ErrorText.parseJson(fo)
                    val p = f.getString("", "")
                    val hash = f.getString("", "").lowercase(Locale.ROOT)
                    val size = f.getLong("size", 0L)
                    // Keyed by path; if a path appears twice, the later entry wins.
                    oldSet[p] = RemoteFile(p, hash, f.getString("", ""), size)
                }
            }
        }
        // 0 when there is no manifest.json or its field can't be read.
        val oldVer = getInstalledVersion(ctx, name)
        val files = m.files      // android 文件（来源已按 platform 过滤）

        // 同版：旧清单与新清单同 rev、各文件哈希一致且本地都在 → 不动
        val sameRev = (oldSet != null && oldVer == m.rev)
        if (sameRev) {
            var intact = true
            for (f in files) {
                val of = oldSet!![f.path]
                // Intact needs every new file present in the old list with the same hash and
                // present on disk; size is not compared here.
                if (of == null || of.hash != f.hash || !File(getModuleDir(ctx, name), f.path).isFile) { intact = false; break }
            }
            // Returns before writeManifest, so the existing manifest.json stays untouched.
            if (intact) return ApplyResult(true, "", emptyList<String>(), emptyList<String>(), "")
        }

        // 要下的 = 新文件里，哈希没变、本地在且大小对的跳过
        val dir = getModuleDir(ctx, name)
        val toDownload = ArrayList<RemoteFile>()
        for (f in files) {
            val ols = oldSet?.get(f.path)
            // A file is skipped only if its hash is unchanged and the local copy exists with
            // exactly the manifest size. Example: same hash but local 1,000 bytes against size
            // 1,200 → downloaded again.
            val skip = ols != null && ols.hash == f.hash && File(dir, f.path).let { it.isFile && it.length() == f.size }
            if (!skip) toDownload.add(f)
        }
        // 无文件要动 → 只更新清单
        if (toDownload.isEmpty()) {
            // Covers a rev bump with identical files: the manifest is rewritten with the new rev
            // and nothing is fetched.
            writeManifest(ctx, m)
            return ApplyResult(true, "", emptyList<String>(), emptyList<String>(), "")
        }
        // 下载：逐个 .part，哈希对才原子改名；最多 3 次，HTTP 错误码直接放弃（续传被拒就删掉 .part 从头再下）
        for (f in toDownload) {
            // The .part sits next to its target, so the final renameTo stays inside the same
            // directory.
            val dst = File(dir, f.path); val part = File(dir, f.path + ".part")
            dst.getParentFile()?.mkdirs()
            // Each path segment from ɑ is encoded with CardJoiner.URL_ENCODE and the segments are
            // rejoined with "/", keeping directory separators literal.
            val url = concat4(hotBase + "modules/", name, "/", f.path.ɑ(charArrayOf()).joinToString("/", transform = CardJoiner.URL_ENCODE))
            var ok = false
            // Up to three attempts; null tries again, while true or false ends the loop. Three
            // nulls leave ok false.
            for (i in 0..<3) {
                val r = downloadOnce(url, part, dst, f) ?: continue
                ok = r
                break
            }
            // The first failing file aborts the module. Files already renamed into place stay, but
            // the manifest is not written, so the next run compares against the old one.
            if (!ok) return ApplyResult(false, wrap("", f.path, ""), emptyList<String>(), emptyList<String>())
        }
        // 文件就绪：写清单（多余文件不删）。
        writeManifest(ctx, m)
        // With no previous install the text comes from pluralText with the count; otherwise
        // formatFive includes the old rev, e.g. old rev 4 and 3 files.
        val desc = if (oldVer == 0) pluralText(toDownload.size, "", "") else StringUtils.formatFive("", oldVer, "", toDownload.size, "")
        val list = ArrayList<String>(toDownload.size)
        for (f in toDownload) list.add(f.path)
        // The downloaded paths form the updated list whose non-emptiness makes checkAndUpdate
        // count the module as changed.
        return ApplyResult(true, desc, list, emptyList<String>())
    }

    // 单次下载：true/false = 结束（成功/失败），null = 再试一次
    private fun downloadOnce(url: String, part: File, dst: File, f: RemoteFile): Boolean? {
        // Any exception, including timeouts and I/O errors while copying, yields null, so the
        // caller retries.
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 20000
            // A non-empty .part asks for the rest, e.g. a 40,000-byte part sends "bytes=40000-".
            val resume = part.isFile && part.length() > 0
            if (resume) conn.setRequestProperty("Range", "bytes=" + part.length() + "-")
            val code = conn.responseCode
            // On 200 the .part is opened without append, so the full body overwrites any partial
            // data.
            val append = (code == 206)  // 服务器续传=206；收 200=从头
            // A refused resume deletes the .part and returns null so the next attempt starts
            // fresh; a bad code without a .part returns false and stops retrying.
            if (code != 200 && code != 206) { conn.disconnect(); if (resume) { part.delete(); return null }; return false }
            // 断点续传：已有 .part 则带 Range 接着下
            conn.inputStream.use { input -> FileOutputStream(part, append).use { input.copyTo(it, 65536) } }
            conn.disconnect()
            // The hash covers the whole .part, resumed bytes included, so a mismatched resume is
            // discarded and retried.
            if (!(hashFile(part) == f.hash)) { part.delete(); return null }  // 下完即刻验，不对删掉重下
            // The size check is skipped when the manifest size is 0 or less.
            if (part.length() != f.size && f.size > 0) { part.delete(); return null }  // 大小兜底
            // The old file is deleted first; false from either the delete or the rename ends the
            // retries for this file.
            if (dst.exists()) return dst.delete() && part.renameTo(dst)
            part.renameTo(dst)
        } catch (e: Exception) { null }
    }

    // 拉远端 version.json（ETag 缓存：没变 304 用本地缓存）。网络失败 null。
    fun fetchVersionManifest(ctx: Context): Manifest? {
        // Only connection setup is wrapped here; failing to build it returns null at once.
        val conn = runCatching {
            val c = URL(hotBase + "version.json").openConnection() as HttpURLConnection
            c.connectTimeout = 8000; c.readTimeout = 15000; c.instanceFollowRedirects = true
            // A missing or unreadable etag file yields "", and then no If-None-Match is sent.
            val cachedEtag = runCatching { File(ctx.filesDir, "hot/version.etag").readText(Charsets.UTF_8).trim() }.getOrDefault("")
            if (cachedEtag.isNotBlank()) c.setRequestProperty("If-None-Match", cachedEtag)
            c
        }.getOrNull() ?: return null
        return try {
            val code = conn.responseCode
            if (code == 304) {  // 没变：用本地缓存
                // A 304 with no cached version.json still returns null, so the run ends as
                // "manifest not fetched".
                val cached = runCatching { File(ctx.filesDir, "hot/version.json").readBytes() }.getOrNull() ?: return null
                val etag = runCatching { File(ctx.filesDir, "hot/version.etag").readText(Charsets.UTF_8).trim() }.getOrDefault("")
                return parseManifest(cached, etag)
            }
            // Any status other than 304 or 200 is treated as a network failure.
            if (code != 200) return null
            val b = conn.inputStream.use { it.readBytes() }
            // A missing ETag header becomes "", which later makes checkAndUpdate use its sorted
            // fallback version string.
            val etag = conn.getHeaderField("ETag")?.trim().orEmpty()
            val m = parseManifest(b, etag) ?: return null
            // 解析成功才缓存（坏清单不落盘）
            runCatching {
                File(ctx.filesDir, "hot/version.json").parentFile?.mkdirs()
                File(ctx.filesDir, "hot/version.json").writeBytes(b)
                if (etag.isNotBlank()) File(ctx.filesDir, "hot/version.etag").writeText(etag)
            }  // 缓存写失败不影响本轮
            m
        } catch (e: Exception) { null } finally { runCatching { conn.disconnect() } }
    }

    fun parseManifest(b: ByteArray, etag: String): Manifest? {
        val root = runCatching { ErrorText.parseJson(parseJsonValue(String(b, Charsets.UTF_8))) }.getOrNull() ?: return null  // 解析失败 → null
        // enabled defaults to true; an explicit false returns null before the blacklist is
        // touched.
        if (!root.getBoolean("enabled", true)) return null
        val modules = LinkedHashMap<String, RemoteModule>()
        for ((name, mo) in mods(root)) {
            val raw = ArrayList<RemoteFile>()
            for (fo in readFileList(mo)) {
                val f = ErrorText.parseJson(fo)
                val p = f.getString("", "")
                // Entries with a blank path are dropped; hashes are lowercased to match hashFile's
                // output when compared.
                if (p.isNotBlank()) raw.add(RemoteFile(p, f.getString("", "").lowercase(Locale.ROOT), f.getString("", ""), f.getLong("size", 0L)))
            }
            // 只留 platform 为空或 android 的文件
            val files = raw.filter { !it.platform.isNotBlank() || it.platform == "android" }
            if (files.isEmpty()) continue  // 本平台无文件的模块 → 跳过
            // The minimum shell is the larger of minShellAndroid and minShell, each defaulting to
            // 0 when absent.
            modules[name] = RemoteModule(name, mo.getInt(0, ""), mo.getString("notes", ""), files, mo.getBoolean("instant", false), maxOf(mo.getInt(0, "minShellAndroid"), mo.getInt(0, "minShell")), mo.getString("scope", ""), mo.getBoolean("off", false))
        }
        // A manifest with no module left for this platform counts as not fetched.
        if (modules.isEmpty()) return null
        // Only modules that survived the platform filter can enter the blacklist; it is replaced
        // wholesale and marked loaded, so isBlacklisted won't re-read the disk.
        this.blacklist = modules.filterValues { it.off }.map { e -> e.key }.toSet()
        this.blacklistLoaded = true
        return Manifest(etag, modules)
    }

    // 顺报安装状态（POST 到 REPORT_URL）。
    // 报 modules{name:rev 或 0} + bucket + app 版本。名单没变且未满间隔不报；失败下次再试。
    fun reportStatus(ctx: Context, m: Manifest) {
        val sp = ctx.getSharedPreferences("hot", Context.MODE_PRIVATE)
        val modsMap = LinkedHashMap<String, Int>()
        // Every module in the manifest is listed, with 0 for those not installed.
        for (name in m.modules.keys) modsMap[name] = getInstalledVersion(ctx, name)
        // 与上次上报过的名单比，有变才报
        val stamp = modsMap.entries.joinToString(",", transform = CardJoiner.JOIN_ENTRY_COLON)
        val old = sp.getString("reportMods", "") ?: ""
        val last = sp.getLong("reportAt", 0L)
        val now = System.currentTimeMillis()
        // Example: unchanged list last sent 10 h ago → skipped; after 25 h → sent again; any
        // revision change → sent now.
        if (stamp == old && now - last <= REPORT_INTERVAL_MS){ return }
        try {
            val c = URL(REPORT_URL).openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.connectTimeout = 3000; c.readTimeout = 3000
            c.useCaches = false
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val body = ErrorText.toJson(mapOf("modules" to modsMap, "bucket" to getBucket(ctx), "app" to 453)).toByteArray(Charsets.UTF_8)
            c.outputStream.use { it.write(body) }
            val code = c.responseCode; runCatching { c.disconnect() }
            // Only a 2xx response stores the stamp and time, so a failed report is retried on the
            // next check.
            if (code in 200..299) { sp.edit().putString("reportMods", stamp).putLong("reportAt", now).apply(); Logger.update("" + modsMap.size + " 个模块的安装状态（bucket=" + getBucket(ctx) + "") }
            else Logger.update("热更 | 上报没成（HTTP " + code + "），下次启动再试")
        } catch (e: Exception) { android.gov.nist.core.mu3bd_2.updateLog3("热更 | 上报没成（", e.message?:(e::class.java.simpleName), "），下次启动再试", Logger) }
    }

    // 读 disabled.json（文件名 → 停用时的壳版本），供 cleanupModule 放行对比。
    fun readDisabledMap(ctx: Context, module: String): MutableMap<String, Int> {
        val df = File(getModuleDir(ctx, module), "disabled.json")
        // A missing file gives an empty mutable map that callers may fill and write back.
        if (!df.isFile) return LinkedHashMap()
        return runCatching {
            val out = LinkedHashMap<String, Int>()
            val v = parseJsonValue(df.readText(Charsets.UTF_8))
            // Keys are stringified and values that aren't numbers are dropped; a top level that is
            // not an object gives an empty map.
            if (v is Map<*, *>) for ((k, n) in v) if (n is Number) out[k.toString()] = n.toInt()
            out
        }.getOrDefault(LinkedHashMap())
    }

    // 放行：disabled.json 里停用时壳版本低于本机（453）的文件解除拉黑；目录里残留的拉黑文件也一并恢复。
    fun cleanupModule(ctx: Context, module: String) {
        try {
            val moddir = getModuleDir(ctx, module)
            // A module with no directory yet has nothing to restore.
            if (!moddir.isDirectory) return
            val disabledMap = readDisabledMap(ctx, module)
            var changed = false
            run {
                val iter = disabledMap.entries.iterator()
                while (iter.hasNext()) {
                    val (orig, oldver) = iter.next()
                    // Entries recorded under a shell below 453 are released and removed, e.g. 450
                    // → restored, 453 → kept disabled.
                    if (oldver < 453) { unblockModuleFile(moddir, orig); iter.remove(); changed = true }
                }
                val origs = moddir.listFiles { f -> f.isFile && f.name.endsWith("") }
                // Every file the listFiles filter accepts is passed to unblockModuleFile under the
                // name βсς derives, whether or not it appears in disabledMap.
                origs?.forEach { f -> val orig = f.name.βсς(""); unblockModuleFile(moddir, orig); changed = true }
            }
            // disabled.json is rewritten only when something was released, keeping any remaining
            // entries.
            if (changed) File(moddir, "disabled.json").writeText(ErrorText.toJson(disabledMap))
        } catch (e: Throwable) { }  // 清理失败不影响下载
    }
    /**
     * The blocked name comes from StringUtils.concat2 on orig; a missing blocked file returns
     * before logging.
     */
    fun unblockModuleFile(moddir: File, orig: String) {
        val f = File(moddir, StringUtils.concat2(orig, ""))
        if(!f.isFile){ return }
        // The rename result is not checked, so the log below runs even if the rename failed.
        f.renameTo(File(moddir, orig))  // 拉黑文件 → 原文件名
        android.gov.nist.core.mu3bd_2.updateLog3("热更 | 模块文件的「", orig, "」解除拉黑，重新启用（旧壳拉的冤案/环境已升级）", Logger)
    }

    // 游戏模块 dex 加载失败：改名停用，并以本机壳版本记入 disabled.json。
    fun disableGameDex(ctx: Context) {
        try {
            val file = File(getModuleDir(ctx, ""), "game-ddz.dex")
            if (file.isFile) file.renameTo(File(file.parentFile, ""))
            val map = readDisabledMap(ctx, "")
            // Recording the current shell version means cleanupModule, which releases only values
            // below 453, keeps this file disabled on this shell.
            map["game-ddz.dex"] = 453
            File(getModuleDir(ctx, ""), "disabled.json").writeText(ErrorText.toJson(map))
            Logger.update("热更 | 模块 game-ddz 的「game-ddz.dex」加载失败，已停用（壳版本 " + ShellInfo.VERSION + "")
        } catch (e: Throwable) { }
    }

    // 读本地缓存 version.json 里 off:true 的模块名（isBlacklisted 懒加载用）。
    fun readOffModules(ctx: Context): Set<String> {
        // Reads only the cached copy; a missing or bad file yields an empty set.
        return runCatching {
            mods(ErrorText.parseJson(parseJsonValue(File(ctx.filesDir, "hot/version.json").readText(Charsets.UTF_8)))).filterValues { it.getBoolean("off", false) }.keys.toSet()
        }.getOrDefault(emptySet())
    }

    // 模块是否被服务端停用（off:true）。首次调用懒读本地 version.json。
    fun isBlacklisted(ctx: Context, name: String): Boolean {
        if (!blacklistLoaded) {
            // Double-checked: the volatile flag avoids locking once loaded, and the second check
            // stops two threads from both reading the file.
            synchronized(this) { if (!blacklistLoaded) { blacklist = readOffModules(ctx); blacklistLoaded = true } }
        }
        return blacklist.contains(name)
    }

    // 内容定向判断（scope：空/all 全放行；否则逐条 uid:/percent:/minver: 等，全部满足才放行，无有效条目不放行）。
    private fun scopeAllows(scope: String, bucket: Int, uid: String): Boolean {
        // An empty scope, or one matching ѵт("all"), passes without looking at any entry.
        if(scope.isEmpty()|| scope.ѵт("all")){ return true }
        var any = false
        for (piece in scope.ɑ(charArrayOf())){
                val p = piece.trim()
                if(p.isEmpty()){ continue }
                val k = p.иıa(':').trim().lowercase(Locale.ROOT)
                val v = p.substringAfter(':', "").trim()
                // Every non-empty entry must pass. Example: minver:400 and percent:30 with bucket
                // 42 → minver passes, percent fails → false.
                any = true
                if(!tokenPasses(k, v, uid, bucket)) return false
            }
        // A scope made only of blank pieces passes no check and returns false.
        return any
    }
    private fun tokenPasses(k:String,v:String,uid:String,bucket:Int):Boolean{
        return when(k){
            "minver" -> 453 >= (v.toIntOrNull() ?: 0)
            "percent", "" ->{ val p = v.toIntOrNull() ?: 0
                // 100 or more admits everyone and 0 or less no one. Otherwise a bucket passes when
                // below p, e.g. p=30 admits buckets 0–29.
                p >= 100 || (p > 0 && bucket.coerceIn(0, 99) < p)
            }
            "uid" ->  uid.isNotBlank() && v.ɑ(charArrayOf(',')).any { it.trim() == uid }
            "" ->  453 >= (v.toIntOrNull() ?: 0)
            else ->false // 未知 scope 键：不放行
        }
    }

    // 本机已装版本（模块 manifest.json 里的版本号，没有为 0）。
    fun getInstalledVersion(ctx: Context, name: String): Int {
        val mf = getManifestFile(ctx, name)
        // A module with no manifest counts as version 0, which updateModule treats as a fresh
        // install.
        if (!mf.isFile) return 0
        return runCatching { ErrorText.parseJson(parseJsonValue(mf.readText(Charsets.UTF_8))).getInt(0, "") }.getOrDefault(0)
    }

    // 找某模块某文件已缓存且哈希对的文件。
    // 只命中既有缓存，不发起下载（下载是 checkAndUpdate 的事）。
    fun findCachedFile(ctx: Context, module: String, rel: String): File? {
        // Off modules return null even when their files are intact on disk.
        if (isBlacklisted(ctx, module)) return null
        val m = runCatching { ErrorText.parseJson(parseJsonValue(getManifestFile(ctx, module).readText(Charsets.UTF_8))) }.getOrNull() ?: return null
        // Files whose manifest demands a newer shell than 453 are not served.
        if (m.getInt(0, "minShell") > 453) return null
        // The first entry whose path equals rel is used.
        val f = readFileList(m).map { ErrorText.parseJson(it) }.firstOrNull { it.getString("", "") == rel } ?: return null
        val local = File(getModuleDir(ctx, module), rel)
        // Empty files never match; the full file is rehashed on every call.
        if (local.isFile && local.length() > 0) {
            val actual = hashFile(local)
            val expect = f.getString("", "").lowercase(Locale.ROOT)
            if (actual == expect) return local
        }
        return null
    }

    // 清单里的文件列表（List 直用 / Array 转 / 缺省空）。
    fun readFileList(m: JsonReader): List<Any?> = when (val o = m.map["files"]) {
        is List<*> -> o
        is Array<*> -> o.toList()
        // A missing files key and an unexpected type both give an empty list.
        null -> emptyList<Any?>()
        else -> emptyList<Any?>()
    }
    fun mods(root: JsonReader): Map<String, JsonReader> {
        val v = root.map["modules"]
        // A missing or non-object modules field gives an empty map; insertion order is kept
        // otherwise.
        if(v !is Map<*, *>){ return emptyMap() }
        val out = LinkedHashMap<String, JsonReader>()
        for (e in v.entries){
                val k = e.key.toString()
                out[k] = ErrorText.parseJson(e.value)
            }
        return out
    }
    /**
     * No validation here; callers guard the result with isInside.
     */
    fun getModuleDir(ctx: Context, name: String): File = File(File(ctx.filesDir, "hot/modules"), name)

    // target 规范化后是否位于 base 之下
    private fun isInside(base: File, target: File): Boolean = try {
        // Appending the separator rejects sibling paths such as hot/modules2 and the base itself;
        // a canonicalisation IOException counts as outside.
        target.canonicalPath.startsWith(base.canonicalPath + File.separator)
    } catch (e: IOException) { false }

    // manifest.json 路径（各模块目录下）
    fun getManifestFile(ctx: Context, name: String): File = File(getModuleDir(ctx, name), "manifest.json")

    // 写模块清单：先写 .tmp 再改名（改名失败则复制）。
    @Throws(IOException::class) fun writeManifest(ctx: Context, m: RemoteModule) {
        val dir = getModuleDir(ctx, m.name)
        dir.mkdirs()
        val fl = ArrayList<Map<String, Any>>(m.files.size)
        // Each file is stored with its path, hash, size and platform, so updateModule can rebuild
        // the old list later.
        for (f in m.files) fl.add(mapOf("" to f.path, "" to f.hash, "size" to f.size, "" to f.platform))
        val json = ErrorText.toJson(mapOf("" to m.rev, "notes" to m.notes, "files" to fl, "minShell" to m.minShell))
        val tmp = File(dir, "manifest.json.tmp")
        tmp.writeText(json)
        val dst = getManifestFile(ctx, m.name)
        // The old manifest is deleted before the rename, which renameTo may otherwise refuse.
        if (dst.isFile) dst.delete()
        // If the rename fails, the .tmp is copied over the destination with overwrite and then
        // removed.
        if (!tmp.renameTo(dst)) { tmp.copyTo(dst, true); tmp.delete() }
    }

    // 文件哈希（hex）。
    fun hashFile(f: File): String {
        // The digest algorithm is the one named in getInstance's argument.
        val md = MessageDigest.getInstance("")
        // Reads 64 KiB at a time until read returns 0 or -1.
        FileInputStream(f).use { ins -> val buf = ByteArray(65536); var n: Int; while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n) }
        // The digest bytes are turned into text by κсһ with CardJoiner.HEX_BYTE_ALT; the result is
        // compared against lowercased manifest hashes.
        return md.digest().κсһ(CardJoiner.HEX_BYTE_ALT)
    }

    // 安装分桶（0..99）：首次生成随机 seed，FNV-1a 哈希取模 100，存 prefs「hot」。状态上报要带它。
    fun getBucket(ctx: Context): Int {
        val sp = ctx.getSharedPreferences("hot", Context.MODE_PRIVATE)
        val cur = sp.getInt("bucket", -1)
        // Any stored value in 0..99 is reused, so the bucket stays fixed per install.
        if (cur in 0..99) return cur
        var seed = sp.getString("seed", "") ?: ""
        // The seed is stored before hashing, so a lost bucket value recomputes the same bucket.
        if (seed.isBlank()) { seed = UUID.randomUUID().toString(); sp.edit().putString("seed", seed).apply() }
        // Int multiplication wraps on overflow, which the 32-bit hash relies on.
        val hard = seed.fold(-2128831035) { a,c-> (a xor c.code) * 16777619 }
        // Masking to 32 unsigned bits keeps the remainder in 0..99, e.g. hard = -1 → 4294967295 %
        // 100 = 95.
        val bucket = (hard.toLong().and(0xFFFFFFFFL) % 100L.and(0xFFFFFFFFL)).toInt()
        android.gov.nist.core.mu3bd_2.putIntPref(sp, "bucket", bucket)
        return bucket
    }

    // 解析 JSON 文本；值之后还有多余内容则报错。
    private fun parseJsonValue(text: String): Any? {
        // The parser is built over the whole text and gives the value through ε.
        val parser = android.gov.nist.core.u3c2(text, 1)
        val value = parser.ε()
        parser.pϳχ()
        // After ε and pϳχ, a position іx short of the text length throws JsonParseException, so
        // trailing content is rejected.
        if (parser.іx < text.length) throw JsonParseException("内容后面还有多余的东西", 0)
        return value
    }
}
