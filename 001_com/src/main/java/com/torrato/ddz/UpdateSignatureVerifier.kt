/*
 * Decides whether a downloaded update may be installed: verifyUpdateSignature returns null to
 * allow it, or a refusal message for the player. The EC public key comes from the built-in
 * constant, but only when that is non-blank and the manifest's version is unset or matches.
 * Otherwise the key comes from the pin file in filesDir. Only when the pin is missing or has the
 * wrong version is a key fetched once from the server, and it is used only after being written to
 * the pin and read back. The package is then streamed through SHA256withECDSA and checked against
 * the manifest's Base64 signature.
 */
package com.torrato.ddz

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * 在线更新的安全校验：
 * - verifyUpdateSignature：拿本机持有的 EC 公钥验安装包上的 SHA256withECDSA 签名。优先用已落盘的
 *   公钥（pin），没有或版本对不上时现取一次 GET /api/admin/hot/pubkey 并落盘。带了签名却拿不到
 *   可用公钥、或清单没带签名，都拒绝更新。
 * - formatBytes / computeSha256：文件大小文案和摘要计算。
 */
object UpdateSignatureVerifier {
    /** 内置公钥（Base64）及其版本；内置公钥为空时不走这一支。 */
    private const val BUILTIN_PUBKEY_B64 = ""
    /**
     * This is matched against the manifest's pubkeyVer; a pubkeyVer of 0 or less accepts any key
     * version.
     */
    private const val BUILTIN_PUBKEY_VER = 0

    @Volatile var cachedPubKeyInfo: UpdateInfo? = null

    @Volatile var lastVerifyError: String = ""

    /** 字节数可读化（字节/K/兆）。 */
    fun formatBytes(bytes: Long): String {
        // Zero and negative sizes both read as unknown. For example, 1536 gives "2 K" (1.5
        // rounded) and 3145728 gives "3.0 兆".
        if (bytes <= 0) return "大小未知"
        return when {
            bytes < 1024 -> "$bytes 字节"
            bytes < 1024 * 1024 -> "%.0f K".format(bytes / 1024.0)
            else -> "%.1f 兆".format(bytes / (1024.0 * 1024.0))
        }
    }

    /** 算文件 SHA-256，出错返回空串。 */
    fun computeSha256(file: File): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { ins ->
                val buf = ByteArray(65536)
                // read returns -1 at end of stream; a 0 also ends the loop.
                while (true) { val n = ins.read(buf); if (n <= 0) break; digest.update(buf, 0, n) }
            }
            // Each byte becomes two lowercase hex digits, so a digest is 64 characters long.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (_: Throwable) { "" }
    }

    /**
     * 验更新包的 ECDSA 签名。
     * 取发布方公钥（优先用已落盘的 pin；没有或版本对不上就现取一次 GET /api/admin/hot/pubkey，
     * 取回的只是**公钥**，落盘成功后才用），拿去验安装包上的签名。没带签名、或带了签名却拿不到可用公钥
     * 都按"没通过"办。返回 null 表示放行，否则返回给玩家看的拒绝原因。
     */
    fun verifyUpdateSignature(context: Context, info: UpdateInfo, file: File): String? {
        val sigB64 = info.sig
        // A blank signature is refused before any key lookup or network call.
        if (sigB64.isBlank()) { GameLog.logError("拒绝更新：清单没带签名（" + info.latest + "）——包已删除"); return "这一版更新没有带安全签名，已拒绝安装，安装包已删除。请把这句话告诉管理员。" }
        var pub: PublicKey? = null
        val expectVer = info.pubkeyVer
        if (BUILTIN_PUBKEY_B64.isNotBlank() && (expectVer <= 0 || expectVer == BUILTIN_PUBKEY_VER)) {
            pub = parsePublicKey(BUILTIN_PUBKEY_B64)
        } else {
            // 已落盘的 pin 公钥版本对得上就直接用
            val loaded = readUpdateConfig(context)
            // A pin with a missing or non-numeric version reads as 0, and is then used only when
            // the manifest gives no version.
            if (loaded != null && (expectVer <= 0 || loaded.second.toInt() == expectVer)) {
                pub = parsePublicKey(loaded.first)
            } else {
                // 没有 pin 或版本对不上：现取一次公钥并落盘
                var fetched = false
                // Every failure in this block returns from it with fetched still false, which
                // leads to the missing-key refusal below.
                run fetchBlock@{
                    val resp = try { ApiClient.instance.get("GET", "/api/admin/hot/pubkey", null, 0) } catch (e: Throwable) { Log.w("UpdateSig", "取更新公钥失败：" + (e.message ?: e.javaClass.simpleName)); return@fetchBlock }
                    if (resp == null) return@fetchBlock
                    // The key may come under either pubkey or public_key, and surrounding
                    // whitespace is trimmed.
                    val b64 = resp.getString("pubkey", "").ifBlank { resp.getString("public_key", "") }.trim()
                    if (b64.isBlank()) { Log.w("UpdateSig", "更新公钥响应里没有 pubkey 字段"); return@fetchBlock }
                    val der: ByteArray = try { Base64.decode(b64, Base64.NO_WRAP) } catch (e: Throwable) { return@fetchBlock }
                    val key: PublicKey = try {
                        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
                    } catch (e: Throwable) { Log.w("UpdateSig", "取回的不是合法 EC 公钥：" + e.javaClass.simpleName); return@fetchBlock }
                    if (key.algorithm != "EC") return@fetchBlock
                    val ver = resp.getInt(resp.getInt(1, "pubkey_ver"), "ver")
                    // 落盘 pin——下次就走本地。
                    val write = runCatching { FileUtils.writeText(File(context.filesDir, "update-pubkey.b64"), b64 + "\n" + ver) }
                    fetched = write.isSuccess
                    if (fetched) Log.i("UpdateSig", "更新公钥已落盘 pin（ver=$ver）")
                }
                // 只有落盘成功才重新读 pin 来用
                if (fetched) {
                    val loaded2 = readUpdateConfig(context)
                    if (loaded2 != null && (expectVer <= 0 || loaded2.second.toInt() == expectVer)) {
                        pub = parsePublicKey(loaded2.first)
                    }
                }
            }
        }
        if (pub == null) {
            GameLog.update("拒绝更新：清单带签名但本机拿不到验证公钥（ver=" + expectVer + "，" + info.latest + "）")
            return "这一版更新带了安全签名，但本机还没有可用的验证公钥，这次不能更新。过一会儿再试一次。"
        }
        // A key of another algorithm counts as a failed check, not as an error.
        val ok: Boolean = if (pub.algorithm == "EC") {
            try {
                val sig = Signature.getInstance("SHA256withECDSA").also { it.initVerify(pub) }
                // The package is fed in 64 KiB chunks, so it is never held whole in memory.
                file.inputStream().use { ins -> val buf = ByteArray(65536); while (true) { val n = ins.read(buf); if (n <= 0) break; sig.update(buf, 0, n) } }
                // A malformed signature or a read error throws here and is treated as a failed
                // check.
                sig.verify(Base64.decode(sigB64.trim(), Base64.NO_WRAP))
            } catch (e: Throwable) { Log.w("UpdateSig", "验签异常（按没通过办）：" + e.javaClass.simpleName); false }
        } else false
        if (!ok) {
            GameLog.logError("拒绝更新：签名验证没通过（" + info.latest + "）——包已删除")
            return "更新的安全签名验证没有通过，已拒绝安装，安装包已删除。请把这句话告诉管理员。"
        }
        GameLog.update("签名验证通过（" + info.latest + "，pubkey_ver=" + expectVer + "）")
        return null
    }

    /** Base64 X.509 (DER) text to an EC public key; null when it is not one. */
    private fun parsePublicKey(b64: String): PublicKey? = try {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(b64.trim(), Base64.NO_WRAP)))
    } catch (e: Throwable) { null }

    /** The pinned key file filesDir/update-pubkey.b64 ("b64\nver"): (b64, ver), or null when there is none. */
    private fun readUpdateConfig(context: Context): Pair<String, Long>? {
        val f = File(context.filesDir, "update-pubkey.b64")
        if (!f.isFile) return null
        // Only the first two lines are read. The first must be non-blank; a missing or non-numeric
        // second line gives version 0.
        val lines = runCatching { f.readText(Charsets.UTF_8).split('\n') }.getOrNull() ?: return null
        val b64 = lines.getOrNull(0)?.trim().orEmpty()
        if (b64.isBlank()) return null
        return b64 to (lines.getOrNull(1)?.trim()?.toLongOrNull() ?: 0L)
    }
}
