/*
 * Holds free-standing helpers for a voice-clone and game client. They capture microphone PCM and
 * measure its levels, mix and soft-clip 16-bit samples, and map volume and speed curves. They also
 * turn server JSON into room, admin, points and server-list records, clean and wrap text for
 * speech, sanitize PINs and URLs, and rotate crash logs. Shared state sits in top-level volatile
 * fields: recordSession is set by startRecording and blocks a second recording while it is
 * non-null, and serverPrefs receives the list saveServerList builds. In the clone path,
 * recordPcmChunk or cloneVoiceFromFile supplies raw PCM, and processClonePcm resamples, trims,
 * levels and writes voices/clone.wav, which hasCloneSample later checks. The AudioUtils object at
 * the end forwards to these functions under the names callers use.
 */
package com.torrato.ddz

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.text.Normalizer
import java.util.Locale

@Volatile
@JvmField
var flagReady: Boolean = true

@Volatile
@JvmField
var workerThread: Thread? = null

@Volatile
@JvmField
var pendingMessage: String = ""

/**
 * Non-null while a recording is in progress; startRecording returns an error message instead of
 * starting another one while it is set.
 */
@Volatile
@JvmField
var recordSession: ActiveSession? = null

@Volatile
@JvmField
var retryCount: Int = 0

@Volatile
@JvmField
var recordingAllowed: Boolean = false

/**
 * When null, saveServerList still replaces ServerList.list in memory but persists nothing.
 */
@Volatile
@JvmField
var serverPrefs: SharedPreferences? = null

/**
 * Builds entries from the JSON objects in input order. The first object for each trimmed,
 * lower-cased key wins, and a matching GameModeParser preset fills in any field the object leaves
 * out.
 */
fun saveServerList(list: List<JsonReader>) {
    val built = ArrayList<LogEntry>(list.size)
    val seenKeys = HashSet<String>(list.size)
    for (g in list) {
        val key = g.getString("", "").trim().lowercase(Locale.ROOT)
        // HashSet.add returns false for a key already seen, so later duplicates and blank keys are
        // skipped.
        if (key.isEmpty() || !seenKeys.add(key)) continue
        val name = g.getString("name", "").trim().ifEmpty { key }
        val preset = GameModeParser.findPreset(key)
        val seats = g.getInt(preset?.level ?: 0, "seats")
        // The capacity falls back to the preset's rank, and without a preset to the seat count
        // just read.
        val minP = g.getInt(preset?.rank ?: seats, "capacity")
        val brief = g.getString("hint", "").trim().ifEmpty { preset?.brief ?: "" }
        // Both counts are clamped: seats to 0..9 and capacity to 1..9. For example, a capacity of
        // 12 is stored as 9 and a capacity of 0 as 1.
        built.add(LogEntry(key, seats.coerceIn(0, 9), name, minP.coerceIn(1, 9), brief))
    }
    // If every object was skipped, the previous in-memory list and the saved preference are both
    // left as they were.
    if (built.isEmpty()) return
    ServerList.list = built
    // One entry per line, each formatted by ToastMessages.entryLine, stored under srvGames.
    serverPrefs?.edit()?.putString(
        "srvGames",
        built.joinToString("\n") { ToastMessages.entryLine(it) }
    )?.apply()
    Logger.network("" + built.joinToString("") { it.key })
}

@Volatile
@JvmField
var gamePrefs: SharedPreferences? = null

@Volatile
@JvmField
var onComplete: (() -> Unit)? = null

/**
 * Tries each sample rate in turn and returns the first capture that lasts at least one second. It
 * returns null when minRate.running turns true, when a started capture is too short, or when no
 * rate can be opened.
 */
fun recordPcmChunk(minRate: ActiveSession): PcmChunk? {
    // The four sample rates tried in turn (guessed: the first commit's table came empty; 24 kHz is the clone rate).
    val candidates = intArrayOf(48000, 44100, 24000, 16000)
    for (i in 0 until 4) {
        val rate = candidates[i]
        // The stop flag is checked before each rate, so a stop request also cancels the remaining
        // attempts.
        if (minRate.running) return null
        val minBuf = AudioRecord.getMinBufferSize(
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // getMinBufferSize returns a non-positive error code for a rate or format the device does
        // not support.
        if (minBuf <= 0) continue
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                rate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuf * 4
            )
        }.getOrNull() ?: continue
        // The constructor can succeed and still leave the recorder uninitialized, so the recorder
        // is released before the next rate is tried.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { record.release() }
            continue
        }
        val chunks = mutableListOf<ShortArray>()
        var total = 0
        val rateF = rate.toFloat()
        // At most one minute of audio
        val maxSamples = (60.0f * rateF).toInt()
        // Each read asks for at least a twentieth of a second of audio, for example 2400 samples
        // at 48000 Hz, unless minBuf is larger.
        val buf = ShortArray(maxOf(minBuf, rate / 20))
        var started = false
        try {
            try {
                record.startRecording()
                if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    // Continuing from inside the try still runs the finally block, so the recorder
                    // is stopped and released before the next rate.
                    continue
                }
                started = true
                while (!minRate.running && total < maxSamples) {
                    // The requested length shrinks to the remaining budget, so total never passes
                    // maxSamples.
                    val n = record.read(buf, 0, minOf(buf.size, maxSamples - total))
                    if (n <= 0) break
                    // The read buffer is reused on every pass, so each chunk is copied at its
                    // actual length n.
                    chunks.add(buf.copyOf(n))
                    total += n
                }
            } catch (error: Exception) {
                Logger.error("" + error.message)
            }
        } finally {
            runCatching { record.stop() }
            runCatching { record.release() }
        }
        // Only a recorder that never reached the recording state moves on to the next rate. An
        // exception after recording started falls through and keeps what was captured.
        if (!started) {
            continue
        }
        // The total is compared against one second of audio: at 48000 Hz, 30000 samples gives null
        // rather than another attempt.
        if (total < rate) return null
        val out = ShortArray(total)
        var pos = 0
        for (c in chunks) {
            c.copyInto(out, pos)
            pos += c.size
        }
        Logger.flow("" + rate + "" + String.format("", total / rateF) + "")
        return PcmChunk(out, rate)
    }
    return null
}

/**
 * Builds a 128-bin histogram of absolute sample values, each bin 256 wide, and returns the upper
 * edge of the bin where the loudest 5% of samples are reached.
 */
fun percentileLevel(buf: ShortArray): Int {
    if (buf.isEmpty()) return 0
    val hist = IntArray(128)
    var total = 0
    for (v in buf) {
        // Negating a Short yields an Int, so -32768 becomes 32768. Shifting that right by 8 gives
        // 128, which the clamp below puts in bin 127.
        val abs = if (v < 0) -v else v.toInt()
        hist[(abs shr 8).coerceAtMost(127)]++
        total++
    }
    if (total == 0) return 0
    // Level below which all but the loudest 5% of samples fall
    val threshold = (total * 5 / 100).coerceAtLeast(1)
    var acc = 0
    for (bin in 127 downTo 0) {
        acc += hist[bin]
        // Bin 10 gives 11*256-1 = 2815, and bin 127 gives 32767. Bin 0 returns 0 outright.
        if (acc >= threshold) return if (bin == 0) 0 else ((bin + 1) * 256 - 1).coerceAtMost(32767)
    }
    return 0
}

fun peakAmplitude(buf: ShortArray): Int {
    var peak = 0
    for (v in buf) {
        val abs = Math.abs(v.toInt())
        if (abs > peak) peak = abs
    }
    return peak
}

/**
 * Returns false when the reader setting is off. Each event type is handled only when its count
 * field is exactly 1, and the result is whatever the matching ReaderGestures call reports.
 */
fun dispatchReaderEvent(page: ReaderGestures, e: BaseModel): Boolean {
    if (AppSettings.isReaderOff()) return false
    return when (e) {
        is SpeechParams -> e.windowMs == 1 && page.readerTouch(e.gainDb, e.threshold, e.enabled)
        is ScaleParams -> e.durationMs == 1 && page.readerRead(e.offsetX, e.offsetY)
        is ProgressEvent -> e.steps == 1 && page.readerActivate(e.fromVolume, e.toVolume)
        is DirectionalShift -> {
            if (e.steps != 1) return false
            // Vertical swipes go to readerPrev and readerNext, and horizontal swipes go to
            // readerUp and readerDown, each passing the start and end values.
            when (e.direction) {
                SwipeDirection.UP -> page.readerPrev(e.startValue, e.endValue)
                SwipeDirection.DOWN -> page.readerNext(e.startValue, e.endValue)
                SwipeDirection.LEFT -> page.readerUp(e.startValue, e.endValue)
                SwipeDirection.RIGHT -> page.readerDown(e.startValue, e.endValue)
            }
        }
        is FloatTriple -> false
        is VolumeParam -> false
        else -> false
    }
}

/**
 * Missing fields take defaults: 3 seats, a seated count of -1, false for every flag, and an empty
 * string for text.
 */
fun parseRoomInfo(j: JsonReader): RoomInfo = RoomInfo(
    id = j.getString("", ""),
    name = j.getString("name", ""),
    hostName = j.getString("host_name", ""),
    hostUid = j.getString("host_uid", ""),
    game = j.getString("game", ""),
    seatLimit = j.getInt(3, "seats"),
    seatedCount = j.getInt(-1, "filled"),
    playing = j.getBoolean("playing", false),
    online = j.getBoolean("online", false),
    mine = j.getBoolean("mine", false),
    persist = j.getBoolean("persist", false),
    existed = j.getBoolean("existed", false),
    admins = j.getStringList("admins"),
    adminPerms = Constants.parseGrants(j.getString("admperms", "")),
)

fun parseAdminHit(j: JsonReader): AdminHit = AdminHit(
    userId = j.getInt(-1, ""),
    uid = j.getString("uid", ""),
    username = j.getString("username", ""),
    nick = j.getString("nick", j.getString("username", "")),
    emailMask = j.getString("email_mask", ""),
    phoneMask = j.getString("phone_mask", ""),
    online = j.getBoolean("online", false),
    lastSeen = j.getLong("last_seen_at", 0L),
    room = j.getString("room", ""),
    isFriend = j.getBoolean("is_friend", false),
    requestSent = j.getBoolean("requested", false),
    requestReceived = j.getBoolean("incoming", false),
)

/**
 * The term is multiplied by (x/(2m))^2 at each step, so it equals (x/2)^(2m)/(m!)^2 and the sum is
 * the power series of the modified Bessel function I0. For x = 0 the first term is 0, the loop
 * breaks at once, and the result is 1.0.
 */
fun sumSeries(x: Double): Double {
    var term = 1.0
    var sum = 1.0
    for (m in 1..23) {
        val r = x / (2.0 * m)
        term *= r * r
        sum += term
        // The sum stops early once a term adds less than 1e-12 of the total, and never runs past
        // 23 terms.
        if (term < 1e-12 * sum) break
    }
    return sum
}

/**
 * Adds or writes pcm into an interleaved 16-bit buffer that holds bytesPerFrame samples per frame,
 * and returns false without touching the buffer when the sizes do not fit.
 */
fun mixPcmInto(
    buffer: ByteBuffer,
    bytesPerFrame: Int,
    frameCount: Int,
    pcm: ShortArray?,
    replaceVoice: Boolean,
    pcmChannels: Int
): Boolean {
    if (bytesPerFrame <= 0 || frameCount <= 0 || buffer.capacity() < frameCount * bytesPerFrame * 2) return false
    // duplicate() leaves the caller's position, limit and byte order unchanged, while writes still
    // land in the shared storage.
    val work = buffer.duplicate().order(ByteOrder.nativeOrder())
    (work as Buffer).clear()
    val channels = if (pcmChannels >= 2) 2 else 1
    val existing = work.asShortBuffer()
    for (i in 0 until frameCount) {
        for (ch in 0 until bytesPerFrame) {
            // With replaceVoice set, the samples already in the buffer are discarded and the
            // output is pcm alone.
            val base = if (replaceVoice) 0 else existing.get(i * bytesPerFrame + ch).toInt()
            val add = if (pcm != null) {
                // Mono pcm feeds the same sample to every channel. Stereo pcm maps channel 0 to
                // left and every later channel to right; for example, frame 3, channel 0 reads
                // pcm[6].
                val ai = i * channels + (if (channels == 1) 0 else minOf(ch, channels - 1))
                // Frames past the end of pcm add silence.
                if (ai < pcm.size) pcm[ai].toInt() else 0
            } else 0
            existing.put(i * bytesPerFrame + ch, (base + add).coerceIn(-32768, 32767).toShort())
        }
    }
    return true
}

fun playHostSfx(host: HostScreen, name: String) {
    host.hostSfx(name, 1.0f)
}

/**
 * Adds 20 to the scaled value and caps it: input 0 gives 100, input 38 gives 60, and input 100
 * gives 20.
 */
fun adjustedVolume(i: Int): Int = (scaleVolume(i) + 20).coerceIn(0, 100)

fun extractHost(url: String): String =
    url.substringAfter("://").substringBefore("/").let {
        if (it.startsWith("[")) it.substringBefore("]").trim(*charArrayOf())
        else it.substringBefore(":")
    }.lowercase(Locale.ROOT)

/**
 * Maps 0..100 onto a falling two-part line. From 0 to 38 the result drops from 100 to 40; above 38
 * it falls from about 39 to 0 at 100. For example, 19 gives 70.
 */
fun scaleVolume(i: Int): Int {
    val v = i.coerceIn(0, 100)
    val out = if (v <= 38) Math.round(100f - v * 60f / 38) else Math.round((100 - v) * 40 / 62f)
    return out.coerceIn(0, 100)
}

/**
 * Writes speed:rate pairs joined by semicolons, the same format parseVolumeCurve reads.
 */
fun joinPoints(pts: List<RateEntry>): String =
    pts.joinToString(";") { "${it.speed}:${it.rate}" }

/**
 * Malformed pairs and pairs with a non-positive value are skipped. The points are then sorted by
 * speed, and a point is kept only if its speed is more than 0.01 above the last kept one, so
 * 1:1;1.005:2;2:3 becomes 1:1 and 2:3.
 */
fun parseVolumeCurve(s: String): List<RateEntry> {
    if (s.isBlank()) return emptyList()
    val out = mutableListOf<RateEntry>()
    for (tok in s.split(";")) {
        val kv = tok.split(":")
        if (kv.size != 2) continue
        val x = kv[0].trim().toFloatOrNull() ?: continue
        val y = kv[1].trim().toFloatOrNull() ?: continue
        if (x <= 0f || y <= 0f) continue
        out.add(RateEntry(x, y))
    }
    out.sortBy { it.speed }
    // Keep only points whose speed strictly increases
    val strict = mutableListOf<RateEntry>()
    for (rate in out) if (strict.isEmpty() || rate.speed > strict.last().speed + 0.01f) strict.add(rate)
    return strict
}

/**
 * With points (1,1) and (2,3): f = 0.5 scales through the origin to 0.5, f = 1.5 interpolates to
 * 2.0, and f = 5 returns the last rate, 3. An empty list returns f unchanged.
 */
fun applyCurve(f: Float, pts: List<RateEntry>): Float {
    if (pts.isEmpty()) return f
    if (f <= pts.first().speed) {
        val p = pts.first()
        // Only this range below the first point is clamped, to 0.1..10.
        return (f / p.speed * p.rate).coerceIn(0.1f, 10f)
    }
    for (i in 1 until pts.size) {
        val lo = pts[i - 1]; val hi = pts[i]
        if (f <= hi.speed) {
            val t = (f - lo.speed) / (hi.speed - lo.speed)
            return lo.rate + (hi.rate - lo.rate) * t
        }
    }
    return pts.last().rate
}

/**
 * Reports a sample only when voices/clone.wav is a regular file larger than 1000 bytes. Any
 * file-system exception reads as false.
 */
fun hasCloneSample(modelDir: File): Boolean =
    runCatching {
        val file = File(modelDir, "voices/clone.wav")
        file.isFile && file.length() > 1000L
    }.getOrDefault(false)

/**
 * Returns a user-facing message. A WAV parse is tried first, and only bytes that are not a WAV go
 * through the general decoder.
 */
fun cloneVoiceFromFile(modelDir: File, src: File): String {
    if (!src.isFile) return "找不到那个文件。"
    val bytes = runCatching { src.readBytes() }.getOrNull() ?: return "那个文件读不出来。"
    AudioEncoder.parseWav(bytes)?.let { wav ->
        // Keep only the first channel of multi-channel audio
        val mono = if (wav.channelCount > 1) ShortArray(wav.pcm.size / wav.channelCount) { i -> wav.pcm[i * wav.channelCount] } else wav.pcm
        return processClonePcm(modelDir, mono, wav.sampleRate)
    }
    val decoded = AudioDecoder.decodeAudioFromFile(src) ?: return "这个文件解不出声音来。"
    return processClonePcm(modelDir, decoded.first, decoded.second)
}

/**
 * Returns null once the recording thread has started, and otherwise the reason it was refused.
 */
fun startRecording(ctx: Context, onLimit: (String?, PcmChunk?) -> Any?): String? {
    recordSession?.let { return "还在录着，先按停止再开新的。" }
    val has = runCatching { PermissionCheck.recordAudio(ctx) == PackageManager.PERMISSION_GRANTED }.getOrDefault(false)
    if (!has) return "还没有录音权限。请先允许录音，再回来录。"
    val session = ActiveSession()
    session.callback = onLimit
    // The session is published before the thread starts, so a second call made meanwhile is
    // already refused by the check above.
    recordSession = session
    // TaskRunner kind 10 records, logs the level and hands the result to the callback.
    Thread(TaskRunner(10, session)).start()
    return null
}

/**
 * Keeps two reports. The current latest.txt becomes previous.txt before the new one is written.
 */
fun writeCrashLog(context: Context, thread: Thread, e: Throwable) {
    val dir = File(context.filesDir, "crash")
    dir.mkdirs()
    val latest = File(dir, "latest.txt")
    if (latest.isFile) {
        val previous = File(dir, "previous.txt")
        if (previous.isFile) {
            previous.delete()
        }
        // If the rename fails, the old report is copied as text instead.
        if (!latest.renameTo(previous)) {
            previous.writeText(latest.readText(Charsets.UTF_8))
        }
    }
    val writer = StringWriter()
    e.printStackTrace(PrintWriter(writer))
    val text = StringBuilder()
        .append("" + System.currentTimeMillis())
        .append('\n')
        .append("" + thread.name)
        .append('\n')
        .append(writer.toString().take(60000))
        .append('\n')
        .toString()
    latest.writeText(text)
    // Forwarding happens after the local file is written, and a failure to send is swallowed.
    runCatching { CrashReporter.report(text) }
}

/** The sample a menu-sound category plays when it is switched on (音效控制); 房间动静 has none. */
fun cueName(cat: SoundCategory): String = when (cat.ordinal) {
    0 -> "enter"
    1 -> "focus"
    2 -> "border"
    3 -> ""
    4 -> "chat_msg"
    else -> throw NoWhenBranchMatchedException()
}

/**
 * Wraps text greedily, one character at a time, into at most two lines. The first line is measured
 * against firstWidth and later lines against restWidth. measure gets the string plus a start and
 * end index.
 */
fun wrapLines(
    text: String,
    firstWidth: Float,
    restWidth: Float,
    measure: (String, Int, Int) -> Float
): List<String> {
    if (text.isEmpty()) return listOf("")
    val maxLines = 2.coerceAtLeast(1)
    val lines = ArrayList<String>(maxLines)
    val ellipsisWidth = measure("", 0, 1)
    var start = 0
    while (start < text.length && lines.size < maxLines) {
        val width = if (lines.isEmpty()) firstWidth else restWidth
        val lastLine = lines.size == maxLines - 1
        if (measure(text, start, text.length) <= width) {
            lines.add(text.substring(start))
            break
        }
        // The last line leaves room for the ellipsis
        val reserve = if (lastLine) ellipsisWidth else 0f
        // end starts one past start, so each line takes at least one character even when that
        // character alone is wider than the limit; this keeps the loop moving forward.
        var end = start + 1
        var stop = end
        // stop grows while the text from start to stop + 1, plus any reserve, still fits the
        // width.
        while (stop < text.length) {
            if (!(measure(text, start, stop + 1) + reserve <= width)) break
            stop++
        }
        if (stop > start) end = stop
        if (!lastLine) {
            lines.add(text.substring(start, end))
            start = end
            continue
        }
        lines.add(text.substring(start, end) + "")
        break
    }
    if (lines.isEmpty()) lines.add(text)
    return lines
}

/**
 * A missing or non-list value gives an empty list. Numbers are truncated, numeric strings are
 * parsed, and anything else is skipped, so [1, "2", "x", 3.7] gives [1, 2, 3].
 */
fun intList(j: JsonReader, k: String): List<Int> {
    val raw = j.values[k] as? List<*> ?: return emptyList()
    val out = ArrayList<Int>()
    for (o in raw) {
        val n = when (o) {
            is Number -> o.toInt()
            is String -> o.toIntOrNull()
            else -> null
        }
        if (n != null) out.add(n)
    }
    return out
}

fun parsePointsSummary(j: JsonReader): PointsSummary {
    val total = j.getInt(0, "total")
    j.getInt(0, "")
    j.getInt(0, "")
    val jumpBest = j.getInt(0, "jump_best")
    val jumpRuns = j.getInt(0, "jump_runs")
    val log = j.getObjectList("log").map { entry ->
        PointsLogItem(
            entry.getInt(0, ""),
            entry.getInt(0, "when") * 1000L,
            entry.getString("game", ""),
            entry.getString("game_id", ""),
            entry.getInt(0, "delta"),
            entry.getInt(0, "total"),
            entry.getString("note", "")
        )
    }
    val logTotal = j.getInt(0, "log_total")
    // An absent delta comes back as Int.MIN_VALUE, which keeps it apart from a real delta of 0.
    val delta = j.getInt(Int.MIN_VALUE, "delta")
    return PointsSummary(total, jumpBest, jumpRuns, log, logTotal, delta)
}

/**
 * Returns null when the file is missing, unreadable, empty or has a blank first line. Without a
 * numeric second line the version is 0.
 */
fun readUpdatePubKey(context: Context): Pair<String, Int>? {
    val file = File(context.filesDir, "update-pubkey.b64")
    val content = runCatching {
        if (file.isFile) file.readText(Charsets.UTF_8).trim() else ""
    }.getOrDefault("")
    if (content.isEmpty()) return null
    // First line is the key, the optional second line its version
    val lines = content.split("\n")
    val key = lines[0].trim()
    val version = lines.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
    if (key.isEmpty()) return null
    return key to version
}

fun joinSentences(head: String, tail: String): String {
    val h = head.trim()
    val t = tail.trim()
    val sep = ""
    if (t.isEmpty()) {
        return if (!h.endsWith("")) h + "" else h
    }
    if (h.isEmpty()) {
        return if (!t.endsWith("")) t + "" else t
    }
    return h + (if (h.endsWith("") || h.endsWith("") || h.endsWith("")) "" else sep) + t
}

/**
 * Clamps before formatting, so 150 gives 100%.
 */
fun percentText(i: Int): String = i.coerceIn(0, 100).toString() + "%"

/**
 * Matching ignores case and surrounding spaces; null or any unknown value gives dual.
 */
fun normalizeTransport(s: String?): String =
    when (s?.trim()?.lowercase(Locale.ROOT)) {
        "tls" -> "tls"
        "plain" -> "plain"
        else -> "dual"
    }

/**
 * Keeps at most four distinct http or https URLs in their first-seen order. Entries that are
 * blank, longer than 200 characters, have nothing after the scheme, or contain a second :// are
 * skipped.
 */
fun sanitizeUrls(list: List<String?>?): List<String> {
    if (list == null) return emptyList()
    val out = LinkedHashSet<String>()
    for (raw in list) {
        val s = (raw ?: "").trim().trimEnd(*charArrayOf())
        if (s.isEmpty() || s.length > 200) continue
        val lower = s.lowercase(Locale.ROOT)
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) continue
        val rest = s.substringAfter("://")
        if (rest.contains("://") || rest.isBlank()) continue
        out.add(s)
        if (out.size >= 4) break
    }
    return out.toList()
}

/**
 * Expects Base64 without line wraps around X.509 SubjectPublicKeyInfo bytes. Any failure is logged
 * by exception class name and gives null.
 */
fun decodePublicKey(s: String): PublicKey? =
    try {
        KeyFactory.getInstance("").generatePublic(X509EncodedKeySpec(Base64.decode(s, Base64.NO_WRAP)))
    } catch (e: Throwable) {
        Log.w("UpdateSig", "公钥解析失败：" + e.javaClass.simpleName)
        null
    }

/**
 * Collects the first four ASCII digits in order, skipping everything else, so a1-2 3x45 gives
 * 1234.
 */
fun extractPin(raw: String): String {
    val sb = StringBuilder(4)
    for (c in raw) {
        if (c in '0'..'9') {
            sb.append(c)
            if (sb.length >= 4) break
        }
    }
    return sb.toString()
}

/**
 * Accepts exactly four ASCII digits; full-width digits fail.
 */
fun isValidPin(raw: String): Boolean {
    if (raw.length != 4) return false
    for (c in raw) {
        if (c !in '0'..'9') return false
    }
    return true
}

/**
 * Unicode letters and digits count, Chinese characters included, so text made only of punctuation
 * counts as 0 and is not short.
 */
fun isShortUtterance(text: String): Boolean {
    val n = text.count { Character.isLetterOrDigit(it) }
    return n in 1..6
}

fun sendBlank(target: MessageTarget) {
    (target as MessageChannel).send("")
}

/**
 * Normalizes to NFC and walks the text by code point, dropping, replacing or keeping each one. It
 * then collapses punctuation runs, applies the regex replacements and trims the ends, including
 * U+3000.
 */
fun cleanText(raw: String): String {
    if (raw.isEmpty()) return ""
    val s = runCatching { Normalizer.normalize(raw, Normalizer.Form.NFC) }.getOrDefault(raw)
    val sb = StringBuilder(s.length)
    var i = 0
    while (i < s.length) {
        val cp = s.codePointAt(i)
        i += Character.charCount(cp)
        // Control characters
        if (cp in 0..8 || cp == 11 || cp == 12 || cp in 14..31 || cp == 127) continue
        // Zero-width and direction marks, BOM, replacement chars, private use, variation selectors
        if (cp in 8203..8207 || cp == 65279 || cp == 65532 || cp == 65533 ||
            cp in 57344..63743 || cp in 65024..65039
        ) continue
        // These separator-like code points, such as |, ~, · and •, are all replaced with one fixed
        // separator string.
        val separator = if (cp == 124 || cp == 126 || cp == 183 || cp == 8226 ||
            cp == 12539 || cp == 65295 || cp == 65372 || cp == 65374
        ) "" else null
        if (separator != null) {
            sb.append(separator)
            continue
        }
        // Plus, ±, ×, ÷, ≠, ≤, ≥, <, = and > are each replaced with fixed replacement text.
        val word = when (cp) {
            43 -> ""
            177 -> ""
            215 -> ""
            247 -> ""
            8800 -> ""
            8804 -> ""
            8805 -> ""
            60 -> ""
            61 -> ""
            62 -> ""
            else -> null
        }
        if (word != null) {
            sb.append(word)
            continue
        }
        // A lone surrogate char from a broken pair is dropped.
        if (Character.isSurrogate(cp.toChar()) && cp <= 65535) continue
        val type = Character.getType(cp)
        // Unassigned code points and math, modifier and other symbols are dropped; the last of
        // these covers most emoji.
        if (type != Character.UNASSIGNED.toInt() && type != Character.SURROGATE.toInt() &&
            type != Character.MATH_SYMBOL.toInt() && type != Character.MODIFIER_SYMBOL.toInt() &&
            type != Character.OTHER_SYMBOL.toInt()
        ) {
            sb.appendCodePoint(cp)
        }
    }
    val cleaned = sb.toString()
    // Collapse runs of punctuation, keeping the strongest mark
    val collapsed = StringBuilder(cleaned.length)
    // run counts consecutive marks and is reset by any other character. Only the first mark in a
    // run is appended, and a later mark replaces it only when punctuationRank ranks it higher.
    var run = 0
    for (c in cleaned) {
        if ("".contains(c)) {
            if (++run <= 1) {
                collapsed.append(c)
            } else if (collapsed.isNotEmpty() && punctuationRank(c) > punctuationRank(collapsed.last())) {
                collapsed.setCharAt(collapsed.length - 1, c)
            }
        } else {
            collapsed.append(c)
            run = 0
        }
    }
    val replaced = Regex("").replace(collapsed.toString(), "\$1")
    val trimmed = replaced.trim { it.isWhitespace() || it == '\u3000' }
    return Regex("").replace(trimmed, " ")
}

fun trimTrailingMark(out: ArrayList<Token>) {
    // Only a trailing TextToken is looked at; any other last token leaves the list unchanged.
    val last = out.lastOrNull() as? TextToken ?: return
    val text = last.text
    if (text.endsWith("")) {
        out[out.size - 1] = TextToken(text.dropLast(1))
    }
}

/**
 * Expects values sorted ascending. The index is size*percent/100, clamped to the array, so 20
 * values at 85 read index 17. An empty array gives the same -120 dB floor frameDb uses for
 * silence.
 */
fun percentileOf(fs: FloatArray, percent: Int): Float {
    if (fs.isEmpty()) return -120.0f
    return fs[(fs.size.toLong() * percent / 100).toInt().coerceIn(0, fs.size - 1)]
}

/**
 * Full stops, exclamation and question marks rank 3; semicolons and colons rank 2; commas and the
 * enumeration comma rank 1.
 */
fun punctuationRank(c: Char): Int =
    if (c == '\u3002' || c == '\uff01' || c == '\uff1f' || c == '!' || c == '?') 3
    else if (c == '\uff1b' || c == ';' || c == '\uff1a' || c == ':') 2
    else if (c == '\uff0c' || c == ',' || c == '\u3001') 1
    else 0

/**
 * Short text waits 600 ms when quick and 1500 ms otherwise. An unknown duration waits 8000 ms.
 * Otherwise the wait is three times the duration plus one second, clamped to 1.2–8 s: 500 ms gives
 * 2500, 100 ms gives 1300, and 3000 ms gives 8000.
 */
fun replyDelayMs(durationMs: Long, text: String, quick: Boolean): Long {
    if (isShortUtterance(text)) {
        return if (quick) 600L else 1500L
    }
    if (durationMs <= 0L) return 8000L
    return (durationMs * 3L + 1000L).coerceIn(1200L, 8000L)
}

/**
 * Returns a user-facing error message, or the value produced after a successful write. The audio
 * is written at 24000 Hz, so 24000 samples below stand for one second.
 */
fun processClonePcm(modelDir: File, pcm: ShortArray, sampleRate: Int): String {
    val trimmed = AudioEncoder.trimSilence(AudioEncoder.resample(pcm, sampleRate))
    // Validation looks at the original input, not the resampled copy.
    AudioEncoder.validate(pcm, sampleRate)?.let { return it }
    if (trimmed.size < 24000) {
        return "录下来的这一段几乎全是静音。换到安静一点的地方，用平常的音量再说一次。"
    }
    val leveled = AudioEncoder.applyGain(trimmed, 10.0f)
    // 120 samples is 5 ms at 24000 Hz.
    val window = maxOf(120, 1)
    val stats = if (leveled.isEmpty() || leveled.size < window * 4) {
        LevelStats(-120.0f, -120.0f, 0.0f, false)
    } else {
        val frames = frameDb(leveled, window)
        val sorted = frames.copyOf(frames.size)
        sorted.sort()
        // The loud level is the 85th percentile of frame levels and the floor is the 10th.
        val loud = percentileOf(sorted, 85)
        val floor = percentileOf(sorted, 10)
        var dips = 0
        for (f in frames) {
            // A dip is a frame more than 22 dB below the loud level.
            if (f < loud + -22.0f) dips++
        }
        val dipRatio = dips.toFloat() / frames.size
        // A take counts as usable with at least 7200 samples (0.3 s), a loud level above -60 dBFS,
        // and at least 10 dB between the loud level and the floor.
        val usable = leveled.size >= (24000 * 0.3f).toInt() && loud > -60.0f && loud - floor >= 10.0f
        LevelStats(loud, floor, dipRatio, usable)
    }
    val finalPcm = AudioEncoder.fadeEdges(leveled)
    Logger.flow(String.format("", stats.loudDb, stats.floorDb, stats.loudDb + -25.0f, stats.dipRatio * 100))
    val file = File(modelDir, "voices/clone.wav")
    // A write failure returns a message about storage space instead of throwing.
    return runCatching {
        WavWriter.write(file, finalPcm, 24000)
        val measured = AudioEncoder.measure(finalPcm, 24000)
        val dirName = file.parentFile?.name
        val detail = String.format("", measured.peakDb, measured.rmsDb, measured.clipRatio)
        Logger.flow("" + dirName + "/" + file.name + " " + finalPcm.size + "" + detail)
        ""
    }.getOrElse { e ->
        Logger.error("克隆 | 写文件失败：" + e.message)
        "存不进去，可能是手机空间不够。"
    }
}

/**
 * Splits samples into non-overlapping windows, drops any partial tail, and gives each window its
 * RMS in dB relative to 32768. For example, a window of constant 3277 gives about -20 dB. An RMS
 * below 1 gives -120.
 */
fun frameDb(samples: ShortArray, window: Int): FloatArray {
    val frames = samples.size / window
    val out = FloatArray(frames)
    for (f in 0 until frames) {
        var sum = 0.0
        for (k in f * window until f * window + window) {
            val d = samples[k].toDouble()
            sum += d * d
        }
        val rms = Math.sqrt(sum / window)
        out[f] = if (rms < 1.0) -120.0f else (Math.log10(rms / 32768.0) * 20.0).toFloat()
    }
    return out
}

/**
 * Returns an altered copy of text for mode 1, 2 or 3, or null when the text is blank, the mode is
 * unknown, or the mode would change nothing.
 */
fun variantText(mode: Int, text: String): String? {
    if (text.isBlank()) return null
    return when (mode) {
        1 -> {
            val t = text.trimEnd()
            if (t.isEmpty()) return null
            val last = t.last()
            // Text already ending in ”, 」 or ） gets nothing appended and gives null.
            if (!"".contains(last) && last != '\u201d' && last != '\u300d' && last != '\uff09') t + "" else null
        }
        2 -> {
            // Put a space between consecutive non-punctuation characters
            val sb = StringBuilder()
            val t = text.trim()
            var prev = ' '
            for (c in t) {
                // A space goes before each non-space character outside the listed CJK and
                // full-width punctuation ranges whenever the previous character was not a space,
                // so 你好 becomes 你 好.
                if (!c.isWhitespace() && c !in '\u3002' until '\u3040' &&
                    c !in '\u2010' until '\u2028' && c !in '\uff01' until '\uff10' &&
                    c !in '\uff1a' until '\uff21' && c !in '\uff0c' until '\uff0f' &&
                    sb.isNotEmpty() && prev != ' '
                ) {
                    sb.append(' ')
                }
                sb.append(c)
                prev = c
            }
            val spaced = sb.toString()
            if (spaced != text.trim()) spaced else null
        }
        3 -> {
            val t = text.trim()
            // The trimmed text appears twice.
            if (t.isNotEmpty()) t + "" + t + "" else null
        }
        else -> null
    }
}

/**
 * A gain of 1.002 or less returns the same array, not a copy.
 */
fun softClipGain(buf: ShortArray, gain: Float): ShortArray {
    if (gain <= 1.002f) return buf
    val out = ShortArray(buf.size)
    for (i in buf.indices) {
        var v = buf[i] / 32768.0f * gain
        if (!v.isNaN() && !v.isInfinite()) {
            val abs = Math.abs(v)
            // Soft knee above 0.85 full scale
            if (!(abs <= 0.85f)) {
                // The part above 0.85 goes through tanh, so the output approaches but never
                // reaches full scale; an input scaled to 1.0 comes out near 0.964.
                val clipped = Math.tanh(((abs - 0.85f) / 0.14999998f).toDouble()).toFloat() * 0.14999998f + 0.85f
                v = if (v < 0.0f) -clipped else clipped
            }
        } else {
            // NaN or infinite values become silence.
            v = 0.0f
        }
        out[i] = (v * 32767.0f).toInt().coerceIn(-32768, 32767).toShort()
    }
    return out
}

/**
 * Only a trailing TextToken is changed; an empty list or any other last token is left alone.
 */
fun ensureTrailingMark(out: ArrayList<Token>) {
    val last = out.lastOrNull() ?: return
    if (last is TextToken) {
        val text = last.text
        if (!text.endsWith("")) {
            out[out.size - 1] = TextToken(text + "")
        }
    }
}

/**
 * Always clears the builder. The trimmed segment is added only when it is not empty, with spaces,
 * ideographic spaces and tabs removed from both ends.
 */
fun flushSegment(builder: StringBuilder, list: ArrayList<String>) {
    val s = builder.toString().trim { it == ' ' || it == '\u3000' || it == '\t' }
    builder.setLength(0)
    if (s.isNotEmpty()) {
        list.add(s)
    }
}

/** The callers' `AudioUtils.x` names for the functions of this file. */
object AudioUtils {
    /**
     * Reads and writes the top-level field, so both names share one session.
     */
    var recordSession: ActiveSession?
        get() = com.torrato.ddz.recordSession
        set(v) { com.torrato.ddz.recordSession = v }
    fun computeWaitMillis(durationMs: Long, text: String, quick: Boolean): Long = replyDelayMs(durationMs, text, quick)
    fun isShortText(text: String): Boolean = isShortUtterance(text)
    fun wrapTextLines(text: String, firstWidth: Float, restWidth: Float, measure: (String, Int, Int) -> Float): List<String> =
        wrapLines(text, firstWidth, restWidth, measure)
    fun extractDigits(raw: String): String = extractPin(raw)
    fun isFourDigits(raw: String): Boolean = isValidPin(raw)
    fun scaleVolume(i: Int): Int = com.torrato.ddz.scaleVolume(i)
    fun adjustedVolume(i: Int): Int = com.torrato.ddz.adjustedVolume(i)
    fun formatPercent(i: Int): String = percentText(i)
    fun insertSpaces(mode: Int, text: String): String? = variantText(mode, text)
    fun mixPcmInto(buffer: java.nio.ByteBuffer, bytesPerFrame: Int, frameCount: Int, pcm: ShortArray?, replaceVoice: Boolean, pcmChannels: Int): Boolean =
        com.torrato.ddz.mixPcmInto(buffer, bytesPerFrame, frameCount, pcm, replaceVoice, pcmChannels)
    fun saveServerList(list: List<JsonReader>) = com.torrato.ddz.saveServerList(list)
    fun parseRoom(j: JsonReader): RoomInfo = parseRoomInfo(j)
    fun parsePoints(j: JsonReader): PointsSummary = parsePointsSummary(j)
    fun parseList(j: JsonReader, k: String): List<Int> = intList(j, k)
    fun handleReaderGesture(page: ReaderGestures, e: BaseModel): Boolean = dispatchReaderEvent(page, e)
    fun playFor(host: HostScreen, name: String) = playHostSfx(host, name)
    fun parseWav(bytes: ByteArray): PcmResult? = AudioEncoder.parseWav(bytes)
    fun parseUserProfile2(j: JsonReader): AdminHit = parseAdminHit(j)
    /** True when the reader took the gesture (the page's own handling is then skipped). */
    fun isRepeatEvent(page: ReaderGestures, e: BaseModel): Boolean = dispatchReaderEvent(page, e)
    fun writeCrashLog(context: Context, thread: Thread, e: Throwable) = com.torrato.ddz.writeCrashLog(context, thread, e)
    fun soundNameOf(cat: SoundCategory): String = cueName(cat)
}
