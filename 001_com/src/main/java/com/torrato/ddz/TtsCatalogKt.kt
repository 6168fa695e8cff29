package com.torrato.ddz

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File

/** Packages hidden from the engine list. */
val excludedPackages: Set<String> = setOf()

/** Engines the app can install itself from a bundled or downloadable apk. */
val builtinEngines: List<BuiltinEngine> = listOf(
    BuiltinEngine(
        asset = "tts/apple-tts.apk",
        pkg = "com.android.appletts",
        label = "苹果中文语音库",
        note = "内置 5 个中文音色：丽丽、李慕、天天、婷婷、玉书",
    ),
)

/** Application label of [pkg], or null if it can't be read. */
fun getAppLabel(ctx: Context, pkg: String): String? = runCatching {
    val pm = ctx.packageManager
    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
}.getOrNull()

fun isPackageInstalled(ctx: Context, pkg: String): Boolean =
    runCatching { ctx.packageManager.getPackageInfo(pkg, 0); true }.getOrDefault(false)

/** Display label for the currently selected voice engine. */
fun resolveVoiceLabel(context: Context?): String {
    val sel = AppSettings.ttsEngine
    // A blank setting means the system default engine.
    if (sel.isBlank()) return "系统默认"
    // "@neural" selects the built-in neural engine rather than a package name.
    if (sel == "@neural") {
        val voices = BuiltinTtsEngine.builtinVoices()
        val cur = BuiltinTtsEngine.currentVoiceId()
        return if (cur.isBlank()) "神经语音（还没有音色）"
        else BuiltinTtsEngine.displayLabel(cur)
    }
    builtinLabel(sel)?.let { return it }
    knownEngineLabel(sel)?.let { return it }
    // Falls back to the raw package name when there is no context or no readable label.
    return context?.let { getAppLabel(it, sel) } ?: sel
}

/** Friendly label for a known third-party engine package, or null. */
private fun knownEngineLabel(pkg: String): String? = if (pkg == "org.nobody.multitts") "多引擎语音" else null

/** Opens the system installer for [apk]. Returns null on success, or a hint for the player. Under Android 8+
 * without permission to install apps, opens that permission page instead so the player can allow it and tap again. */
fun installApk(ctx: Context, apk: File): String? {
    // canRequestPackageInstalls only exists from Android 8, and we return before building the
    // install intent.
    if (Build.VERSION.SDK_INT >= 26 && !ctx.packageManager.canRequestPackageInstalls()) {
        openUnknownSourcesSettings(ctx)
        return "还没有允许本软件安装应用。已经帮你打开了开关页面，请找到“听见畅玩”，把“允许安装未知应用”打开，然后回来再点一次安装。"
    }
    // Only the file name is put in the URI, e.g. apple-tts.apk from copyAssetToCache.
    val uri = Uri.parse("content://${ctx.packageName}.apk/${apk.name}")
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(uri, "application/vnd.android.package-archive")
    // Lets the installer read the content URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Needed because ctx may not be an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return runCatching { ctx.startActivity(intent) }.exceptionOrNull()?.let { "没能调起安装器：${it.message ?: "未知原因"}" }
}

/** True when this app may install packages (always on Android below 8). */
fun canInstallPackages(ctx: Context): Boolean =
    runCatching { Build.VERSION.SDK_INT < 26 || ctx.packageManager.canRequestPackageInstalls() }.getOrDefault(false)

/** Label for a built-in engine package, or null. */
fun builtinLabel(pkg: String): String? {
    builtinEngines.firstOrNull { it.pkg == pkg }?.let { return "苹果中文语音库" }
    return null
}

/** Installed TTS engines with their labels, the system default marked. */
fun listVoiceEngines(ctx: Context): List<TtsEngine> {
    val pm = ctx.packageManager
    // This secure setting holds the default engine's package; if it can't be read, no engine is
    // marked default.
    val cur = runCatching { Settings.Secure.getString(ctx.contentResolver, "tts_default_synth") }.getOrNull().orEmpty()
    // Dedupe by package — one installed package can register several TTS_SERVICE components.
    val found = linkedMapOf<String, String>()
    val services = runCatching {
        pm.queryIntentServices(Intent(android.speech.tts.TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
    }.getOrNull().orEmpty()
    for (ri in services) {
        val si = ri.serviceInfo ?: continue
        val pkg = si.packageName ?: continue
        if (found.containsKey(pkg)) continue
        // Label order: service label, then app label, then the package name.
        found[pkg] = runCatching { si.loadLabel(pm).toString() }.getOrNull() ?: getAppLabel(ctx, pkg) ?: pkg
    }
    // Include the system default even if the query didn't find it.
    if (cur.isNotBlank() && cur !in found) getAppLabel(ctx, cur)?.let { found[cur] = it }
    excludedPackages.forEach { found.remove(it) }
    GameLog.flow("语音 | 系统里的语音库 ${found.size} 个：${found.values.joinToString("、").ifBlank { "一个都没有" }}；系统默认=$cur")
    // Default engine first, then by the shown label.
    return found.entries.map { (pkg, label) ->
        // Friendly names for known engines.
        val shown = builtinLabel(pkg) ?: knownEngineLabel(pkg) ?: label
        TtsEngine(pkg, shown, pkg == cur, installed = true, builtinAsset = null, note = "")
    }.sortedWith(
        compareByDescending<TtsEngine> { it.isDefault }
            .thenBy { it.label },
    )
}

/** Built-in engines not installed yet, offered for install from their bundled or downloadable apk. */
fun listBuiltinVoices(ctx: Context): ArrayList<TtsEngine> {
    val bundled = hasBundledApk(ctx)
    // Calls isPackageInstalled once per built-in engine.
    return builtinEngines.filterNot { isPackageInstalled(ctx, it.pkg) }.mapTo(ArrayList()) { e ->
        TtsEngine(e.pkg, e.label, false, installed = false, builtinAsset = e.asset, note = if (bundled) "内置 5 个中文音色：丽丽、李慕、天天、婷婷、玉书" else "内置 5 个中文音色：丽丽、李慕、天天、婷婷、玉书。省流包装里没有带它，点一下会从服务器下载（约 27 兆）")
    }
}

/** True when the app's assets include the apple-tts engine apk. */
fun hasBundledApk(ctx: Context): Boolean = runCatching { ctx.assets.list("tts")?.any { it == "apple-tts.apk" } ?: false }.getOrDefault(false)

/** Copy an asset to the cache dir under its file name and return it, or null. */
fun copyAssetToCache(ctx: Context, asset: String): File? = runCatching {
    // "tts/apple-tts.apk" becomes cacheDir/apple-tts.apk, and any existing file there is
    // overwritten.
    val out = File(ctx.cacheDir, asset.substringAfterLast('/'))
    // Copies in 128 KiB chunks.
    ctx.assets.open(asset).use { input -> out.outputStream().use { input.copyTo(it, bufferSize = 128 * 1024) } }
    out
}.getOrNull()

/** Opens the "install unknown apps" settings page for this app, or the general one if that fails. */
fun openUnknownSourcesSettings(ctx: Context) {
    // The per-app page exists only from Android 8; below that nothing is opened.
    if (Build.VERSION.SDK_INT < 26) return
    // If the per-app page can't start, falls back to the general page; a second failure is
    // ignored.
    runCatching {
        ctx.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure { runCatching { ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
}

/** An engine apk the app can install itself: bundled at [asset] in the assets, or downloaded. */
data class BuiltinEngine(val asset: String, val pkg: String, val label: String, val note: String)

/** Ids of the neural voices installed under files/tts-voices that are complete (model and token table). */
fun BuiltinTtsEngine.builtinVoices(ctx: Context? = Haptics.appContext): List<String> {
    val root = ctx?.let { getVoiceRoot(it) } ?: return emptyList()
    return root.listFiles()?.filter { isVoiceReady(it) }?.map { it.name }?.sorted() ?: emptyList()
}

/** How a neural voice is named to the player: the voice folders carry no label but their id. */
fun BuiltinTtsEngine.displayLabel(id: String): String = "神经语音：$id"
