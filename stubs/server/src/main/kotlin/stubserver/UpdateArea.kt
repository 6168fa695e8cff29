// Stand-in for the game's server (not the real server): app updates, game packs, hot texts, the update key, log uploads.
package stubserver

import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.zip.GZIPInputStream

/**
 * /api/app/version, /api/game/pack, /api/hot/check, /api/admin/hot/pubkey, /api/log, and the files they name under
 * /api/asset/<folder>/<file>. What is offered is the files of the folder [dir] (STUB_UPDATE_DIR, or set by a test):
 * `app/<version>-<code>.apk` (the highest code is offered; `app/<version>-<code>.txt` holds its notes),
 * `games/<game>-<ver>.zip` (a game's content pack), `hot/text-<rev>.json` (a hot text table).
 * An apk is signed (SHA256withECDSA, the key pair made at start) when it is first offered, as a publisher signs
 * a release; its size and hash are read from the file at each check, so a file changed after that is caught
 * by the app's signature check.
 */
class UpdateArea : Area {
    var dir: File? = System.getenv("STUB_UPDATE_DIR")?.takeIf { it.isNotBlank() }?.let { File(it) }

    val keys: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /** The key's version: a new one each start, so an app that pinned an older key fetches this one. */
    val keyVer = (System.currentTimeMillis() / 1000 % 1_000_000_000).toInt()

    private val sigs = HashMap<String, String>()

    /** Log uploads received: device id, version, snapshot flag, the text. */
    val logs = ArrayList<Map<String, Any>>()

    private fun files(sub: String, ext: String): List<File> =
        dir?.let { File(it, sub).listFiles() }?.filter { it.isFile && it.extension == ext } ?: emptyList()

    /** The number after the last '-' of a file's stem (version code, pack version, text revision). */
    private fun num(f: File): Int = f.nameWithoutExtension.substringAfterLast('-').toIntOrNull() ?: 0

    private fun sha256(f: File): String =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    private fun sign(f: File): String = Base64.getEncoder().encodeToString(
        Signature.getInstance("SHA256withECDSA").apply { initSign(keys.private); update(f.readBytes()) }.sign()
    )

    private fun url(sub: String, f: File) = "/api/asset/$sub/${f.name}"

    override fun register(s: StubServer) {
        s.route("GET", "/api/app/version") { c ->
            val apk = files("app", "apk").filter { num(it) > 0 }.maxByOrNull { num(it) }
                ?: return@route mapOf("enabled" to true, "latest" to "", "code" to 0)
            val sig = sigs.getOrPut(apk.name) { sign(apk) }
            val notes = File(apk.parentFile, apk.nameWithoutExtension + ".txt")
            mapOf(
                "enabled" to true, "push" to true, "force" to false, "min_code" to 0,
                "latest" to apk.nameWithoutExtension.substringBeforeLast('-'), "code" to num(apk),
                "notes" to (if (notes.isFile) notes.readText() else ""), "channel" to c.str("channel"),
                "size" to apk.length(), "sha256" to sha256(apk), "sig" to sig, "pubkey_ver" to keyVer, "url" to url("app", apk),
            )
        }
        s.route("GET", "/api/admin/hot/pubkey") {
            mapOf("pubkey" to Base64.getEncoder().encodeToString(keys.public.encoded), "ver" to keyVer)
        }
        s.route("GET", "/api/game/pack") { c ->
            val game = c.str("game")
            val zip = files("games", "zip").filter { it.nameWithoutExtension.substringBeforeLast('-') == game && num(it) > 0 }
                .maxByOrNull { num(it) } ?: return@route mapOf("enabled" to false, "id" to game, "ver" to 0)
            val name = s.area(ConfigArea::class.java).games.firstOrNull { it[0] == game }?.get(1) ?: game
            mapOf(
                "enabled" to true, "id" to game, "name" to name, "ver" to num(zip), "size" to zip.length(),
                "sha256" to sha256(zip), "notes" to "", "url" to url("games", zip),
            )
        }
        s.route("GET", "/api/hot/check") {
            val text = files("hot", "json").filter { it.name.startsWith("text-") && num(it) > 0 }.maxByOrNull { num(it) }
            val out = linkedMapOf<String, Any>("enabled" to true, "skip" to "")
            if (text != null) out["text"] = mapOf(
                "rev" to num(text), "size" to text.length(), "sha256" to sha256(text), "notes" to "", "min_code" to 0, "url" to url("hot", text),
            )
            out
        }
        s.routePrefix("GET", "/api/asset/") { c ->
            val (sub, name) = c.path.removePrefix("/api/asset/").split('/').let { if (it.size == 2) it[0] to it[1] else "" to "" }
            val f = files(sub, File(name).extension).firstOrNull { sub in setOf("app", "games", "hot") && it.name == name }
                ?: throw Refuse("没有这个文件：$name", "NOT_FOUND", 404)
            Bytes(if (sub == "app") "application/vnd.android.package-archive" else "application/octet-stream", f.readBytes())
        }
        s.route("POST", "/api/log") { c ->
            val text = runCatching { GZIPInputStream(c.raw.inputStream()).readBytes().toString(Charsets.UTF_8) }
                .getOrElse { throw Refuse("日志不是 gzip", "BAD_LOG") }
            val dev = c.headers["x-dev-id"] ?: ""
            logs += mapOf("dev" to dev, "ver" to (c.headers["x-app-ver"] ?: ""), "snap" to (c.headers["x-snap"] == "1"), "text" to text)
            s.log("日志 | 收到 $dev 的${if (c.headers["x-snap"] == "1") "快照" else "上次会话"}日志：${text.lines().size} 行")
            emptyMap<String, Any>()
        }
    }
}
