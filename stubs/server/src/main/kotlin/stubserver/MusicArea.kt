// Stand-in for the game's server (not the real server): music. Each account's saved songs (我的音乐), the songs a
// room plays (its list, the playing one, mode, volume), the search over what this stand-in holds (songs uploaded to
// it and the files of the folder STUB_MUSIC_DIR), the song files, and who in a room shares which songs. Every change
// of a room's music goes to the room's realtime links as one "BGM" line (list as JSON text, mode, vol, playing, rev,
// idx, pos, at); a new song playing is also told to the room as a "CHAT" line (the room's public chat).
package stubserver

import java.io.File
import java.security.MessageDigest
import kotlin.concurrent.timer

class MusicArea : Area {
    /** A song file this server holds: by its 16-hex key. */
    class Song(val key: String, val name: String, val artist: String, val sec: Int, val ext: String, val data: () -> ByteArray, val size: Int)

    /** An account's saved song (我的音乐). */
    class Saved(val id: Int, val song: Song)

    /** One entry of a room's list. */
    class Entry(val id: Int, val song: Song)

    class Bgm {
        val list = ArrayList<Entry>()
        var mode = "seq"
        var vol = 50
        var playing = false
        var rev = 0
        var idx = 0
        /** The position (ms) at [at] (server ms; 0 while paused). */
        var pos = 0
        var at = 0L
        /** The entry last told to the room as playing (its CHAT line). */
        var told = 0
    }

    var dir: File? = System.getenv("STUB_MUSIC_DIR")?.takeIf { it.isNotBlank() }?.let { File(it) }
    val songs = LinkedHashMap<String, Song>()
    val saved = LinkedHashMap<String, ArrayList<Saved>>()
    val rooms = HashMap<String, Bgm>()
    /** Accounts sharing their cached songs: uid -> (address, port, song keys). */
    val peers = HashMap<String, Triple<String, Int, Set<String>>>()
    private var nextId = 1
    private lateinit var s: StubServer

    private fun keyOf(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).take(8).joinToString("") { "%02x".format(it) }

    /** The files of the music folder, as songs ("歌手 - 歌名.mp3" gives the artist). */
    private fun folderSongs(): List<Song> =
        (dir?.listFiles()?.filter { it.isFile && it.extension.lowercase() in AUDIO }?.sortedBy { it.name } ?: emptyList()).map { f ->
            val stem = f.nameWithoutExtension
            val (artist, name) = if (" - " in stem) stem.substringBefore(" - ").trim() to stem.substringAfter(" - ").trim() else "" to stem
            Song("d" + keyOf(f.absolutePath.toByteArray()).drop(1), name, artist, 0, f.extension.lowercase(), { f.readBytes() }, f.length().toInt())
        }

    private fun song(key: String): Song? = songs[key] ?: folderSongs().firstOrNull { it.key == key }

    /** Keeps an uploaded file; the same bytes are one song. */
    private fun keep(c: Call): Song {
        if (c.raw.isEmpty()) throw Refuse("文件是空的", "EMPTY")
        val key = keyOf(c.raw)
        val name = c.str("name").ifBlank { "没有名字的歌" }
        val ext = when {
            c.headers["content-type"].orEmpty().contains("flac") -> "flac"
            c.headers["content-type"].orEmpty().contains("ogg") || c.headers["content-type"].orEmpty().contains("opus") -> "opus"
            else -> "mp3"
        }
        val sec = Math.round(c.str("sec").toDoubleOrNull() ?: 0.0).toInt()
        val data = c.raw
        return songs.getOrPut(key) { Song(key, name, "", sec, ext, { data }, data.size) }
    }

    private fun myMusic(u: User) = mapOf("music" to saved[u.uid].orEmpty().map {
        mapOf("id" to it.id, "name" to it.song.name, "sec" to it.song.sec, "bytes" to it.song.size, "ext" to it.song.ext)
    }, "max" to 100)

    private fun roomOf(u: User): RoomArea.Room =
        s.area(RoomArea::class.java).rooms.values.firstOrNull { it.members.containsKey(u.uid) } ?: throw Refuse("你不在房间里", "NOT_IN_ROOM")

    private fun bgmOf(r: RoomArea.Room) = rooms.getOrPut(r.rid) { Bgm() }

    private fun boss(r: RoomArea.Room, u: User) {
        if (r.hostUid != u.uid && r.admins[u.uid]?.contains("bgm") != true) throw Refuse("只有房主和管理员能切歌和控制", "NO_PERM", 403)
    }

    /** Where the song is now (ms). */
    private fun now(b: Bgm): Int = if (b.playing && b.at > 0) b.pos + (System.currentTimeMillis() - b.at).toInt() else b.pos

    /** Song [i] from its start (playing on if it played). */
    private fun goTo(b: Bgm, i: Int) {
        b.idx = i
        b.pos = 0
        b.at = if (b.playing) System.currentTimeMillis() else 0L
    }

    private fun step(b: Bgm, forward: Boolean): Int = when {
        b.list.isEmpty() -> 0
        b.mode == "shuffle" && b.list.size > 1 -> (b.list.indices - b.idx).random()
        else -> Math.floorMod(b.idx + if (forward) 1 else -1, b.list.size)
    }

    private fun view(b: Bgm): Map<String, Any?> = mapOf(
        "list" to b.list.map { mapOf("id" to it.id, "name" to it.song.name, "artist" to it.song.artist, "sec" to it.song.sec, "hash" to it.song.key, "fmt" to it.song.ext) },
        "mode" to b.mode, "vol" to b.vol, "playing" to b.playing, "rev" to b.rev, "idx" to b.idx, "pos" to b.pos, "at" to b.at,
    )

    /** The room's music changed: a new revision, to everyone in the room; a song change by [by] (null: the list went on) on its chat. */
    private fun push(r: RoomArea.Room, b: Bgm, by: User? = null): Map<String, Any?> {
        b.rev++
        val v = view(b)
        s.realtime.toRoom(r.rid, "BGM", v.mapValues { (k, x) -> if (k == "list") JSON.toJson(x) else if (x is Boolean) (if (x) "1" else "0") else x })
        val e = b.list.getOrNull(b.idx)
        if (b.playing && e != null && e.id != b.told) {
            b.told = e.id
            s.realtime.toRoom(r.rid, "CHAT", mapOf("uid" to (by?.uid ?: ""), "nick" to (by?.nick ?: "房间"), "text" to "现在放《${e.song.name}》"))
        }
        return mapOf("bgm" to v)
    }

    private fun add(c: Call, song: Song): Map<String, Any?> {
        val r = roomOf(c.user)
        val b = bgmOf(r)
        val e = Entry(nextId++, song)
        b.list.add(e)
        if (b.list.size == 1) goTo(b, 0)
        s.log("音乐 | ${c.user.nick} 往「${r.name}」加了《${song.name}》")
        return push(r, b) + mapOf("id" to e.id, "pending" to 0)
    }

    override fun register(s: StubServer) {
        this.s = s
        s.route("GET", "/api/music") { c -> myMusic(c.user) }
        s.route("POST", "/api/music/upload") { c ->
            val list = saved.getOrPut(c.user.uid) { ArrayList() }
            if (list.size >= 100) throw Refuse("存满 100 首了，先删掉几首", "FULL")
            val song = keep(c)
            if (list.none { it.song === song }) list.add(Saved(nextId++, song))
            myMusic(c.user)
        }
        s.route("POST", "/api/music/del") { c ->
            saved[c.user.uid]?.removeAll { it.id == c.int("id") }
            myMusic(c.user)
        }
        s.route("GET", "/api/music/get") { c ->
            val song = song(c.str("k")) ?: throw Refuse("没有这首", "NOT_FOUND", 404)
            Bytes(if (song.ext == "flac") "audio/flac" else if (song.ext == "opus") "audio/ogg" else "audio/mpeg", song.data())
        }
        // The stream: an HLS list of one piece, the whole file.
        s.route("GET", "/api/music/hls") { c ->
            val song = song(c.str("k")) ?: throw Refuse("没有这首", "NOT_FOUND", 404)
            val d = song.sec.coerceAtLeast(1)
            Bytes("application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$d\n#EXTINF:$d,\n" +
                c.baseUrl() + "/api/music/get?k=" + song.key + "\n#EXT-X-ENDLIST\n").toByteArray())
        }
        s.route("POST", "/api/rooms/bgm/search") { c ->
            c.user
            val q = c.str("q").trim().lowercase()
            val src = c.str("source")
            val all = songs.values.map { it to "upload" } + folderSongs().map { it to "folder" }
            val hits = all.filter { (song, from) ->
                (src.isEmpty() || src == from) && q.split(Regex("\\s+")).all { w -> "${song.name} ${song.artist}".lowercase().contains(w) }
            }
            val n = c.int("count", 30).coerceIn(1, 100)
            mapOf("list" to hits.drop((c.int("page", 1) - 1).coerceAtLeast(0) * n).take(n).map { (song, from) ->
                mapOf("id" to song.key, "name" to song.name, "artist" to song.artist, "album" to "", "source" to from)
            }, "source" to src, "sources" to listOf("upload", "folder"), "credit" to "", "left" to -1)
        }
        s.route("POST", "/api/rooms/bgm/online") { c ->
            val song = song(c.str("id")) ?: throw Refuse("这首拿不到了", "NOT_FOUND", 404)
            add(c, song)
        }
        s.route("POST", "/api/rooms/bgm/upload") { c ->
            roomOf(c.user)
            val song = keep(c)
            val list = saved.getOrPut(c.user.uid) { ArrayList() }
            val mine = list.firstOrNull { it.song === song } ?: Saved(nextId++, song).also { if (list.size < 100) list.add(it) }
            add(c, song) + mapOf("music_id" to mine.id)
        }
        s.route("POST", "/api/rooms/bgm") { c ->
            val r = roomOf(c.user)
            val b = bgmOf(r)
            val v = c.str("val")
            when (val op = c.str("op")) {
                "frommusic" -> return@route add(c, saved[c.user.uid]?.firstOrNull { it.id.toString() == v }?.song ?: throw Refuse("你的音乐里没有这首", "NOT_FOUND", 404))
                "del" -> {
                    boss(r, c.user)
                    val i = b.list.indexOfFirst { it.id.toString() == v }
                    if (i < 0) throw Refuse("这首已经不在歌单里了", "NOT_FOUND", 404)
                    b.list.removeAt(i)
                    if (i < b.idx) b.idx-- else if (i == b.idx) goTo(b, if (b.list.isEmpty()) 0 else b.idx % b.list.size)
                    if (b.list.isEmpty()) b.playing = false
                }
                else -> {
                    boss(r, c.user)
                    when (op) {
                        "play" -> { if (b.list.isEmpty()) throw Refuse("歌单是空的，先加一首", "EMPTY"); if (!b.playing) { b.playing = true; b.at = System.currentTimeMillis() } }
                        "pause" -> { b.pos = now(b); b.playing = false; b.at = 0L }
                        "mode" -> { if (v !in listOf("seq", "shuffle", "one")) throw Refuse("没有这种播放方式", "BAD_MODE"); b.mode = v }
                        "vol" -> b.vol = (v.toIntOrNull() ?: throw Refuse("音量不对", "BAD_VOL")).coerceIn(0, 200)
                        "pick" -> {
                            val i = b.list.indexOfFirst { it.id.toString() == v }
                            if (i < 0) throw Refuse("这首已经不在歌单里了", "NOT_FOUND", 404)
                            b.playing = true
                            goTo(b, i)
                        }
                        "next", "prev" -> { if (b.list.isEmpty()) throw Refuse("歌单是空的", "EMPTY"); goTo(b, step(b, op == "next")) }
                        else -> throw Refuse("看不懂的音乐操作：$op", "BAD_OP")
                    }
                }
            }
            push(r, b, c.user)
        }
        // Peer sharing: each account tells the port of its song server and the songs it holds; a room member asks who
        // else in the room holds a song.
        s.route("POST", "/api/rooms/bgm/peer") { c ->
            peers[c.user.uid] = Triple(c.headers["remote-addr"].orEmpty(), c.int("port"), c.list("has").toSet())
            mapOf("count" to c.list("has").size)
        }
        s.route("GET", "/api/rooms/bgm/peers") { c ->
            val r = roomOf(c.user)
            mapOf("peers" to r.members.keys.filter { it != c.user.uid }.mapNotNull { peers[it] }.filter { c.str("h") in it.third && it.second > 0 }
                .map { mapOf("ip" to it.first, "port" to it.second) })
        }
        // A song that has played to its end: the next one by the room's mode (one: the same again).
        timer("stub-music", daemon = true, initialDelay = 1000L, period = 1000L) {
            if (!s.isAlive) cancel()
            synchronized(s.lock) {
                val roomArea = s.area(RoomArea::class.java)
                for ((rid, b) in rooms) {
                    val r = roomArea.rooms[rid] ?: continue
                    val t = b.list.getOrNull(b.idx) ?: continue
                    if (!b.playing || t.song.sec <= 0 || now(b) < t.song.sec * 1000) continue
                    goTo(b, if (b.mode == "one") b.idx else step(b, true))
                    push(r, b)
                }
            }
        }
    }

    companion object {
        val AUDIO = setOf("mp3", "flac", "ogg", "opus", "m4a", "wav", "aac")
    }
}
