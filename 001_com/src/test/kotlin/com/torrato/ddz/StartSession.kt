package com.torrato.ddz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command: launches MainActivity under Robolectric, reads typed input from standard input
 * (one command a line) and turns it into real touch and key events on the app's own views. See README.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = [EchoTextToSpeech::class, HostMediaRecorder::class, HostKeyboard::class, HostMediaProjection::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartSession::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }

    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>
    private val activity: MainActivity get() = controller.get()
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Lets [ms] pass on the app's clock and in real time, so that replies from the network arrive meanwhile. */
    private fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 20L)
            Thread.sleep(step)
            looper.idleFor(Duration.ofMillis(step))
            left -= step
        }
    }

    @Test
    fun run() {
        EchoTextToSpeech.echo = true
        if (System.getenv("START_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        // The game server's address (e.g. the stand-in's http://127.0.0.1:8080), stored as the app stores the
        // server's own host list.
        System.getenv("DDZ_SERVER")?.takeIf { it.isNotBlank() }?.let { url ->
            AppSettings.init(org.robolectric.RuntimeEnvironment.getApplication())
            AppSettings.setHosts(listOf(url.trim()), "plain")
        }
        // Media the app plays (room music) is the host's part: every source plays as a 20-second track.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(20000, 0) }
        // The phone's music (MediaStore) is the audio files of the folder START_MUSIC_DIR ("歌手 - 歌名.mp3").
        System.getenv("START_MUSIC_DIR")?.takeIf { it.isNotBlank() }?.let { phoneMusic(File(it)) }
        // The phone's installed speech engines, as its package manager reports them.
        EchoTextToSpeech.installEngines(org.robolectric.RuntimeEnvironment.getApplication())
        // The phone's shared storage is mounted; all-files access stays at a phone's default until the user allows
        // it (`allow MANAGE_EXTERNAL_STORAGE`).
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated-0")
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        org.robolectric.RuntimeEnvironment.getApplication().let { app ->
            shadowOf(app.getSystemService(android.app.AppOpsManager::class.java)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.applicationInfo.uid, app.packageName, android.app.AppOpsManager.MODE_DEFAULT)
        }
        // Frames come from the main looper as on a phone (every 16 ms); an unpaused Choreographer runs a view's
        // self-posting frame loop (the jump board's) at once, forever.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The soft keyboard coming or going makes the window lay out again, as a phone's does (HostKeyboard).
        shadowOf(activity.getSystemService(android.view.inputmethod.InputMethodManager::class.java)).setSoftInputVisibilityHandler { activity.window.decorView.requestLayout() }
        idle(300)
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine() ?: break
            val cmd = line.trim()
            if (cmd.isEmpty() || cmd.startsWith("#")) continue
            println("> $cmd")
            try {
                perform(cmd)
            } catch (e: Exception) {
                println("! $cmd: $e")
            }
            idle(50)
        }
        idle(300)
    }

    private fun perform(cmd: String) {
        val words = cmd.split(Regex("\\s+"))
        val root = activity.window.decorView
        when (words[0]) {
            "wait" -> idle(words[1].toLong())
            // The new window's first frame comes at once, as recreate() looks at the window it attached.
            "restart" -> { org.robolectric.shadows.ShadowChoreographer.setPaused(false); controller.recreate(); org.robolectric.shadows.ShadowChoreographer.setPaused(true); idle(300) }
            "key" -> key(words[1])
            "text" -> typeText(cmd.substringAfter("text").trim().removeSurrounding("\""))
            "screenshot" -> screenshot(root, File(words[1]))
            // `allow` alone taps 立即开始 on the system's capture window (HostMediaProjection).
            "allow" -> if (words.size == 1) { if (!HostMediaProjection.allow(activity)) println("! no capture window is open") }
                else shadowOf(activity.application).grantPermissions("android.permission." + words[1])
            "pick" -> pick(File(cmd.substringAfter("pick").trim()))
            else -> gesture(words, root)
        }
    }

    /** `[N finger] tap|double tap|triple tap|long press|swipe DIR [X Y]` (`long press`/`hold X Y MS`: held MS); X Y default to the middle. */
    private fun gesture(all: List<String>, root: View) {
        var words = all
        var fingers = 1
        if (words[0].toIntOrNull() != null) {
            fingers = words[0].toInt()
            words = words.drop(if (words.getOrNull(1)?.startsWith("finger") == true) 2 else 1)
        }
        val numbers = words.mapNotNull { it.toFloatOrNull() }
        val x = numbers.getOrElse(0) { root.width / 2f }
        val y = numbers.getOrElse(1) { root.height / 2f }
        val name = words.filter { it.toFloatOrNull() == null }.joinToString(" ")
        // The screen has drawn a frame before a finger lands: views lay out their touch and focus targets while drawing.
        if (root.width > 0) root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        when (name) {
            "tap" -> tap(fingers, x, y)
            "double tap" -> repeat(2) { tap(fingers, x, y); idle(90) }
            "triple tap" -> repeat(3) { tap(fingers, x, y); idle(90) }
            "long press" -> press(fingers, x, y, numbers.getOrNull(2)?.toLong() ?: 1200)
            "hold" -> press(fingers, x, y, numbers.getOrNull(2)?.toLong() ?: 2500)
            "swipe left" -> swipe(fingers, x, y, -1f, 0f)
            "swipe right" -> swipe(fingers, x, y, 1f, 0f)
            "swipe up" -> swipe(fingers, x, y, 0f, -1f)
            "swipe down" -> swipe(fingers, x, y, 0f, 1f)
            else -> println("! unknown command: ${all.joinToString(" ")}")
        }
    }

    private var downTime = 0L

    private fun send(action: Int, fingers: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val ids = IntArray(fingers) { it }
        val props = Array(fingers) { i -> MotionEvent.PointerProperties().apply { id = ids[i]; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(fingers) { i -> MotionEvent.PointerCoords().apply { this.x = x + i * 90f; this.y = y; pressure = 1f; size = 1f } }
        val ev = MotionEvent.obtain(downTime, now, action, fingers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        activity.dispatchTouchEvent(ev)
        ev.recycle()
    }

    private fun down(fingers: Int, x: Float, y: Float) {
        downTime = SystemClock.uptimeMillis()
        send(MotionEvent.ACTION_DOWN, 1, x, y)
        for (n in 2..fingers) send(MotionEvent.ACTION_POINTER_DOWN or ((n - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, x, y)
    }

    private fun up(fingers: Int, x: Float, y: Float) {
        for (n in fingers downTo 2) send(MotionEvent.ACTION_POINTER_UP or ((n - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, x, y)
        send(MotionEvent.ACTION_UP, 1, x, y)
    }

    private fun tap(fingers: Int, x: Float, y: Float) {
        down(fingers, x, y)
        idle(40)
        up(fingers, x, y)
    }

    private fun press(fingers: Int, x: Float, y: Float, ms: Long) {
        down(fingers, x, y)
        var left = ms
        while (left > 0) {
            idle(50)
            send(MotionEvent.ACTION_MOVE, fingers, x, y)
            left -= 50
        }
        up(fingers, x, y)
    }

    private fun swipe(fingers: Int, x: Float, y: Float, dx: Float, dy: Float) {
        val dist = 240f * activity.resources.displayMetrics.density
        down(fingers, x, y)
        for (step in 1..8) {
            idle(16)
            send(MotionEvent.ACTION_MOVE, fingers, x + dx * dist * step / 8, y + dy * dist * step / 8)
        }
        up(fingers, x + dx * dist, y + dy * dist)
    }

    private fun key(name: String) {
        // Enter on the app's own keyboard overlay or number pad presses its 确定.
        if (name.uppercase().removePrefix("KEYCODE_") == "ENTER" && confirmPad(activity)) return
        val code = KeyEvent.keyCodeFromString(if (name.startsWith("KEYCODE_")) name else "KEYCODE_" + name.uppercase())
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            println("! unknown key: $name")
            return
        }
        // The soft keyboard, while shown, takes the key first (HostKeyboard).
        if (HostKeyboard.takesKey(activity, code)) return
        val now = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        idle(30)
        activity.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
    }

    private fun typeText(text: String) {
        // The window's focused view (Robolectric's Activity.getCurrentFocus answers only what a test set).
        val focus = activity.window.decorView.findFocus()
        if (focus is EditText) focus.append(text)
        else if (!typeOnPad(activity, text)) println("! no text field has focus")
    }

    /** Answers the file / image picker the app opened (startActivityForResult) with [file]. */
    private fun pick(file: File) {
        val sa = shadowOf(activity)
        val req = sa.nextStartedActivityForResult ?: run { println("! no picker is open"); return }
        if (!file.isFile) { println("! no such file: $file"); return }
        val uri = android.net.Uri.fromFile(file.absoluteFile)
        // A picked audio file reads as a 20-second song, as it plays (run()).
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(activity, uri),
            android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "20000")
        // A PCM WAV gives the phone's extractor its one audio track (raw PCM, which the decoder passes through).
        pcmWav(file)?.let { (format, pcm) ->
            org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(activity, uri), format, pcm)
        }
        sa.receiveResult(req.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
    }

    /** The track of a 16-bit PCM WAV [file] (its format and sample bytes), or null when the file is none. */
    private fun pcmWav(file: File): Pair<android.media.MediaFormat, ByteArray>? {
        val b = java.nio.ByteBuffer.wrap(file.readBytes()).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        if (b.limit() < 12 || String(b.array(), 0, 4) != "RIFF" || String(b.array(), 8, 4) != "WAVE") return null
        var pos = 12
        var format: android.media.MediaFormat? = null
        while (pos + 8 <= b.limit()) {
            val id = String(b.array(), pos, 4)
            val size = b.getInt(pos + 4)
            if (id == "fmt " && b.getShort(pos + 8).toInt() == 1 && b.getShort(pos + 22).toInt() == 16)
                format = android.media.MediaFormat.createAudioFormat("audio/raw", b.getInt(pos + 12), b.getShort(pos + 10).toInt())
            if (id == "data") return format?.let { it to b.array().copyOfRange(pos + 8, minOf(b.limit(), pos + 8 + size)) }
            pos += 8 + size + (size and 1)
        }
        return null
    }

    /** MediaStore's audio: one row per audio file of [dir], each file read through the resolver as a phone's. */
    private fun phoneMusic(dir: File) {
        val files = dir.listFiles { f -> f.isFile && f.extension.lowercase() in setOf("mp3", "flac", "ogg", "m4a", "wav") }?.sortedBy { it.name } ?: return
        val provider = object : android.content.ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: android.net.Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): android.database.Cursor {
                val c = android.database.MatrixCursor(p ?: arrayOf("_id"))
                files.forEachIndexed { i, f ->
                    val stem = f.nameWithoutExtension
                    val row = mapOf("_id" to i + 1L, "title" to stem.substringAfter(" - ").trim(), "artist" to (if (" - " in stem) stem.substringBefore(" - ").trim() else "<unknown>"),
                        "album" to "<unknown>", "duration" to 20000L, "_size" to f.length(), "date_added" to f.lastModified() / 1000)
                    c.addRow(c.columnNames.map { row[it] })
                }
                return c
            }
            override fun getType(uri: android.net.Uri) = "audio/mpeg"
            override fun openFile(uri: android.net.Uri, mode: String) = android.os.ParcelFileDescriptor.open(files[uri.lastPathSegment!!.toInt() - 1], android.os.ParcelFileDescriptor.MODE_READ_ONLY)
            override fun insert(uri: android.net.Uri, v: android.content.ContentValues?) = null
            override fun delete(uri: android.net.Uri, s: String?, a: Array<out String>?) = 0
            override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 0
        }
        provider.attachInfo(org.robolectric.RuntimeEnvironment.getApplication(), android.content.pm.ProviderInfo().apply { authority = "media" })
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", provider)
    }

    private fun screenshot(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${file.path} ${bitmap.width}x${bitmap.height}")
    }
}
