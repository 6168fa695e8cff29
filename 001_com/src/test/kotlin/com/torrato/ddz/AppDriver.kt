package com.torrato.ddz

import android.os.Looper
import com.google.gson.Gson
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The online job classes' frame: each test gets a fresh stand-in and the app logged in on it as a guest; then the logout and stop. */
abstract class OnlineJobs {
    protected lateinit var srv: StubServer
    protected lateinit var d: AppDriver

    @Before
    fun startOnline() {
        EchoTextToSpeech.heard.clear()
        srv = StubServer.launch(0).apply { quiet = true }
        d = AppDriver(srv)
        d.guestLogin()
    }

    @After
    fun stopOnline() {
        d.logOut()
        srv.stop()
    }

    protected fun said(text: String, mark: Int) = assertTrue(d.heardSince(mark), d.hear(text, mark).contains(text))
}

/**
 * Test support: one started MainActivity driven by the gestures a user makes, with what it speaks, and (for the
 * online jobs) the stand-in game server started in-process on a free port, which the app is pointed at before it
 * starts. Several drivers in one test are several phones (each its own activity; they share the app's settings
 * store, so log each one in after the other has what it needs).
 */
class AppDriver(server: StubServer? = null) {
    val activity: MainActivity

    init {
        // The first-run guide is done: the jobs start at the hall.
        RuntimeEnvironment.getApplication().getSharedPreferences("ddz", 0).edit().putBoolean("wizard_done", true).commit()
        if (server != null) {
            AppSettings.init(RuntimeEnvironment.getApplication())
            AppSettings.setHosts(listOf("http://127.0.0.1:${server.listeningPort}"), "plain")
        }
        // Frames come from the main looper every 16 ms, as in the start command (StartSession).
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
    }

    /** Lets [ms] pass on the app's clock and in real time (replies from the network arrive meanwhile). */
    fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 20L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
    }

    /** Waits up to [ms] for [done]; true when it came. */
    fun waitFor(ms: Long = 5000, done: () -> Boolean): Boolean {
        var left = ms
        while (left > 0) {
            if (done()) return true
            idle(50)
            left -= 50
        }
        return done()
    }

    fun heardSince(mark: Int): String = EchoTextToSpeech.heard.drop(mark).joinToString("\n")

    val mark: Int get() = EchoTextToSpeech.heard.size

    /** Waits until a line with [text] was spoken since [mark]; returns all spoken since then. */
    fun hear(text: String, since: Int, ms: Long = 5000): String {
        waitFor(ms) { heardSince(since).contains(text) }
        return heardSince(since)
    }

    private fun touch(action: Int, x: Float, y: Float, down: Long) {
        val ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        activity.dispatchTouchEvent(ev)
        ev.recycle()
    }

    fun swipe(dx: Int, dy: Int) {
        val x0 = activity.root.width / 2f - dx * 240f
        val y0 = activity.root.height / 2f - dy * 240f
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x0, y0, down)
        for (step in 1..8) { idle(16); touch(MotionEvent.ACTION_MOVE, x0 + dx * 60f * step, y0 + dy * 60f * step, down) }
        touch(MotionEvent.ACTION_UP, x0 + dx * 480f, y0 + dy * 480f, down)
        idle(400)
    }

    /** One finger held still in the middle of the screen for [ms]. */
    fun hold(ms: Long) {
        val x = activity.root.width / 2f
        val y = activity.root.height / 2f
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x, y, down)
        var left = ms
        while (left > 0) { idle(minOf(left, 50L)); left -= 50; touch(MotionEvent.ACTION_MOVE, x, y, down) }
        touch(MotionEvent.ACTION_UP, x, y, down)
    }

    fun swipeRight() = swipe(1, 0)
    fun swipeLeft() = swipe(-1, 0)

    fun doubleTap(y: Float = activity.root.height / 2f) {
        val x = activity.root.width / 2f
        repeat(2) {
            val down = SystemClock.uptimeMillis()
            touch(MotionEvent.ACTION_DOWN, x, y, down); idle(40); touch(MotionEvent.ACTION_UP, x, y, down); idle(90)
        }
        idle(600)
    }

    fun key(code: Int) {
        val now = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        idle(800)
    }

    fun back() = key(KeyEvent.KEYCODE_BACK)

    /** The app's own guest login, then what the account page does after it; waits for the realtime link. */
    fun guestLogin() {
        ServerCallLambda.guestLogin()
        activity.acctAfterAuth(true, "")
        waitFor { ApiClient.isOnline }
    }

    /** The end of an online test: the link is no longer heard, and the logout forgets the link and its room. */
    fun logOut() {
        activity.stopNetListening()
        ApiClient.setSession("")
        AppSettings.clearAccount()
    }

    /** Focuses item [index] of the menu page on screen and double taps it. */
    fun open(index: Int) {
        activity.menu.selectItem(index, true)
        doubleTap()
    }

    /** 创建房间 on the hall page; true once the room's voice is heard coming up (that line, spoken whole). */
    fun createRoom(): Boolean {
        val m = mark
        open(1)
        hear("实时语音接通了。", m, 10000)
        return EchoTextToSpeech.heard.drop(m).contains("实时语音接通了。")
    }

    /** Types [text] into the focused text field, or on the app's own keyboard / number pad when that is open. */
    fun type(text: String) {
        val f = activity.currentFocus
        if (f is android.widget.EditText) f.append(text)
        else check(typeOnPad(activity, text)) { "no text field has focus" }
        idle(200)
    }

    /** The Enter key: on the app's own keyboard / number pad it presses 确定. */
    fun enter() {
        if (!confirmPad(activity)) key(KeyEvent.KEYCODE_ENTER)
        idle(500)
    }
}

/**
 * Typing on the app's own keyboard overlay (InputKeyboardView) or number pad (Keypad), as a user presses their keys:
 * each character is a press of the key that types it. False when neither is open; a character the open pad has no
 * key for is refused.
 */
fun typeOnPad(activity: MainActivity, text: String): Boolean {
    val kb = activity.inputKeyboard
    val pad = activity.keypad
    when {
        kb.isActive && kb.parent != null -> for (c in text) {
            require(c in ' '..'~') { "the keyboard has no key for $c" }
            kb.handleKey(RowItem(c.toString(), c.toString(), KeyType.CH, 1f))
        }
        pad.isActive && pad.parent != null -> for (c in text) {
            require(c in '0'..'9') { "the number pad has no key for $c" }
            pad.pressKey(SettingItem(c.toString(), c.toString(), KeyType.DIGIT))
        }
        else -> return false
    }
    return true
}

/** Presses 确定 on the open keyboard overlay or number pad; false when neither is open. */
fun confirmPad(activity: MainActivity): Boolean {
    val kb = activity.inputKeyboard
    val pad = activity.keypad
    when {
        kb.isActive && kb.parent != null -> kb.commitInput(true)
        pad.isActive && pad.parent != null -> pad.finishInput(true)
        else -> return false
    }
    return true
}

/** A second player of a test: one call of the stand-in's HTTP with [token], the data object of the reply. */
fun stubCall(srv: StubServer, method: String, path: String, token: String, body: Map<String, Any?>? = null): Map<*, *> {
    val c = URL("http://127.0.0.1:${srv.listeningPort}$path").openConnection() as HttpURLConnection
    c.requestMethod = method
    c.setRequestProperty("Authorization", "Bearer $token")
    if (body != null) { c.doOutput = true; c.outputStream.use { it.write(Gson().toJson(body).toByteArray()) } }
    val text = (if (c.responseCode < 300) c.inputStream else c.errorStream).readBytes().toString(Charsets.UTF_8)
    return Gson().fromJson(text, Map::class.java)["data"] as Map<*, *>
}

/** A second account on the stand-in (a guest login): its token and uid. */
fun stubGuest(srv: StubServer): Pair<String, String> =
    stubCall(srv, "POST", "/api/guest", "").let { it["token"] as String to ((it["user"] as Map<*, *>)["uid"] as String) }
