package com.torrato.ddz

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/**
 * The app's speaker: one ordered queue of speech items played over two lanes. Text goes through the
 * [mainChannel] lane to Android TextToSpeech (bound to the chosen engine package), one segment per
 * utterance id, and the engine's progress events drive the queue on. Recorded clips go through the
 * [activeJob] lane (MediaPlayer). Sound effects play on their own through SoundPool.
 *
 * Interrupt rule (see TtsTask): `flushQueue = true` drops queued speech and cuts in; `false` queues
 * behind what is playing. Everything runs on the main thread; calls from other threads are posted.
 *
 * Start it with [start] once, after AppSettings.init; release it with [shutdown].
 */
class AudioTrackManager(@JvmField val context: Context) {

    /** A recorded clip from the app's assets, played in the queue. */
    class AssetEntry(val path: String) : ChatItem()

    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /** The main engine. */
    @Volatile var tts: TextToSpeech? = null

    /** The backup engine (FallbackSpeakTask binds it); null when none is running. */
    @Volatile var ttsEngine: TextToSpeech? = null
    val fallbackTts: TextToSpeech? get() = ttsEngine

    /** Synthesised-speech lane (TextToSpeech). */
    @JvmField val mainChannel = Lane("tts")

    /** Recorded-clip lane (assets, recordings). */
    @JvmField val activeJob = Lane("voice")

    @JvmField val channelList: Lazy<Array<Lane>> = lazy { arrayOf(mainChannel, activeJob) }

    /** The one ordered queue; both lanes see it as `items`. */
    private val queue = ArrayDeque<LaneItem>()

    /** The item now playing, or null when idle. */
    private var current: LaneItem? = null

    /** The engine's init callback has come (whatever its status). */
    @Volatile var active = false

    /** The engine is up and speaks Chinese. */
    @Volatile var enabled2 = false

    /** The built-in neural engine is loaded (it is not, while its facade is missing). */
    @Volatile var ready = false

    /** Package of the engine in use. */
    @Volatile var currentText = ""

    /** Last status line, for the sound check. */
    @Volatile var status = ""

    /** Called once when the queue drains; the game flow waits on it. */
    var completion: (() -> Unit)? = null

    /** Token of the clip now playing; bumped for every clip. */
    @Volatile var queueSize = 0

    /** Asset path of the clip now playing. */
    @Volatile var currentAsset = ""

    private var utteranceSeq = 0
    private var clipPlayer: MediaPlayer? = null
    private var soundPool: SoundPool? = null
    private val sfxIds = ConcurrentHashMap<String, Int>()
    private val sfxPending = ConcurrentHashMap<Int, Float>()

    init {
        mainChannel.items = queue
        activeJob.items = queue
    }

    /** True while something is playing or queued: callers wait for the speaker to go quiet. */
    val isUnavailable: Boolean get() = current != null || queue.isNotEmpty()

    // ---------------------------------------------------------------- engine

    /** Binds the engine chosen in settings (blank = system default). [onSettled] gets (ok, message). */
    fun start(onSettled: ((Boolean, String) -> Unit)? = null) {
        onMain { buildTts(enginePackage(), onSettled) }
    }

    /** Rebinds the engine, e.g. after the user picked another one. */
    fun switchPackage(pkg: String, onSettled: ((Boolean, String) -> Unit)? = null) {
        onMain {
            runCatching { tts?.stop() }
            runCatching { tts?.shutdown() }
            tts = null
            active = false
            enabled2 = false
            buildTts(pkg, onSettled)
        }
    }

    private fun enginePackage(): String {
        val pkg = AppSettings.ttsEngine
        // "@neural" is the built-in engine; without it, speech goes through the system engine.
        return if (pkg.startsWith("@")) "" else pkg
    }

    private fun buildTts(pkg: String, onSettled: ((Boolean, String) -> Unit)?) {
        val settled = Ref.BooleanRef()
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val listener = TextToSpeech.OnInitListener { st -> onEngineInit(st, settled, onSettled, attrs, pkg) }
        GameLog.flow("播报 | 启动语音库 ${pkg.ifBlank { "系统默认" }}")
        tts = if (pkg.isNotBlank()) TextToSpeech(context, listener, pkg) else TextToSpeech(context, listener)
        mainHandler.postDelayed({
            if (!settled.element) GameLog.error("播报 | 语音库 10 秒没有回应")
            postOnce(settled, this, onSettled, false, "语音库没有回应。")
        }, 10000L)
    }

    /** The init callback's work (the same steps as TtsInitListener). */
    private fun onEngineInit(
        status: Int,
        settled: Ref.BooleanRef,
        onSettled: ((Boolean, String) -> Unit)?,
        attrs: AudioAttributes,
        pkg: String
    ) {
        active = true
        if (status != TextToSpeech.SUCCESS) {
            enabled2 = false
            setStatus("引擎没有启动", false)
            postOnce(settled, this, onSettled, false, "这个语音库没有启动成功，可能还没装好语音数据。")
            return
        }
        val langRet = runCatching { tts?.setLanguage(Locale.CHINA) }.getOrNull() ?: TextToSpeech.LANG_NOT_SUPPORTED
        if (langRet == TextToSpeech.LANG_MISSING_DATA || langRet == TextToSpeech.LANG_NOT_SUPPORTED) {
            enabled2 = false
            setStatus("没有中文语音", false)
            postOnce(settled, this, onSettled, false, "这个语音库里还没有中文语音数据，请先到系统的文字转语音设置里下载中文。")
            return
        }
        enabled2 = true
        runCatching { tts?.setAudioAttributes(attrs) }
        verifyVoiceAndPlay(0)
        applyParams(tts)
        val engPkg = runCatching { tts?.defaultEngine ?: "" }.getOrDefault("")
        currentText = pkg.ifBlank { engPkg }
        tts?.setOnUtteranceProgressListener(UtteranceCallback(1, this))
        postOnce(settled, this, onSettled, true, "")
        speakWarmup(this, false)
        setStatus("引擎就绪", true)
        // Text queued while the engine was starting is spoken now.
        if (current?.payload is TextPayload && mainChannel.voiceId.isEmpty()) speakSegment(mainChannel) else pump()
    }

    /** Makes sure a Chinese voice is selected on the engine. */
    fun verifyVoiceAndPlay(mode: Int) {
        val engine = tts ?: return
        runCatching {
            val v = engine.voice
            if (v == null || v.locale.language != "zh") {
                val zh = engine.voices?.firstOrNull { it.locale.language == "zh" && !it.isNetworkConnectionRequired }
                if (zh != null) engine.voice = zh
                GameLog.flow("播报 | 音色检查($mode)：${v?.name ?: "无"} → ${zh?.name ?: "没有中文音色"}")
            }
        }
    }

    /** Applies speech rate and pitch from settings. */
    fun applyParams(engine: TextToSpeech?) {
        engine ?: return
        runCatching { engine.setSpeechRate(AppSettings.rate.coerceIn(0.1f, currentSpeedCap())) }
        runCatching { engine.setPitch(AppSettings.pitch.coerceIn(0.25f, 4.0f)) }
    }

    /** Re-reads the settings the speaker uses. */
    fun reloadSettings() {
        applyParams(tts)
    }

    fun setStatus(text: String, ok: Boolean) {
        status = text
        GameLog.flow("播报 | 引擎状态：$text${if (ok) "" else "（不可用）"}")
    }

    /** Runs [task] on the main thread; [tag] only names it in the log. */
    fun schedule(tag: String, task: Runnable) {
        mainHandler.post {
            try { task.run() } catch (t: Throwable) { GameLog.error("播报 | $tag 出错：${t.message}") }
        }
    }

    fun schedule(tag: String, task: Function0<Any?>) = schedule(tag, Runnable { task() })

    /** Logs why speech failed; with [rebuild] the engine is bound again. */
    fun speakWithFlag(reason: String, rebuild: Boolean = false) {
        GameLog.error("播报 | $reason")
        if (rebuild) switchPackage(currentText.ifBlank { enginePackage() })
    }

    fun shutdown() {
        onMain {
            dropQueued()
            runCatching { tts?.shutdown() }
            runCatching { ttsEngine?.shutdown() }
            tts = null
            ttsEngine = null
            soundPool?.release()
            soundPool = null
            sfxIds.clear()
        }
    }

    // ---------------------------------------------------------------- queue

    /**
     * Queues [items]. [flushQueue] drops queued speech and cuts in; otherwise the items play after
     * what is queued. [force] speaks text even while speech output is switched off. [onBegin] runs
     * when the first item starts, [onDone] when the last one ends.
     */
    fun enqueueBroadcast(
        items: List<ChatItem>,
        flushQueue: Boolean = false,
        force: Boolean = false,
        onBegin: (() -> Unit)? = null,
        onDone: (() -> Unit)? = null
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { enqueueBroadcast(items, flushQueue, force, onBegin, onDone) }
            return
        }
        if (flushQueue) dropQueued()
        if (items.isEmpty()) {
            onBegin?.invoke()
            onDone?.invoke()
            return
        }
        val last = items.size - 1
        items.forEachIndexed { i, item ->
            queue.add(LaneItem(item, if (i == 0) onBegin else null, if (i == last) onDone else null, force))
        }
        pump()
    }

    /** Speaks one line; by default it cuts in. */
    fun speak(text: String, flushQueue: Boolean = true) {
        enqueueBroadcast(listOf(TextPayload(text)), flushQueue)
    }

    /** Stops all speech and clips, and drops the queue. */
    fun stop() {
        onMain { dropQueued() }
    }

    /** Drops queued items and cuts off what is playing (the completion callback stays). */
    private fun dropQueued() {
        queue.clear()
        current = null
        for (lane in channelList.value) {
            lane.sampleRate++
            lane.pending.clear()
            lane.voiceId = ""
            lane.speaking = false
            lane.pendingText = ""
        }
        runCatching { tts?.stop() }
        stopClip()
    }

    /** Starts the next item when nothing plays; fires [completion] when the queue has drained. */
    private fun pump() {
        while (current == null) {
            val item = queue.pollFirst()
            if (item == null) {
                val done = completion
                if (done != null) {
                    completion = null
                    done()
                }
                return
            }
            current = item
            runCatching { item.onBegin?.invoke() }
            val p = item.payload
            when {
                p is TextPayload -> startText(mainChannel, p.text, item.force)
                p is AssetEntry -> startClip(p.path)
                else -> {
                    GameLog.error("播报 | 不认识的播报条目 ${p.javaClass.simpleName}，跳过")
                    finishItem()
                }
            }
        }
    }

    private fun finishItem() {
        val item = current ?: return
        current = null
        runCatching { item.onDone?.invoke() }
        pump()
    }

    // ---------------------------------------------------------------- speech lane

    /** Text clean-up: polyphones, English words, control characters. */
    fun cleanText(text: String): String {
        val t = WordTransliterator.transliterate(HomophoneReplacer.replaceWords(text))
        return t.replace(Regex("[\\u0000-\\u001F]+"), " ").trim()
    }

    /** Cuts text at sentence ends into pieces the engine takes in one utterance. */
    fun segmentText(text: String): List<String> {
        val max = runCatching { TextToSpeech.getMaxSpeechInputLength() }.getOrDefault(4000).coerceAtMost(400)
        val out = ArrayList<String>()
        val sb = StringBuilder()
        for (ch in text) {
            sb.append(ch)
            val end = ch == '。' || ch == '！' || ch == '？' || ch == '；' || ch == '\n' || ch == '!' || ch == '?'
            if ((end && sb.length >= 40) || sb.length >= max) {
                if (sb.isNotBlank()) out.add(sb.toString().trim())
                sb.setLength(0)
            }
        }
        if (sb.isNotBlank()) out.add(sb.toString().trim())
        return out
    }

    private fun startText(lane: Lane, text: String, force: Boolean) {
        val clean = cleanText(text)
        if (clean.isEmpty() || (lane.isDisabled && !force)) {
            finishItem()
            return
        }
        lane.text = clean
        lane.lastText = clean
        lane.pending = ArrayDeque(segmentText(clean))
        speakSegment(lane)
    }

    /** Hands the next segment of [lane] to the engine, or ends the item when none is left. */
    private fun speakSegment(lane: Lane) {
        val engine = tts
        if (engine == null || !enabled2) {
            if (engine != null && !active) return // still starting: onEngineInit picks it up
            GameLog.error("播报 | 语音库不可用，这句没念：${lane.text.take(24)}")
            lane.pending.clear()
            lane.speaking = false
            finishItem()
            return
        }
        val seg = lane.pending.pollFirst()
        if (seg == null) {
            lane.speaking = false
            lane.voiceId = ""
            finishItem()
            return
        }
        val id = "u${lane.sampleRate}_${++utteranceSeq}"
        lane.voiceId = id
        lane.pendingText = seg
        lane.speaking = true
        lane.lastSpeakMs = SystemClock.uptimeMillis()
        val params = Bundle()
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, AppSettings.volume.coerceIn(0f, 1f))
        val r = runCatching { engine.speak(seg, TextToSpeech.QUEUE_FLUSH, params, id) }.getOrDefault(TextToSpeech.ERROR)
        if (r != TextToSpeech.SUCCESS) {
            GameLog.error("播报 | 合成器拒绝发声（speak 返回 $r）：${seg.take(24)}")
            lane.voiceId = ""
            mainHandler.post { if (lane.voiceId.isEmpty() && current != null) speakNext(lane) }
            return
        }
        // An engine that never reports back must not hold the queue: move on after a generous wait.
        val waitMs = 4000L + seg.length * 450L
        mainHandler.postDelayed({
            if (lane.voiceId == id) {
                GameLog.error("播报 | 看门狗：超时没回来，跳过：${seg.take(24)}")
                runCatching { engine.stop() }
                lane.voiceId = ""
                speakNext(lane)
            }
        }, waitMs)
    }

    /** Engine progress, from [UtteranceCallback] on the engine's thread. */
    fun onUtteranceEvent(kind: Int, utteranceId: String, event: Int) {
        mainHandler.post {
            val lane = mainChannel
            if (kind != 1 || utteranceId != lane.voiceId) return@post
            when (event) {
                EVENT_START -> markSpeechStarted(lane, "引擎")
                EVENT_DONE -> { lane.voiceId = ""; speakNext(lane) }
                EVENT_ERROR -> {
                    GameLog.error("播报 | 引擎报错：${lane.pendingText.take(24)}")
                    lane.voiceId = ""
                    speakNext(lane)
                }
                else -> Unit
            }
        }
    }

    fun markSpeechStarted(lane: Lane, tag: String) {
        lane.startedAt = SystemClock.uptimeMillis()
        lane.pendingText = ""
        lane.speaking = true
        lane.note = tag
    }

    /** The lane finished its current piece: next segment, or the next item. */
    fun speakNext(lane: Lane) {
        onMain {
            if (lane === mainChannel && lane.pending.isNotEmpty()) {
                speakSegment(lane)
            } else {
                lane.speaking = false
                lane.voiceId = ""
                if (lane === activeJob) stopClip()
                if (ownsCurrent(lane)) finishItem() else pump()
            }
        }
    }

    fun advance(lane: Lane) = speakNext(lane)

    fun playNext(lane: Lane) = speakNext(lane)

    /** Ends the lane's current item at once. */
    fun completeSpeech(lane: Lane) {
        onMain {
            lane.pending.clear()
            lane.voiceId = ""
            lane.speaking = false
            if (ownsCurrent(lane)) finishItem()
        }
    }

    /** Cuts off the lane's output and moves the queue on. */
    fun resetJob(lane: Lane) {
        onMain {
            lane.sampleRate++
            lane.pending.clear()
            lane.voiceId = ""
            lane.speaking = false
            if (lane === activeJob) stopClip() else runCatching { tts?.stop() }
            if (ownsCurrent(lane)) finishItem()
        }
    }

    fun reportError(lane: Lane, msg: String) {
        GameLog.error("播报 | ${lane.label}：$msg")
        lane.errorCount++
        completeSpeech(lane)
    }

    private fun ownsCurrent(lane: Lane): Boolean {
        val p = current?.payload ?: return false
        return if (lane === activeJob) p is AssetEntry else p !is AssetEntry
    }

    // ---------------------------------------------------------------- clip lane

    private fun startClip(path: String) {
        val lane = activeJob
        val token = ++queueSize
        currentAsset = path
        lane.speaking = true
        lane.startedAt = SystemClock.uptimeMillis()
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            val file = File(path)
            if (file.isAbsolute && file.isFile) {
                mp.setDataSource(path)
            } else {
                context.assets.openFd(path).use { afd -> mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length) }
            }
            val v = AppSettings.voiceVolume.coerceIn(0f, 1f)
            mp.setVolume(v, v)
            mp.setOnPreparedListener { if (token == queueSize) it.start() }
            mp.setOnCompletionListener { if (token == queueSize) speakNext(lane) }
            mp.setOnErrorListener { _, what, extra ->
                if (token == queueSize) {
                    GameLog.error("播报 | 录音片段放不出来（$what/$extra）：$path")
                    speakNext(lane)
                }
                true
            }
            clipPlayer = mp
            mp.prepareAsync()
        } catch (t: Throwable) {
            GameLog.error("播报 | 找不到录音片段 $path：${t.message}")
            runCatching { mp.release() }
            lane.speaking = false
            mainHandler.post { if (token == queueSize) speakNext(lane) }
        }
    }

    private fun stopClip() {
        val mp = clipPlayer ?: return
        clipPlayer = null
        queueSize++
        runCatching { mp.stop() }
        runCatching { mp.release() }
        currentAsset = ""
    }

    // ---------------------------------------------------------------- sound effects

    private fun pool(): SoundPool {
        soundPool?.let { return it }
        val p = SoundPool.Builder()
            .setMaxStreams(8)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        p.setOnLoadCompleteListener { sp, id, st ->
            val vol = sfxPending.remove(id)
            if (st == 0 && vol != null) sp.play(id, vol, vol, 1, 0, 1f)
        }
        soundPool = p
        return p
    }

    /** Plays the sound effect [name] (loaded from assets on first use) at [volume] × the sfx volume. */
    fun playSound(name: String, volume: Float = 1f, rate: Float = 1f) {
        if (name.isBlank()) return
        val path = resolveSfxPath(name)
        val v = (volume * AppSettings.soundEffectVolume).coerceIn(0f, 1f)
        val r = if (rate <= 0f) 1f else rate.coerceIn(0.5f, 2f)
        try {
            val p = pool()
            val id = sfxIds[path]
            if (id != null) {
                if (id != 0) p.play(id, v, v, 1, 0, r)
                return
            }
            val loaded = context.assets.openFd(path).use { afd -> p.load(afd, 1) }
            sfxIds[path] = loaded
            if (loaded != 0) sfxPending[loaded] = v
        } catch (t: Throwable) {
            sfxIds[path] = 0
            GameLog.error("音效 | 找不到 $path：${t.message}")
        }
    }

    /** Asset path of the sfx [key], "" when the app has none. */
    fun getString(key: String): String {
        val path = resolveSfxPath(key)
        return if (runCatching { context.assets.openFd(path).close() }.isSuccess) path else ""
    }

    private inline fun onMain(crossinline block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }

    companion object {
        const val EVENT_START = 0
        const val EVENT_DONE = 1
        const val EVENT_ERROR = 2
        const val EVENT_STOP = 3

        /** Highest rate handed to the system engine; more speed needs time-stretching. */
        @JvmStatic
        fun currentSpeedCap(): Float = 3.0f

        /** Asset path of a named sound: a path stays as it is, a bare name lives in sfx/. */
        @JvmStatic
        fun assetPath(name: String): String =
            if (name.contains('/') || name.contains('.')) name else "sfx/$name.ogg"

        @JvmStatic
        fun resolveSfxPath(name: String): String = assetPath(name)

        /** Reports the engine's start result once, on the main thread. */
        @JvmStatic
        fun postOnce(
            settled: Ref.BooleanRef,
            owner: AudioTrackManager,
            onSettled: ((Boolean, String) -> Unit)?,
            ok: Boolean,
            msg: String
        ) {
            if (settled.element) return
            settled.element = true
            if (!ok && msg.isNotEmpty()) GameLog.error("播报 | $msg")
            if (onSettled != null) owner.mainHandler.post { onSettled(ok, msg) }
        }

        /** A silent empty utterance that wakes the engine process and its audio path. */
        @JvmStatic
        fun speakWarmup(owner: AudioTrackManager, force: Boolean) {
            val engine = owner.tts ?: return
            if (!owner.enabled2 && !force) return
            // Skipped while speech plays: QUEUE_FLUSH would cut it off.
            if (owner.mainChannel.voiceId.isNotEmpty()) return
            val params = Bundle()
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0f)
            runCatching { engine.speak("", TextToSpeech.QUEUE_FLUSH, params, "warmup") }
        }

        @JvmStatic
        fun speakWithFlag(owner: AudioTrackManager, reason: String, rebuild: Boolean, @Suppress("UNUSED_PARAMETER") mask: Int) =
            owner.speakWithFlag(reason, rebuild)

        /** Plays a loaded SoundPool sound; an id of null or 0 means it did not load. */
        @JvmStatic
        fun playSoundEffect(pool: SoundPool, soundId: Int?, left: Float, right: Float, name: String, asset: String) {
            if (soundId == null || soundId == 0) {
                GameLog.error("音效 | $name 没加载上（$asset）")
                return
            }
            pool.play(soundId, left, right, 1, 0, 1f)
        }

        /** Static form with a default mask, as the compiled callers use it. */
        @JvmStatic
        fun enqueueBroadcast(
            owner: AudioTrackManager,
            items: List<ChatItem>,
            flushQueue: Boolean,
            force: Boolean,
            onBegin: (() -> Unit)?,
            onDone: (() -> Unit)?,
            @Suppress("UNUSED_PARAMETER") mask: Int
        ) = owner.enqueueBroadcast(items, flushQueue, force, onBegin, onDone)

        /** Static form with a default mask, as the compiled callers use it (0 means the default). */
        @JvmStatic
        fun playSound(owner: AudioTrackManager, name: String, volume: Float, rate: Float, @Suppress("UNUSED_PARAMETER") mask: Int) =
            owner.playSound(name, if (volume == 0f) 1f else volume, if (rate == 0f) 1f else rate)
    }
}

typealias Speaker = AudioTrackManager

/** The clip item under the name PlayerList uses. */
typealias AssetItem = AudioTrackManager.AssetEntry
