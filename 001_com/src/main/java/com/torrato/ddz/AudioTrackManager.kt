package com.torrato.ddz

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaMetadataRetriever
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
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

    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /** The main engine. */
    @Volatile var tts: TextToSpeech? = null

    /** The backup engine (FallbackSpeakTask binds it); null when none is running. */
    @Volatile var ttsEngine: TextToSpeech? = null
    var fallbackTts: TextToSpeech?
        get() = ttsEngine
        set(value) { ttsEngine = value }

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

    /** Asset path of the clip now playing; null once its play has started or failed. */
    @Volatile var currentAsset: String? = ""

    private var utteranceSeq = 0
    private var clipPlayer: MediaPlayer? = null
    var soundPool: SoundPool? = null
    private val sfxIds = ConcurrentHashMap<String, Int>()

    init {
        mainChannel.items = queue
        activeJob.items = queue
    }

    /** True while something is playing or queued: callers wait for the speaker to go quiet. */
    @get:JvmName("isBusy")
    val isUnavailable: Boolean get() = current != null || queue.isNotEmpty()

    fun isUnavailable(): Boolean = isUnavailable

    // ---------------------------------------------------------------- engine

    /** Binds the engine chosen in settings (blank = system default). [onSettled] gets (ok, message). */
    fun start(onSettled: ((Boolean, String) -> Unit)? = null) {
        onMain { buildTts(enginePackage(), onSettled) }
        // The keep-warm beat runs from start until shutdown.
        mainHandler.removeCallbacks(tick)
        mainHandler.postDelayed(tick, cacheTtlMs)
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
        GameLog.flow("播报 | 启动语音库 ${pkg.ifBlank { "系统默认" }}")
        if (pkg == "@neural") {
            // The built-in engine loads its voice off the main thread; BuildSettleTask settles it or times out.
            Thread(BuildSettleTask(this, settled, onSettled ?: { _, _ -> })).start()
            mainHandler.postDelayed(BuildSettleTask(settled, this, onSettled ?: { _, _ -> }), cacheTtlMs)
            return
        }
        val listener = TextToSpeech.OnInitListener { st -> onEngineInit(st, settled, onSettled, attrs, pkg) }
        tts = if (pkg.isNotBlank()) TextToSpeech(context, listener, pkg) else TextToSpeech(context, listener)
        val built = tts
        mainHandler.postDelayed({
            if (!settled.element) GameLog.error("播报 | 语音库 ${cacheTtlMs / 1000} 秒没有回应")
            if (!settled.element && tts === built) {
                // The engine never answered: stop holding text queued for it.
                active = true
                if (current?.payload is TextPayload && mainChannel.voiceId.isEmpty()) speakSegment(mainChannel)
            }
            postOnce(settled, this, onSettled, false, "语音库没有回应。")
        }, cacheTtlMs)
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
        // The voice chosen on 选择音色, when this library has it.
        AppSettings.getTtsVoice().substringAfter('#').takeIf { it.isNotBlank() }?.let { loadVoice(it, false) }
        applyParams(tts)
        val engPkg = runCatching { tts?.defaultEngine ?: "" }.getOrDefault("")
        currentText = pkg.ifBlank { engPkg }
        tts?.setOnUtteranceProgressListener(UtteranceCallback(1, this))
        postOnce(settled, this, onSettled, true, "")
        speakWarmup(this, false)
        setStatus("引擎就绪", true)
        // As TtsInitListener: the silent self-check (SoundCheckTask) at 2.5 s, the idle pre-synthesis at 8 s.
        mainHandler.postDelayed(TeaTask(9, this), 8000L)
        mainHandler.postDelayed(TeaTask(8, this), 2500L)
        // Text queued while the engine was starting is spoken now.
        if (current?.payload is TextPayload && mainChannel.voiceId.isEmpty()) speakSegment(mainChannel) else pump()
    }

    /** How long the engine may take to start (onInit), and the keep-warm period of [tick]. */
    @JvmField var cacheTtlMs = 10000L

    /** Uptime when the queue last drained; 0 makes the next [tick] wake the engine at once (e.g. after the audio route changed). */
    @Volatile var idleSinceMs = 0L

    val handler: Handler get() = mainHandler

    /** Keep-warm beat: once the speaker has been quiet for [cacheTtlMs], a silent warm-up wakes the engine and its audio path; it repeats every [cacheTtlMs]. */
    @JvmField val tick: Runnable = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            if (current == null && now - idleSinceMs >= cacheTtlMs) {
                speakWarmup(this@AudioTrackManager, false)
                idleSinceMs = now
            }
            mainHandler.postDelayed(this, cacheTtlMs)
        }
    }

    /** The executor engine calls run on; a task queued on an executor that has since been replaced is skipped (BackgroundTask2 kind 5). */
    @Volatile var engineCall = TaskExecutor(Executors.newSingleThreadExecutor { r -> Thread(r, "tts-engine") })

    /** Logs an engine call [key] that held its thread for a second or more. */
    fun checkSlowCall(key: String, elapsedMs: Long) {
        if (elapsedMs >= 1000L) GameLog.error("播报 | 引擎调用 $key 用了 ${elapsedMs}ms")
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

    /** Does for the backup engine what [verifyVoiceAndPlay] does for the main one: the chosen voice, else a Chinese one. */
    fun initMirrorVoice() {
        val engine = ttsEngine ?: return
        runCatching {
            val want = AppSettings.getTtsVoice().substringAfter('#')
            val named = if (want.isBlank()) null else engine.voices?.firstOrNull { it.name == want }
            val v = engine.voice
            val pick = named ?: if (v == null || v.locale.language != "zh")
                engine.voices?.firstOrNull { it.locale.language == "zh" && !it.isNetworkConnectionRequired } else null
            if (pick != null) engine.voice = pick
            GameLog.flow("播报 | 备用引擎音色：${v?.name ?: "无"} → ${(pick ?: v)?.name ?: "没有中文音色"}")
        }
    }

    /** Applies speech rate and pitch from settings. */
    fun applyParams(engine: TextToSpeech?) {
        engine ?: return
        // The rate step's real speed on this library (step 2 = its top speed); past the cap self-play stretches.
        runCatching { engine.setSpeechRate(AppSettings.getEffectiveRate().coerceIn(0.1f, currentSpeedCap())) }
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
        mainHandler.removeCallbacks(tick)
        onMain {
            dropQueued()
            runCatching { tts?.shutdown() }
            runCatching { ttsEngine?.shutdown() }
            tts = null
            ttsEngine = null
            soundPool?.release()
            soundPool = null
            sfxIds.clear()
            runCatching { pcmTrack?.release() }
            pcmTrack = null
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
        // 等待播报结束 (queue): a new line waits for the one being said instead of cutting it off.
        if (flushQueue && !AppSettings.isQueueOn()) dropQueued()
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
                idleSinceMs = SystemClock.uptimeMillis()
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
                p is AssetEntry -> startClip(p.asset)
                p is PlayParams -> startVoiceMessage(p)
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
        val clean = cleanText(HotTextStore.rewrite(text))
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
        val builtin = useBuiltin()
        if (!builtin && (engine == null || !enabled2)) {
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
        lane.pendingText = seg
        lane.speaking = true
        lane.lastSpeakMs = SystemClock.uptimeMillis()
        lastActivityTime = lane.lastSpeakMs
        // Self-play (自播): synthesise to PCM and play it on our own track, time-stretched past
        // what the engine's rate reaches. The built-in engine always goes this way.
        val stretch = AppSettings.getTempo() / currentSpeedCap()
        if (builtin || (selfPlay && stretch > 1.01f)) {
            val id = "s${lane.sampleRate}_${++utteranceSeq}"
            lane.voiceId = id
            lane.rate = if (builtin) 1f else currentSpeedCap()
            cacheExecutor.execute(
                SynthesisTask(lane.sampleRate, lane, this, seg, builtin, lane.rate, if (builtin) AppSettings.getTempo() else 1f, if (builtin) null else engine, id)
            )
            return
        }
        speakRealtime(lane, seg)
    }

    /** A delayed continuation of [lane] (LaneSpeakTask): speaks [text] live while the lane is still on it. */
    fun speak(lane: Lane, text: String, @Suppress("UNUSED_PARAMETER") step: Int, enabled: Boolean, @Suppress("UNUSED_PARAMETER") depth: Int) {
        if (!enabled && lane.isDisabled) return
        speakRealtime(lane, text)
    }

    /** Speaks [seg] live through the engine; its progress events move the lane on. */
    fun speakRealtime(lane: Lane, seg: String) {
        val engine = tts
        if (engine == null || !enabled2 || seg.isBlank()) {
            if (seg.isNotBlank()) GameLog.error("播报 | 语音库不可用，这句没念：${seg.take(24)}")
            lane.voiceId = ""
            speakNext(lane)
            return
        }
        if (AppSettings.getTempo() / currentSpeedCap() > 1.01f) backfill(seg)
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
            if (hasVoiceConfig()) {
                onRejected(lane, "引擎拒收（speak 返回 $r）")
                return
            }
            // Parked until the rebuilt engine is back (SpeakerResultCallback case 0 flushes it).
            synchronized(jobQueue) {
                if (jobQueue.size >= historyLimit) jobQueue.removeFirst()
                if (jobQueue.none { it.first == seg }) jobQueue.addLast(Pair(seg, SystemClock.uptimeMillis()))
            }
            playQueue.add(id)
            rebuildTts("合成器拒收（speak 返回 $r）", false) { ok, err -> SpeakerResultCallback(0, this).invoke(ok, err) }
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
        // Synthesis to a file (self-play, backup engine) waits on its latch.
        if (event != EVENT_START) activeStreams.remove(utteranceId)?.countDown()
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
        val clip = p is AssetEntry || p is PlayParams
        return if (lane === activeJob) clip else !clip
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
        // Decode results: waiting plays start, failed decodes are retried (SoundLoadListener).
        p.setOnLoadCompleteListener(SoundLoadListener(this))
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
                if (id != 0 && completedKeys.contains(id)) p.play(id, v, v, 1, 0, r)
                return
            }
            val loaded = loadAssetSound(this, p, path)
            sfxIds[path] = loaded
            if (loaded != 0) pendingPlays[loaded] = { p.play(loaded, v, v, 1, 0, r) }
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

    // ---------------------------------------------------------------- voice messages

    /** Finds the local file of voice message number [order] (set by the chat that shows them). */
    var voiceMessageFile: ((Int) -> File?)? = null

    /** Generation of the voice message being fetched or played; a download that comes back under another one is dropped (VoicePlaybackTask). */
    @Volatile var retryCount3 = 0

    /** The player of the voice message now playing, and its loudness boost (VoicePlaybackTask kind 4). */
    @Volatile var mediaPlayer: MediaPlayer? = null
    @Volatile var loudnessEnhancer: android.media.audiofx.LoudnessEnhancer? = null

    /** True while a voice message plays. */
    @Volatile var soundPlaying = false

    /** True while a voice message holds the room music down; cleared when it ends or fails. */
    @Volatile var duckBgm = false

    /** Player gain of a voice message at voice volume 1 (the part above 1 goes to the loudness boost). */
    @JvmField var baseRate = 1f

    /** The current output gain of speech (lowered while something ducks it). */
    val volume: Float get() = outputGain

    /** Stops and frees the voice-message player and its boost. */
    fun releaseAudio() {
        val mp = mediaPlayer
        mediaPlayer = null
        soundPlaying = false
        loudnessEnhancer?.let { le -> loudnessEnhancer = null; runCatching { le.release() } }
        if (mp != null) {
            runCatching { mp.stop() }
            runCatching { mp.release() }
        }
    }

    /** A voice message in the queue (after its description): its file, fetched off the main thread by [voiceMessageFile], plays. */
    private fun startVoiceMessage(p: PlayParams) = Thread {
        val file = voiceMessageFile?.invoke(p.count)
        mainHandler.post {
            if (file == null || !file.isFile) {
                GameLog.error("播报 | 第 ${p.count} 条语音（${p.ratio} 秒）找不到本地文件，跳过")
                finishItem()
            } else startClip(file.absolutePath)
        }
    }.start()

    // ---------------------------------------------------------------- items and card calls

    /** The speech lane's state, for callers that ask whether the reader is speaking. */
    val state: Lane get() = mainChannel

    fun say(text: String, interrupt: Boolean) = speak(text, interrupt)

    /** Speaks a line at the speech volume in force (SrvRoomCallback's text results). */
    fun speakAtCurrentVolume(text: String, interrupt: Boolean) = speak(text, interrupt)

    fun speakItems(items: List<ChatItem>, interrupt: Boolean) = enqueueBroadcast(items, interrupt)

    fun speakPages(items: List<ChatItem>, interrupt: Boolean) = enqueueBroadcast(items, interrupt)

    fun speakLines(lines: List<ChatItem>, interrupt: Boolean) = enqueueBroadcast(lines, interrupt)

    fun announce(items: List<ChatItem>, interrupt: Boolean) = enqueueBroadcast(items, interrupt)

    fun playCue(name: String) = playSound(name)

    /** The pending "enter" sound task (EnterDelayTask clears it when it runs); null when none. */
    @Volatile var audioSession: Runnable? = null

    /** Cuts off what [lane] is saying (DelayedTask 4: the old voice before a switch). */
    fun stopChannel(lane: Lane) = resetJob(lane)

    /** Speaks the sentences held back while the engine was down. */
    fun flushPendingWords() = flushPending(this, "引擎恢复")

    /** Pre-synthesises the prewarm lines into the cache, once the voice is ready. */
    fun warmUpCache() = onMain { onPrewarmTick(0) }

    /** How long the self-play track gets before a stall check (PostedRunnable 3). */
    @JvmField var frameMs = 400L
    /** Playback head of the self-play track at the last stall check; -1 when none. */
    @Volatile private var stallHead = -1

    /**
     * Stall check of the self-play [track] of [lane] under token [seq]: while it plays, its head must
     * have moved since the last check [waitMs] ago, else the lane is failed and moves on.
     */
    fun checkTrackStall(lane: Lane, seq: Int, track: AudioTrack?, waitMs: Long) {
        if (track == null || seq != lane.sampleRate || !lane.speaking) { stallHead = -1; return }
        if (track.playState != AudioTrack.PLAYSTATE_PLAYING) { stallHead = -1; return }
        val head = runCatching { track.playbackHeadPosition }.getOrDefault(-1)
        if (head >= 0 && head == stallHead) {
            stallHead = -1
            reportError(lane, "自播轨道 ${waitMs}ms 没动，跳过")
            return
        }
        stallHead = head
        mainHandler.postDelayed(PostedRunnable(this, lane, seq, track, 4), waitMs)
    }

    private val assetDirs = ConcurrentHashMap<String, Set<String>>()

    /** Whether the app's assets hold [path] (directory listings are cached). */
    fun assetExists(path: String): Boolean {
        val dir = path.substringBeforeLast('/', "")
        val names = assetDirs.getOrPut(dir) { runCatching { context.assets.list(dir)?.toSet() }.getOrNull() ?: emptySet() }
        return path.substringAfterLast('/') in names
    }

    /** Asset path of the recorded card call [key] in [pack] and [gender]. */
    fun cardClipPath(pack: CardPack, gender: Gender, key: String): String =
        "voice/${pack.key}/${if (gender == Gender.FEMALE) "female" else "male"}/$key.ogg"

    /** The first of [keys] recorded in [pack]/[gender], as a clip item; null when none is, or recorded calls are off. */
    fun findClip(pack: CardPack, gender: Gender, vararg keys: String): ChatItem? {
        if (!AppSettings.isRecCards()) return null
        for (k in keys) {
            val path = cardClipPath(pack, gender, k)
            if (assetExists(path)) return AssetEntry(path)
        }
        return null
    }

    /** A clip of the current pack and voice under [key], or null. */
    fun resolveKey(key: String): ChatItem? = findClip(AppSettings.getCardPack(), AppSettings.getVoiceGender(), key)

    /** Asset path of the sound effect [name], or null when the app has none. */
    fun soundUri(name: String): String? = getString(name).ifEmpty { null }

    /** Forgets the cached asset listings, after the card pack or voice changed. */
    fun refreshVoiceMap() = assetDirs.clear()

    /** The engine's offline Chinese voices. */
    fun listVoices(): List<android.speech.tts.Voice> {
        val engine = tts ?: return emptyList()
        return runCatching { engine.voices }.getOrNull().orEmpty()
            .filter { it.locale.language == "zh" && !it.isNetworkConnectionRequired }
            .sortedBy { it.name }
    }

    /** Logs the speed chain: engine rate, cap, playback stretch and the measured synthesis cost. */
    fun logRateStatus() {
        val tempo = AppSettings.getTempo()
        val cap = currentSpeedCap()
        GameLog.flow(
            "语速 | 档位 ${AppSettings.getRate()}，目标 ${"%.2f".format(tempo)}×，引擎封顶 ${"%.2f".format(cap)}×，" +
                "播放拉伸 ${"%.2f".format((tempo / cap).coerceAtLeast(1f))}×（${AppSettings.getWsolaMode()}），" +
                "合成水位 ${lastCheckMs}ms，自播${if (selfPlay) "开" else "关"}，引擎 ${currentText.ifBlank { "系统默认" }}"
        )
    }

    // ---------------------------------------------------------------- generated tones

    /** The tone track now playing (ToneWaveformPlayer sets and clears it). */
    @Volatile var audioTrack: AudioTrack? = null

    /**
     * The channel test: a 1 s 660 Hz tone on the left (1), right (2) or both (0) channels, on the
     * output device [deviceId] when it is > 0.
     */
    fun playTone(channelMode: Int, deviceId: Int) {
        Thread(ToneWaveformPlayer(44100, this, 660.0, channelMode, deviceId, 200), "tone").start()
    }

    // ---------------------------------------------------------------- ducking

    /** Ticket of the running duck curve; a new duck supersedes the old one. */
    @Volatile var attempts = 0
    @Volatile private var outputGain = 1f

    /** Gain on our own outputs (self-play track and clips); the user's volumes stay as set. */
    fun setVolume(gain: Float) {
        outputGain = gain.coerceIn(0f, 1f)
        runCatching { pcmTrack?.setVolume(outputGain) }
        val v = AppSettings.voiceVolume.coerceIn(0f, 1f) * outputGain
        runCatching { clipPlayer?.setVolume(v, v) }
    }

    /** Dips our output to silence for 580 ms while the audio route is switched (VolumeFadeRunnable). */
    fun extendQuietWindow() {
        onMain {
            val ticket = ++attempts
            mainHandler.post(VolumeFadeRunnable(ticket, this, SystemClock.uptimeMillis(), Ref.BooleanRef()))
        }
    }

    fun yieldAudio() = extendQuietWindow()

    // ---------------------------------------------------------------- self-play: synthesis and cache

    /** Speech beyond the engine's rate is synthesised, stretched and played by us (自播). */
    @Volatile var selfPlay = true
    /** Stream the built-in engine's output chunk by chunk. */
    @Volatile var useAudioFocus = true
    /** Segments synthesised ahead of the one playing. */
    @JvmField var fanoutCount = 2
    @Volatile var pendingCount = 0
    @Volatile var warmupSeq = 0
    @Volatile var lastActivityTime = 0L
    /** Seconds of streamed audio kept for the cache, per Hz of output. */
    @JvmField var fadeStepCount = 30

    @JvmField val cacheExecutor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "tts-synth") }
    @JvmField val timerExecutor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "tts-backfill") }
    @JvmField val lazyDefaults: Lazy<ExecutorService> = lazy { Executors.newSingleThreadExecutor { r -> Thread(r, "tts-warm") } }
    private val playExecutor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "tts-play") }

    /** Utterance id → latch of a synthesis to file waiting for the engine's onDone. */
    @JvmField val activeStreams = ConcurrentHashMap<String, CountDownLatch>()
    /** Texts being pre-synthesised. */
    @JvmField val activeSessions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Texts queued for back-fill. */
    @JvmField val dedupKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var isSeeking = false
    /** How long a back-fill synthesis may take. */
    @JvmField var cacheWindowMs2 = 15000L

    /** Moving average of the synthesis cost of longer sentences (ms). */
    @Volatile var lastCheckMs = 0L
    /** Sentences left that get a longer wait after a failure. */
    @Volatile var boostWindows = 0
    /** Cap of the synthesis wait for longer sentences. */
    @JvmField var stallMs = 6000L
    /** Sentences at least this long feed the cost average. */
    @JvmField var queueLimit = 8
    /** Until then synthesis is cooling down and sentences are spoken live. */
    @Volatile var busyUntilMs = 0L
    /** Sentences in a row that came out empty. */
    @Volatile var errorCode = 0
    /** A rate calibration is running. */
    @Volatile var busy = false
    private var shortFails = 0

    /** Limits of the synthesised-PCM cache: entries, and total PCM bytes (the byte cap is guessed). */
    @JvmField var maxLen = 160
    @JvmField var maxFileBytes = 24L * 1024 * 1024

    /** The synthesised-PCM cache, least recently used first. */
    @JvmField val audioBridge = BoundedLruCache(this)
    private val pcmCache: BoundedLruCache get() = audioBridge

    fun buildCacheKey(rate: Float, text: String, builtin: Boolean): String {
        val voice = if (builtin) "n:" + BuiltinTtsEngine.currentVoiceId else "s:" + currentText + "/" + runCatching { tts?.voice?.name }.getOrNull()
        return voice + "|" + String.format(Locale.ROOT, "%.2f", rate) + "|" + AppSettings.getPitch() + "|" + text
    }

    fun loadCachedSound(key: String, @Suppress("UNUSED_PARAMETER") text: String): PcmResult? = synchronized(pcmCache) { pcmCache[key] }

    fun cacheSynthesized(key: String, text: String, clip: PcmResult) {
        if (clip.pcm.isEmpty()) return
        synchronized(pcmCache) { pcmCache[key] = clip }
        activeSessions.remove(text)
    }

    fun clearSoundCache() = synchronized(pcmCache) { pcmCache.clear() }

    /**
     * Has [engine] synthesise [text] into a WAV in the cache folder and reads it back as PCM; null
     * when the engine refuses, [waitMs] passes or [cancelled] turns true. Runs off the main thread.
     */
    fun synthesizePcm(engine: TextToSpeech, text: String, id: String, waitMs: Long, cancelled: (() -> Boolean)? = null): PcmResult? {
        val sink = File(context.cacheDir, "tts_$id.wav")
        runCatching { sink.delete() }
        val latch = CountDownLatch(1)
        activeStreams[id] = latch
        try {
            val params = Bundle()
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f)
            val ok = runCatching { engine.synthesizeToFile(text, params, sink, id) == TextToSpeech.SUCCESS }.getOrDefault(false)
            if (!ok) return null
            var left = waitMs
            while (left > 0) {
                val step = minOf(40L, left)
                if (runCatching { latch.await(step, TimeUnit.MILLISECONDS) }.getOrDefault(false)) break
                left -= step
                if (cancelled?.invoke() == true) return null
            }
            if (left <= 0) return null
            val wav = AudioEncoder.parseWav(runCatching { sink.readBytes() }.getOrNull() ?: return null) ?: return null
            if (wav.pcm.isEmpty()) return null
            return wav
        } finally {
            activeStreams.remove(id)
            runCatching { sink.delete() }
        }
    }

    fun speakWithTimeout(engine: TextToSpeech, text: String, id: String, waitMs: Long): PcmResult? = synthesizePcm(engine, text, id, waitMs)

    fun renderToPcm(engine: TextToSpeech, text: String, id: String, waitMs: Long): PcmResult? = synthesizePcm(engine, text, id, waitMs)

    fun synthesizeAndWait(engine: TextToSpeech, text: String, id: String, waitMs: Long = stallMs, cancelled: (() -> Boolean)? = null): PcmResult? =
        synthesizePcm(engine, text, id, waitMs, cancelled)

    /** A sentence whose synthesis failed: three in a row cool synthesis down for 30 s. */
    fun noteShortText(text: String) {
        shortFails++
        if (shortFails >= 3) {
            shortFails = 0
            busyUntilMs = SystemClock.uptimeMillis() + 30000L
            GameLog.error("加速 | 连续合成失败，30 秒内直接交引擎实时念（最后一句：${text.take(16)}）")
        }
    }

    /** After a failure the next sentences get a longer synthesis wait. */
    fun boostFromText(@Suppress("UNUSED_PARAMETER") text: String) {
        boostWindows = 3
    }

    fun markSynthesisOk() {
        shortFails = 0
        if (boostWindows > 0) boostWindows--
    }

    fun recoverRate() = markSynthesisOk()

    /** The voice in use, as shown in logs. */
    fun getSpeaker(): String =
        if (useBuiltin()) BuiltinTtsEngine.currentVoiceId else runCatching { tts?.voice?.name }.getOrNull() ?: currentText

    fun voiceDisplayName(id: String): String = id.ifBlank { "默认音色" }

    // ---- reads for 语音设置 and 声音自检
    /** The library in use is up and speaks Chinese (the built-in one sets it once its voice loaded). */
    val isEngineReady: Boolean get() = enabled2
    val engineError: String get() = if (enabled2) "" else status
    @JvmName("audioConfigOf")
    fun getAudioConfig(): String = voiceDisplayName(AppSettings.getTtsVoice().substringAfter('#'))
    val audioConfig: String get() = getAudioConfig()
    val ttsStreamType: AudioStreamType get() = getStreamType()
    /** Path of the recorded card call [key] in the current voice pack, when it exists. */
    fun synthesize(key: String): String? = cardClipPath(AppSettings.getCardPack(), AppSettings.getVoiceGender(), key).takeIf { assetExists(it) }
    fun resetChannels() { resetJob(mainChannel); resetJob(activeJob) }
    /** Channel test tone: 1 left, 2 right, 0 both, on the default output. */
    fun startWatchdog(channelMode: Int) = playTone(channelMode, 0)
    fun speak(items: List<ChatItem>, interrupt: Boolean) = enqueueBroadcast(items, interrupt)

    /** The built-in neural engine speaks (chosen and loaded). */
    fun useBuiltin(): Boolean = ready && AppSettings.ttsEngine == "@neural"

    /** Measures the engine's top speed again: the same line at rate 1 and at the cap. */
    fun calibrateRate() {
        lastCalibration = 0f
        val engine = tts ?: return
        if (busy) return
        busy = true
        cacheExecutor.execute {
            try {
                val line = "一二三四五六七八九十，测一下语速。"
                runCatching { engine.setSpeechRate(1f) }
                val slow = synthesizePcm(engine, line, "cal1_${pendingCount++}", 8000L)
                runCatching { engine.setSpeechRate(currentSpeedCap()) }
                val fast = synthesizePcm(engine, line, "cal2_${pendingCount++}", 8000L)
                applyParams(engine)
                if (slow != null && fast != null && fast.pcm.isNotEmpty()) {
                    val ratio = slow.pcm.size.toFloat() / slow.sampleRate / (fast.pcm.size.toFloat() / fast.sampleRate)
                    GameLog.flow("语速量测 | 引擎封顶实测 ${"%.2f".format(ratio)}×")
                    lastCalibration = ratio
                    // The measured top speed is this library's maxRate (AppSettings.getScaleFactor reads it).
                    AppSettings.sp.edit().putFloat(AppSettings.scopedKey("maxRate"), ratio)
                        .putBoolean(AppSettings.scopedKey("rateCal"), true).apply()
                    applyParams(engine)
                    clearSoundCache()
                } else {
                    GameLog.error("语速量测 | 合成不出来，这次没量成")
                }
            } finally {
                busy = false
            }
        }
    }

    /** VoiceSettingsAction 4: calibrates, then [onRatio] gets the measured top speed (when measured) and [onDone] runs on the main thread. */
    fun calibrateRate(onRatio: ((Float) -> Unit)?, onDone: () -> Unit) {
        calibrateRate()
        cacheExecutor.execute { mainHandler.post { if (lastCalibration > 0f) onRatio?.invoke(lastCalibration); onDone() } }
    }
    /** Top speed measured by the last [calibrateRate]; 0 when it did not measure. */
    @Volatile var lastCalibration = 0f

    /** Calibrates the top speed ([force]: again even when already measured); [cb] gets whether a value is known, on the main thread. */
    fun runRateCalibration(force: Boolean, cb: ((Boolean) -> Unit)?) {
        if (!force && lastCalibration > 0f) {
            if (cb != null) mainHandler.post { cb(true) }
            return
        }
        calibrateRate(null) { cb?.invoke(lastCalibration > 0f) }
    }

    /** One step up or down of the system volume speech plays on (VoiceMenuAction 18/19); returns the line to say. */
    fun adjustVolume(step: Int): String {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager ?: return "读不到系统音量。"
        val stream = mapAudioStream(getStreamType().streamId)
        val name = volumeStreamName(stream)
        return runCatching {
            am.adjustStreamVolume(stream, if (step > 0) android.media.AudioManager.ADJUST_RAISE else android.media.AudioManager.ADJUST_LOWER, 0)
            val max = am.getStreamMaxVolume(stream).coerceAtLeast(1)
            "${name}百分之${am.getStreamVolume(stream) * 100 / max}。"
        }.getOrDefault("没能调整${name}，请手动按音量键。")
    }

    /** The built-in voice is loaded (EngineSetupTask). */
    val isReady: Boolean get() = ready
    /** Set while a voice-library switch runs from the engine setup; cleared when it ends. */
    @Volatile var bgmOn = false
    /** Applies the stored rate, pitch and volume to the voice just switched to. */
    fun syncVoice() = reloadSettings()
    fun announceMessages(items: List<ChatItem>, cutInterrupt: Boolean) = enqueueBroadcast(items, cutInterrupt)
    fun speakImmediate(lines: List<String>, interrupt: Boolean) = enqueueBroadcast(lines.map { TextPayload(it) }, interrupt)
    /** Sets the system engine's voice [name]; true when the engine took it. */
    fun selectVoice(name: String, clearCache: Boolean): Boolean = loadVoice(name, clearCache)
    /** MultiTTS loads a voice's pack on switching, which can take a while: switch it off the main thread. */
    fun needsDownload(): Boolean = !useBuiltin() && AppSettings.ttsEngine == "org.nobody.multitts"
    /** Shows the server's voice models and voice packs fetched by EngineTask kind 0. */
    fun openSpeechSettings(menu: MenuStackView, fetched: Boolean) = SpeechSettingsMenu.showServerVoiceLibs(menu, fetched)

    // ---------------------------------------------------------------- self-play: idle pre-synthesis and back-fill

    /** Lines worth having ready (menu texts, frequent calls), synthesised when the speaker is idle. */
    val prewarmJobs = ArrayList<String>()

    fun prewarm(texts: List<String>) {
        onMain {
            prewarmJobs.clear()
            prewarmJobs.addAll(texts)
            onPrewarmTick(0)
        }
    }

    /** Synthesises prewarm line [index] when idle; SynthesizeTask posts the next one. */
    fun onPrewarmTick(index: Int) {
        if (index >= prewarmJobs.size || !selfPlay) return
        if (isUnavailable) {
            mainHandler.postDelayed({ onPrewarmTick(index) }, 1500L)
            return
        }
        val text = cleanText(prewarmJobs[index])
        val builtin = useBuiltin()
        val rate = if (builtin) 1f else currentSpeedCap()
        val key = buildCacheKey(rate, text, builtin)
        if (loadCachedSound(key, text) != null || !activeSessions.add(text)) {
            mainHandler.post { onPrewarmTick(index + 1) }
            return
        }
        cacheExecutor.execute(SynthesizeTask(builtin, text, rate, if (builtin) null else tts, this, key, index))
    }

    /** Queues a sentence spoken live for synthesis later, so it plays through self-play next time. */
    fun backfill(text: String) {
        if (selfPlay && !useBuiltin() && dedupKeys.add(text)) mainHandler.postDelayed(SpeechTask2(this, mainChannel, text, 0, 5), 1500L)
    }

    fun scheduleRetry(attempt: Int, lane: Lane, text: String) {
        if (attempt < 5) mainHandler.postDelayed(SpeechTask2(this, text, lane, attempt, 5), 1500L) else dedupKeys.remove(text)
    }

    fun scheduleCallback(attempt: Int, lane: Lane, text: String) {
        mainHandler.postDelayed(SpeechTask2(lane, this, attempt, text), 800L)
    }

    fun logSelfPlay(lane: Lane, msg: String) = GameLog.flow("播报 | ${lane.label} $msg")

    // ---------------------------------------------------------------- self-play: output

    @Volatile private var pcmTrack: AudioTrack? = null
    @Volatile var mediaPlayerActive = false

    /** Per lane (by label): the track it last played on, and when its idle stop was scheduled (0: none pending). */
    @JvmField val streamMap = ConcurrentHashMap<String, AudioTrack>()
    @JvmField val lastStopTimes = ConcurrentHashMap<String, Long>()
    /** Lanes whose track is playing. */
    @JvmField val activeTasks: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /** How long a lane stays idle before IdleTrackStopper stops its track (guessed). */
    @JvmField var playDelayMs = 1500L

    @JvmName("setMediaPlayerActiveNow")
    fun setMediaPlayerActive(on: Boolean) {
        mediaPlayerActive = on
    }

    /** Low rates are played at 24 kHz at least (some devices handle them badly). */
    fun atLeastOutputRate(rate: Int): Int = maxOf(rate, 24000)

    /** The streaming track for mono 16-bit PCM at [rate], reused while the rate stays. */
    fun acquireTrack(rate: Int, bufferFactor: Int, lane: Lane): AudioTrack? {
        val old = pcmTrack
        if (old != null && old.sampleRate == rate && old.state == AudioTrack.STATE_INITIALIZED) return old
        runCatching { old?.release() }
        val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return null
        val t = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(getStreamType().usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(min * bufferFactor.coerceAtLeast(1))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        }.getOrNull()
        if (t == null || t.state != AudioTrack.STATE_INITIALIZED) {
            runCatching { t?.release() }
            GameLog.error("播报 | ${lane.label} 建不起 $rate Hz 的轨道")
            return null
        }
        pcmTrack = t
        return t
    }

    /** Queues synthesised PCM of [lane] for playback; the lane moves on when it has played. */
    fun enqueueBatch(lane: Lane, pcm: ShortArray, rate: Int, channels: Int, seq: Int) {
        val mono = if (channels > 1) ShortArray(pcm.size / channels) { pcm[it * channels] } else pcm
        playExecutor.execute {
            if (seq != lane.sampleRate) return@execute
            val track = acquireTrack(rate, 4, lane)
            if (track == null) {
                mainHandler.post(PlainSpeechTask(seq, lane, lane.pendingText, this))
                return@execute
            }
            // New speech on the (shared) track cancels every pending idle stop.
            streamMap[lane.label] = track
            activeTasks.add(lane.label)
            for (k in lastStopTimes.keys) lastStopTimes[k] = 0L
            val vol = AppSettings.getVolume()
            val gain = if (AudioEncoder.isValidGain(vol)) 1.44f else 1f
            val trackVol = if (vol.isNaN() || vol.isInfinite()) 0f else (vol.coerceIn(0f, 2f) * 0.72f / gain).coerceIn(0f, 1f)
            runCatching { track.setVolume(trackVol * outputGain) }
            val asleep = Ref.BooleanRef()
            val firstOut = Ref.LongRef()
            val chunks = Ref.LongRef()
            val baseHead = runCatching { track.playbackHeadPosition }.getOrDefault(0).toLong()
            val step = (rate / 10).coerceAtLeast(512)
            var pos = 0
            while (pos < mono.size && !asleep.element) {
                val end = minOf(mono.size, pos + step)
                writePcmChunks(null, gain, seq, lane, rate, track, asleep, firstOut, this, chunks, mono.copyOfRange(pos, end))
                pos = end
            }
            if (asleep.element) return@execute
            // Wait for the track to play out what was written, then move the lane on.
            val playMs = mono.size * 1000L / rate
            val deadline = SystemClock.uptimeMillis() + playMs + 400L
            while (SystemClock.uptimeMillis() < deadline && seq == lane.sampleRate) {
                val head = runCatching { track.playbackHeadPosition }.getOrDefault(Int.MAX_VALUE)
                if (head.toLong() - baseHead >= chunks.element) break
                Thread.sleep(20)
            }
            val stopAt = SystemClock.uptimeMillis()
            lastStopTimes[lane.label] = stopAt
            mainHandler.postDelayed(IdleTrackStopper(this, lane.label, track, stopAt), playDelayMs)
            mainHandler.post { if (seq == lane.sampleRate) speakNext(lane) }
        }
    }

    fun enqueueSpeech(lane: Lane, pcm: ShortArray, rate: Int, channels: Int, seq: Int) {
        // The backup engine's run is keyed by lane.ran.
        if (seq != lane.ran) return
        enqueueBatch(lane, pcm, rate, channels, lane.sampleRate)
    }

    // ---------------------------------------------------------------- engine health

    /** The sentence parked while the engines failed, and since when. */
    @Volatile var pendingText = ""
    @Volatile var cooldownMs = 0L
    /** Texts the engine rejected, spoken again once it is back (text, when). */
    @JvmField val jobQueue = ArrayDeque<Pair<String, Long>>()
    @JvmField var historyLimit = 6
    /** Utterance ids of sentences handed to the engine and rejected. */
    @JvmField val playQueue: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var deadlineMs = 0L
    @Volatile var lastPlayedAt = 0L
    @Volatile var lastEventMillis = 0L
    @Volatile var retryCount2 = 0

    /** The backup engine is bound and ready, and the package it is bound to. */
    @Volatile var interrupted = false
    @Volatile var lastText = ""
    /** Backup engine package for sentences the main engine rejects ("" = none). */
    @Volatile var fallbackPackage = ""
    /** How long the backup engine may take to start. */
    @JvmField var extraDelayMs = 5000L
    /** How long the backup engine may take to synthesise one sentence. */
    @JvmField var startPaddingMs = 10000L

    /** Releases a backup engine that is no longer wanted. */
    fun onSpeechReady(old: TextToSpeech?) {
        runCatching { old?.stop() }
        runCatching { old?.shutdown() }
    }

    /** The stream speech plays on. */
    @JvmName("streamTypeOf")
    fun getStreamType(): AudioStreamType = AudioStreamType.ACCESSIBILITY
    val streamType: AudioStreamType get() = getStreamType()

    /** A headset is connected (the speech route is the headset's). */
    fun isSystemTtsReady(): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return runCatching {
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_USB_HEADSET
            }
        }.getOrDefault(false)
    }

    /** Binds the engine again; [onSettled] gets the outcome. */
    fun rebuildTts(why: String, force: Boolean, onSettled: ((Boolean, String) -> Unit)?) {
        retryCount2++
        deadlineMs = SystemClock.uptimeMillis() + 10000L
        GameLog.error("看门狗 | 重建合成器（第 $retryCount2 次${if (force) "，强制" else ""}）：$why")
        switchPackage(currentText.ifBlank { enginePackage() }, onSettled)
    }

    fun rebuildEngine(why: String, force: Boolean, onSettled: ((Boolean, String) -> Unit)?) = rebuildTts(why, force, onSettled)

    /** When a deferred rebuild was asked for (0: none), and the callback waiting for it (HotUpdateTask kind 4 hands it over). */
    @Volatile var pendingSince = 0L
    @Volatile var pendingCallback: ((Boolean, String) -> Unit)? = null

    /** The engine rejected a sentence: the backup engine synthesises it instead. */
    fun onRejected(lane: Lane, reason: String) {
        GameLog.error("保响 | $reason，交备用引擎 $fallbackPackage")
        lane.ran = lane.sampleRate
        cacheExecutor.execute(FallbackSpeakTask(lane.ran, lane, this, fallbackPackage, lane.pendingText, "fb${pendingCount++}", currentSpeedCap()))
    }

    /** Switches to the voice library [pkg] ("@neural" = built-in) and reports to [onSettled]. */
    fun loadVoice(pkg: String, onSettled: ((Boolean, String) -> Any?)?) {
        switchPackage(pkg) { ok, msg -> onSettled?.invoke(ok, msg) }
    }

    /** Sets the system engine's voice [name] (音色); [clearCache] drops clips spoken in the old one. True when the engine took it. */
    fun loadVoice(name: String, clearCache: Boolean): Boolean {
        val engine = tts ?: return false
        val voice = runCatching { engine.voices }.getOrNull()?.firstOrNull { it.name == name } ?: return false
        val ok = runCatching { engine.setVoice(voice) == TextToSpeech.SUCCESS }.getOrDefault(false)
        if (ok && clearCache) clearSoundCache()
        return ok
    }

    /** The built-in voice [id] is loaded and speaks from now on. */
    fun changeSpeaker(id: String, msg: String, log: Boolean) {
        ready = true
        currentText = "@neural"
        clearSoundCache()
        if (log) GameLog.flow("神经语音 | 换到 $id")
        setStatus(msg.ifBlank { "内置语音就绪" }, true)
    }

    /** AudioTrack thread count above which a leak is suspected (EngineTask2's check). */
    @JvmField var maxPending = 24
    /** Readings in a row above [maxPending]. */
    @JvmField var channelCount = 0

    // ---------------------------------------------------------------- recorded clips on SoundPool

    @JvmField val completedKeys: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    @JvmField val listeners = ConcurrentHashMap<Int, CountDownLatch>()
    @JvmField val pendingPlays = ConcurrentHashMap<Int, () -> Unit>()
    /** Plays waiting for their sample to decode (SoundPostAction), by sample id. */
    @JvmField val fileCache = ConcurrentHashMap<Int, () -> Unit>()
    val pendingDecodes: ConcurrentHashMap<Int, () -> Unit> get() = fileCache
    /** Sample id → asset path, to retry a failed decode. */
    @JvmField val boostIds = ConcurrentHashMap<Int, String>()
    /** Asset path → failed decodes so far. */
    @JvmField val cacheEntries = ConcurrentHashMap<String, Int>()
    @JvmField val assetCache = ConcurrentHashMap<String, Int>()
    @JvmField val assetDurations = ConcurrentHashMap<String, Long>()
    @JvmField val fileSoundIds = ConcurrentHashMap<String, Int>()
    @JvmField val soundNames = ConcurrentHashMap<Int, String>()
    @JvmField val assetSoundIds = ConcurrentHashMap<String, Int>()
    /** Retries of a failed decode. */
    @JvmField var bufferSize = 3
    /** How long a clip waits for SoundPool to decode it. */
    @JvmField var debounceMs = 600L
    @JvmField var holdTimeoutMs = 3000L
    val decodeTimeoutMs: Long get() = holdTimeoutMs
    val playToken: Int get() = queueSize
    var waitingAsset: String?
        get() = currentAsset
        set(value) { currentAsset = value }

    /** Length of the asset clip in ms (0 when unknown). */
    fun readDuration(asset: String): Long = runCatching {
        val r = MediaMetadataRetriever()
        try {
            context.assets.openFd(assetPath(asset)).use { r.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
        } finally {
            runCatching { r.release() }
        }
    }.getOrDefault(0L)

    /** Plays a decoded sample; false when it has not finished decoding. */
    fun playSoundPool(pool: SoundPool, id: Int, volume: Float, asset: String): Boolean {
        if (id == 0 || !completedKeys.contains(id)) return false
        val v = volume.coerceIn(0f, 1f) * outputGain
        val stream = pool.play(id, v, v, 1, 0, 1f)
        if (stream == 0) GameLog.error("播报 | 录音 $asset 放不出来（play 返回 0）")
        return stream != 0
    }

    /** A clip SoundPool cannot play goes through the media player instead. */
    fun playRecordedClip(asset: String, queueId: String, reason: String) {
        GameLog.error("播报 | 录音 $asset $reason，改用播放器（$queueId）")
        onMain { if (ownsCurrent(activeJob)) startClip(assetPath(asset)) }
    }

    /** The clip of [asset] did not decode in time: the media player plays it instead. */
    fun onAssetFailed(asset: String, queueId: String, reason: String) = playRecordedClip(asset, queueId, reason)

    /** Loads [path] again after a failed decode. */
    fun reloadSound(path: String) {
        val p = pool()
        val id = loadAssetSound(this, p, path)
        if (id != 0) assetCache[path] = id
    }

    private inline fun onMain(crossinline block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }

    companion object {
        /** The watchdog's go-ahead (SettleCallback mode 1): the engine speaks again, so [text] goes out live on [lane]. */
        @JvmStatic
        fun forwardSpeak(step: Int, lane: Lane, owner: Speaker, text: String, depth: Int) = owner.speak(lane, text, step, true, depth)

        const val EVENT_START = 0
        const val EVENT_DONE = 1
        const val EVENT_ERROR = 2
        const val EVENT_STOP = 3

        /**
         * Playback speed-up for a clip that should sound [weight] times faster: "off" gives 1,
         * "manual" the user's factor, "auto" the weight itself (at most 3×). Clips under 300 ms are
         * not stretched (WSOLA has too little to work with).
         */
        @JvmStatic
        fun calcSpeedRatio(weight: Float, sampleRate: Int, channels: Int, pcm: ShortArray): Float {
            if (weight.isNaN() || weight <= 1.01f || sampleRate <= 0 || channels <= 0) return 1f
            if (pcm.size * 1000L / (sampleRate.toLong() * channels) < 300L) return 1f
            return when (AppSettings.getWsolaMode()) {
                "off" -> 1f
                else -> weight.coerceAtMost(3f)
            }
        }

        /**
         * Writes one chunk to the self-play [track]: resampled to [outRate], times [gain] (soft
         * clipped), started on the first write. A superseded [seq] sets [asleep] and writes nothing.
         */
        @JvmStatic
        fun writePcmChunks(
            resampler: AudioResampler?, gain: Float, seq: Int, lane: Lane, outRate: Int, track: AudioTrack,
            asleep: Ref.BooleanRef, firstOut: Ref.LongRef, owner: AudioTrackManager, frames: Ref.LongRef, pcm: ShortArray
        ) {
            if (seq != lane.sampleRate) {
                if (!asleep.element) runCatching { track.pause(); track.flush() }
                asleep.element = true
                return
            }
            if (pcm.isEmpty()) return
            var out = if (resampler != null) resampler.resample(pcm) else pcm
            if (gain != 1f) out = applySoftClip(out, gain)
            if (track.playState != AudioTrack.PLAYSTATE_PLAYING) runCatching { track.play() }
            var off = 0
            while (off < out.size) {
                val n = track.write(out, off, out.size - off)
                if (n <= 0) { GameLog.error("播报 | 写轨失败（$n），${outRate} Hz"); break }
                off += n
            }
            if (firstOut.element == 0L) {
                firstOut.element = SystemClock.uptimeMillis()
                owner.mainHandler.post { if (seq == lane.sampleRate) owner.markSpeechStarted(lane, "自播") }
            }
            frames.element += out.size
        }

        /** Loads an asset into SoundPool; 0 when it is missing. The id is remembered for decode retries. */
        @JvmStatic
        fun loadAssetSound(owner: AudioTrackManager, pool: SoundPool, path: String): Int {
            val id = runCatching { owner.context.assets.openFd(path).use { afd -> pool.load(afd, 1) } }.getOrElse {
                GameLog.error("音效 | 找不到 $path：${it.message}")
                0
            }
            if (id != 0) owner.boostIds[id] = path
            return id
        }

        @JvmStatic
        fun loadSound(owner: AudioTrackManager, pool: SoundPool, path: String): Int = loadAssetSound(owner, pool, path)

        /** Deletes synthesis WAVs left in [dir] by a run that was cut off (tts_*.wav, the backup engine's fb*.wav) once a minute old. */
        @JvmStatic
        fun pruneCacheDirs(dir: File) {
            val cutoff = System.currentTimeMillis() - 60000L
            val stale = dir.listFiles { f ->
                f.isFile && f.name.endsWith(".wav") && (f.name.startsWith("tts_") || f.name.startsWith("fb")) && f.lastModified() < cutoff
            } ?: return
            var n = 0
            for (f in stale) if (f.delete()) n++
            if (n > 0) GameLog.flow("播报 | 清掉 $n 个残留的合成文件")
        }

        /** The engine is back: sentences it rejected meanwhile are spoken now, oldest first. */
        @JvmStatic
        fun flushPending(owner: AudioTrackManager, reason: String) {
            val texts = ArrayList<String>()
            synchronized(owner.jobQueue) {
                for (p in owner.jobQueue) texts.add(p.first)
                owner.jobQueue.clear()
            }
            owner.pendingText = ""
            if (texts.isEmpty()) return
            GameLog.flow("保响 | $reason，补念挂起的 ${texts.size} 句")
            owner.enqueueBroadcast(texts.map { TextPayload(it) }, false)
        }

        /** A backup engine is set for sentences the main engine rejects. */
        @JvmStatic
        fun hasVoiceConfig(): Boolean = Haptics.feedback?.fallbackPackage?.isNotBlank() == true

        /** Peak level under which a warm-up render counts as silent (-50 dBFS). */
        @JvmStatic
        fun silenceThreshold(): Int = 104

        @JvmStatic
        fun speakWithTimeout(owner: AudioTrackManager, engine: TextToSpeech, text: String, id: String, waitMs: Long, @Suppress("UNUSED_PARAMETER") mask: Int): PcmResult? =
            owner.synthesizePcm(engine, text, id, waitMs)

        /** Speaks [text] live on [lane] (the engine was idle when self-play gave up on it). */
        @JvmStatic
        fun speakWithSlot(@Suppress("UNUSED_PARAMETER") slot: Int, lane: Lane, owner: AudioTrackManager, text: String, @Suppress("UNUSED_PARAMETER") mask: Int) =
            owner.speakRealtime(lane, text)

        /** Highest rate handed to the system engine; more speed needs time-stretching. */
        @JvmStatic
        fun currentSpeedCap(): Float = 3.0f

        /** The test tone (P2pActionLambda): [device] is already stored by the caller; [mask] is the compiled default mask. */
        @JvmStatic
        fun startWatchdog(owner: AudioTrackManager, channelMode: Int, @Suppress("UNUSED_PARAMETER") device: Any?, @Suppress("UNUSED_PARAMETER") mask: Int) =
            owner.startWatchdog(channelMode)

        /** The stream whose level applies: the accessibility stream exists from Android 8 on. */
        @JvmStatic
        fun mapAudioStream(stream: Int): Int =
            if (stream == AudioManager.STREAM_ACCESSIBILITY && android.os.Build.VERSION.SDK_INT < 26) AudioManager.STREAM_MUSIC else stream

        /** Spoken name of a volume stream (媒体音量, 无障碍音量 ...). */
        @JvmStatic
        fun volumeStreamName(stream: Int): String = AudioStreamType.values().firstOrNull { it.streamId == stream }?.label ?: "媒体音量"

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
typealias AssetItem = AssetEntry
