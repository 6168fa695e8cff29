/*
 * Gathers four checks into an IntegrityReport: a match of the first signing certificate's SHA-256
 * against a fixed value, a debugger or tracer, a known injection library in the memory map, and
 * root traces. checkOnce gates check behind a "done" flag in the "integrity" preferences, while
 * check runs every probe on each call. A read failure counts as no detection, except in
 * signatureOk, where it counts as a mismatch.
 */
package com.torrato.ddz

import java.io.File

object Integrity {
    private const val PREFS = "integrity"

    // 发版签名证书的 SHA-256（小写十六进制）。
    private const val RELEASE_SIGN_SHA256 = "4723ee94443dc899f2290029fd77106620e2b9a0cd3f004fd309ec41ca6f3893"

    // /proc/self/maps 里命中常见注入框架特征时返回命中的那一个，否则返回 null；读不出也返回 null。
    private fun findInjector(): String? = try {
        val mapsLower = File("/proc/self/maps").readText().lowercase()
        listOf("frida", "gum-js-loop", "gadget", "libxposed", "substrate")
            .firstOrNull { it in mapsLower }
    } catch (e: Throwable) { null }

    // 只跑一次：跑完在 prefs 里记下 done，之后再调直接返回 null。
    fun checkOnce(ctx: android.content.Context): IntegrityReport? {
        val prefs = ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
        if (prefs.getBoolean("done", false)) return null
        val r = check(ctx)
        // The flag is set whatever the report says, so later calls return null even after problems
        // were found.
        prefs.edit().putBoolean("done", true).apply()
        return r
    }

    // 调试器已连上 / 正在等调试器，或 /proc/self/status 的 TracerPid 不为 0，都算被调试；读不出时返回 false。
    private fun debuggerAttached(): Boolean = try {
        if (android.os.Debug.isDebuggerConnected() || android.os.Debug.waitingForDebugger()) {
            true
        } else {
            // Example: "TracerPid:\t812" parses to 812, which is non-zero, so the result is true.
            // A missing or unparsable line becomes 0 and gives false.
            File("/proc/self/status").readLines().find { it.startsWith("TracerPid:") }
                ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0 != 0
        }
    } catch (e: Throwable) { false }

    // 依次看 su 文件、Superuser.apk、ro.build.tags 里的 test-keys，返回第一个命中的提示，都没有返回 null。
    private fun findRootHint(): String? {
        val paths = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
        )
        return paths.firstOrNull { File(it).exists() }
            ?: (if (File("/system/app/Superuser.apk").exists()) "Superuser.apk" else null)
            ?: (try { val p = ProcessBuilder("getprop", "ro.build.tags").start(); try { p.inputStream.bufferedReader().use { it.readText() }.trim() } finally { p.destroy() } } catch (e: Throwable) { "" })
                .takeIf { "test-keys" in it }?.let { "test-keys" }
    }

    // 取第一个签名做 SHA-256，和发版签名比对；任一环节出错或没有签名都算不通过。
    private fun signatureOk(context: android.content.Context): Boolean = try {
        val info = context.packageManager.getPackageInfo(
            context.packageName, android.content.pm.PackageManager.GET_SIGNATURES,
        )
        val digest = info.signatures?.firstOrNull()?.toByteArray()?.let {
            java.security.MessageDigest.getInstance("SHA-256").digest(it)
        }
        // Each byte becomes two lowercase hex digits, so the digest gives 64 characters to compare
        // with the constant.
        digest != null && digest.joinToString("") { "%02x".format(it) } == RELEASE_SIGN_SHA256
    } catch (e: Throwable) {
        false
    }

    // 汇总签名、调试器、注入、root 四项检查。
    fun check(ctx: android.content.Context) = IntegrityReport(
        signatureOk = signatureOk(ctx),
        debugger = debuggerAttached(),
        injector = findInjector(),
        rootHint = findRootHint(),
    )
}
