// Stand-in for the game's server (not the real server): the speech downloads, served from the files it has.
package stubserver

import java.io.File
import java.security.MessageDigest

/**
 * The /api/tts endpoints: the neural engine's files, its voice models with their preview samples, the MultiTTS voice packs, and
 * /api/asset (the engine apk). Everything comes from the folder [dir] (STUB_TTS_DIR, or set by a test):
 * `engine/<file>`, `models/<id>.zip`, `previews/<model>/<voice>.<ext>`, `packs/<id>.zip` (its `engines.yaml` names the
 * pack's engines `<id>_…`), `asset/<name>.<ext>`.
 * A missing folder or file is simply not offered.
 */
class TtsArea : Area {
    var dir: File? = System.getenv("STUB_TTS_DIR")?.takeIf { it.isNotBlank() }?.let { File(it) }

    private fun files(sub: String): List<File> =
        dir?.let { File(it, sub).listFiles() }?.filter { it.isFile && !it.name.startsWith(".") }?.sortedBy { it.name } ?: emptyList()

    /** The file [name] of folder [sub] (a plain name, no path), or a 404. */
    private fun file(sub: String, name: String, byStem: Boolean = false): File =
        files(sub).firstOrNull { name.isNotEmpty() && (it.name == name || (byStem && it.nameWithoutExtension == name)) }
            ?: throw Refuse("没有这个文件：$name", "NOT_FOUND", 404)

    private fun sha256(f: File): String =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    private fun send(f: File): Bytes = Bytes(
        when (f.extension.lowercase()) {
            "zip" -> "application/zip"
            "apk" -> "application/vnd.android.package-archive"
            "wav" -> "audio/wav"
            "mp3" -> "audio/mpeg"
            "ogg" -> "audio/ogg"
            else -> "application/octet-stream"
        }, f.readBytes()
    )

    override fun register(s: StubServer) {
        s.route("GET", "/api/tts/engine") {
            mapOf("files" to files("engine").map { mapOf("name" to it.name, "size" to it.length(), "sha256" to sha256(it)) })
        }
        s.route("GET", "/api/tts/engine/get") { c -> send(file("engine", c.str("name"))) }
        s.route("GET", "/api/tts/models") {
            mapOf("models" to files("models").filter { it.extension == "zip" }.map { m ->
                val id = m.nameWithoutExtension
                mapOf("id" to id, "previews" to files("previews/$id").map { it.nameWithoutExtension })
            })
        }
        s.route("GET", "/api/tts/model/get") { c -> send(file("models", c.str("name") + ".zip")) }
        s.route("GET", "/api/tts/preview") { c ->
            if (c.str("name").contains('/')) throw Refuse("没有这个试听", "NOT_FOUND", 404)
            send(file("previews/" + c.str("name"), c.str("voice"), byStem = true))
        }
        s.route("GET", "/api/tts/packs") {
            mapOf("packs" to files("packs").filter { it.extension == "zip" }.map { p ->
                // engine_key: the pack's voices are the engines its engines.yaml names "<id>_…"
                mapOf("id" to p.nameWithoutExtension, "engine" to "org.nobody.multitts", "engine_key" to p.nameWithoutExtension, "size" to p.length())
            })
        }
        s.route("GET", "/api/tts/pack/get") { c -> send(file("packs", c.str("name") + ".zip")) }
        s.route("GET", "/api/asset") { c -> send(file("asset", c.str("name"), byStem = true)) }
    }
}
