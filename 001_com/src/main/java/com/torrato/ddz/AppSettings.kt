package com.torrato.ddz

import android.content.Context
import android.content.SharedPreferences
import java.net.URI
import java.util.Locale
import java.util.UUID

// Other names the code uses for this same store.
typealias Prefs = AppSettings
typealias TextBundle = AppSettings
typealias UserPrefs = AppSettings
typealias AppearancePrefs = AppSettings
typealias PrefsStore = AppSettings
typealias UserStore = AppSettings
typealias AudioPrefs = AppSettings
// The announcement detail level under the names the game views use.
typealias AnnounceMode = AppSettings.ReadMode
typealias AnnouncementRuleSet = AppSettings.ReadMode

/** The app's settings and account store, over SharedPreferences. */
object AppSettings {
    lateinit var sp: SharedPreferences

    /** Opens the store of [ctx]'s application (the same store each time within one application). */
    fun init(ctx: Context) {
        sp = ctx.applicationContext.getSharedPreferences("ddz", Context.MODE_PRIVATE)
    }

    /** How much the table announcements say; stored under "verbose" as 1, 2 or 3. */
    enum class ReadMode(val label: String) {
        SIMPLE("简略"), NORMAL("正常"), CHATTY("详细");

        val statusText: String get() = label
    }

    private fun bool(key: String, def: Boolean): Boolean = sp.getBoolean(key, def)
    private fun putBool(key: String, v: Boolean) = sp.edit().putBoolean(key, v).apply()
    private fun int(key: String, def: Int): Int = sp.getInt(key, def)
    private fun putInt(key: String, v: Int) = sp.edit().putInt(key, v).apply()
    private fun float(key: String, def: Float): Float = sp.getFloat(key, def)
    private fun putFloat(key: String, v: Float) = sp.edit().putFloat(key, v).apply()
    private fun str(key: String, def: String = ""): String = sp.getString(key, def) ?: def
    private fun putStr(key: String, v: String) = sp.edit().putString(key, v).apply()

    /** Writes one string value (the password change stores its new token this way). */
    fun saveValue(prefs: SharedPreferences, key: String, v: String) = prefs.edit().putString(key, v).apply()

    /** Reads one int setting; the context only makes sure the store is open. */
    fun getInt(ctx: Context, key: String, fallback: Int): Int {
        init(ctx)
        return sp.getInt(key, fallback)
    }

    // ---- Screen reader: off means the built-in self-voicing is off and a single tap activates.
    fun isReaderOff(): Boolean = bool("readerOff", false)
    fun setReaderOff(v: Boolean) = putBool("readerOff", v)
    var isReaderOff: Boolean
        @JvmName("readerOffGet") get() = isReaderOff()
        @JvmName("readerOffSet") set(v) = setReaderOff(v)
    var readerOff: Boolean
        @JvmName("readerOffGet2") get() = isReaderOff()
        @JvmName("readerOffSet2") set(v) = setReaderOff(v)
    val backgroundDisabled: Boolean get() = isReaderOff()
    fun isSystemReaderOn(): Boolean = isReaderOff()
    fun isConfirmMode(): Boolean = isReaderOff()
    fun isFocusHidden(): Boolean = isReaderOff()
    fun isAnimOn(): Boolean = isReaderOff()
    fun compactLayout(): Boolean = isReaderOff()

    // ---- Large text ("大字高对比").
    fun isFlagEnabled(): Boolean = bool("bigFont", false)
    val isFlagEnabled: Boolean @JvmName("bigFontGet") get() = isFlagEnabled()
    var bigFontHc: Boolean
        get() = isFlagEnabled()
        set(v) = putBool("bigFont", v)
    val labelScale: Boolean get() = isFlagEnabled()
    fun isLargeText(): Boolean = isFlagEnabled()

    // ---- Page transition animation.
    fun isAnimationOn(): Boolean = bool("anim", true)
    var transitionAnim: Boolean
        get() = isAnimationOn()
        set(v) = putBool("anim", v)
    val pageAnimMs: Long get() = if (isAnimationOn()) 220L else 0L

    // ---- Switches stored straight under their keys.
    fun isVibrate(): Boolean = bool("vibrate", true)
    val isVibrate: Boolean @JvmName("vibrateGet") get() = isVibrate()
    var vibrate: Boolean
        @JvmName("vibrateGet2") get() = isVibrate()
        set(v) = putBool("vibrate", v)
    fun vibrationOn(): Boolean = isVibrate()

    var safeConfirm: Boolean
        get() = bool("confirmPlay", false)
        set(v) = putBool("confirmPlay", v)

    fun isAutoNext(): Boolean = bool("autoNext", false)
    var autoNext: Boolean
        @JvmName("autoNextGet") get() = isAutoNext()
        set(v) = putBool("autoNext", v)
    fun isAutoReady(): Boolean = isAutoNext()

    var autoRoom: Boolean
        get() = bool("skipHome", false)
        set(v) = putBool("skipHome", v)
    var hwEcho: Boolean
        get() = bool("spk_aec_fb", true)
        set(v) = putBool("spk_aec_fb", v)
    var reportHand: Boolean
        get() = bool("autoHand", false)
        set(v) = putBool("autoHand", v)

    fun isAlarmOn(): Boolean = bool("alarm", true)
    var reportCnt: Boolean
        get() = isAlarmOn()
        set(v) = putBool("alarm", v)

    fun isBigEvent(): Boolean = bool("bigEvent", true)
    var bcast: Boolean
        get() = isBigEvent()
        set(v) = putBool("bigEvent", v)

    /** Recorded (human) voice for card calls. */
    fun isRecCards(): Boolean = bool("recCards", true)
    var voiceCast: Boolean
        get() = isRecCards()
        set(v) = putBool("recCards", v)
    fun voiceClipsOn(): Boolean = isRecCards()

    /** The chime when it is your turn. */
    fun isOptionOn(): Boolean = bool("turnCue", true)
    var turnSound: Boolean
        get() = isOptionOn()
        set(v) = putBool("turnCue", v)

    fun isBoardSfxOn(): Boolean = bool("boardSfx", true)
    var tableSound: Boolean
        get() = isBoardSfxOn()
        set(v) = putBool("boardSfx", v)

    fun isFocusSfxOn(): Boolean = bool("focusSfx", true)
    val focusSfxOn: Boolean get() = isFocusSfxOn()
    var moveSound: Boolean
        get() = isFocusSfxOn()
        set(v) = putBool("focusSfx", v)
    val isDefaultOn: Boolean get() = isFocusSfxOn()
    fun focusSoundOnMove(): Boolean = isFocusSfxOn()

    fun isTouchExplore(): Boolean = bool("touchExplore", true)
    var touchExplore: Boolean
        get() = isTouchExplore()
        set(v) = putBool("touchExplore", v)
    fun isTouchEnabled(): Boolean = isTouchExplore()
    fun isHoldExplore(): Boolean = isTouchExplore()

    fun isQueueOn(): Boolean = bool("queue", false)
    var waitSpeak: Boolean
        get() = isQueueOn()
        set(v) = putBool("queue", v)

    /** Mirror speech to the system screen reader (TalkBack). */
    fun isSyncSr(): Boolean = bool("syncSr", false)
    var sysReader: Boolean
        get() = isSyncSr()
        set(v) = putBool("syncSr", v)

    var opLog: Boolean
        get() = bool("keepLog", true)
        set(v) = putBool("keepLog", v)
    var autoReadTitle: Boolean
        get() = bool("titleEnter", true)
        set(v) = putBool("titleEnter", v)
    var readItemDesc: Boolean
        get() = bool("itemHint.v2", false)
        set(v) = putBool("itemHint.v2", v)

    fun isPagingOn(): Boolean = bool("paging", true)
    val pagingOn: Boolean get() = isPagingOn()
    var readPageInfo: Boolean
        get() = isPagingOn()
        set(v) = putBool("paging", v)

    /** A tap moves the focus to the touched item. */
    fun isStoredFlag(): Boolean = bool("tapMove", false)
    fun isTapToSelect(): Boolean = isStoredFlag()
    var clickSnap: Boolean
        get() = isStoredFlag()
        set(v) = putBool("tapMove", v)

    fun isMicHeadset(): Boolean = bool("mic_headset", false)
    val micHeadset: Boolean @JvmName("micHeadsetGet") get() = isMicHeadset()

    fun isTurnTimeoutOn(): Boolean = bool("turnTimeoutOn", false)
    val isTurnTimeoutOn: Boolean @JvmName("turnTimeoutOnGet") get() = isTurnTimeoutOn()
    fun timerOn(): Boolean = isTurnTimeoutOn()
    fun getTurnTimeout(): Int = int("turnTimeout", 30)
    val turnTimeout: Int @JvmName("turnTimeoutGet") get() = getTurnTimeout()
    fun timerSeconds(): Int = getTurnTimeout()

    fun isJumpVibrate(): Boolean = bool("jumpVibrate", true)
    val isJumpVibrate: Boolean @JvmName("jumpVibrateGet") get() = isJumpVibrate()
    fun isJumpSlow(): Boolean = bool("jumpSlow", false)
    val isJumpSlow: Boolean @JvmName("jumpSlowGet") get() = isJumpSlow()

    fun isKeepAlive(): Boolean = bool("keepAlive", false)
    val isKeepAlive: Boolean @JvmName("keepAliveGet") get() = isKeepAlive()
    fun isNetAuto(): Boolean = bool("netAuto", true)
    val isNetAuto: Boolean @JvmName("netAutoGet") get() = isNetAuto()
    fun isP2pEnabled(): Boolean = bool("p2p", true)
    fun isDrawerMode(): Boolean = bool("drawer", false)

    fun isStereoFlip(): Boolean = bool("revStereo", false)
    fun reverseStereo(): Boolean = isStereoFlip()

    var syncMediaVolume: Boolean
        get() = bool("syncMediaVol", true)
        set(v) = putBool("syncMediaVol", v)

    /** Per-category sound switches, on unless turned off. */
    fun channelKey(cat: Enum<*>): String = "ch_" + cat.name
    fun isChannelEnabled(cat: Enum<*>): Boolean = bool(channelKey(cat), true)
    fun isCategoryOn(cat: Enum<*>): Boolean = isChannelEnabled(cat)

    // ---- Choices stored as ints or strings.
    fun getVerboseLevel(): ReadMode = when (int("verbose", 2)) {
        1 -> ReadMode.SIMPLE
        3 -> ReadMode.CHATTY
        else -> ReadMode.NORMAL
    }
    val verboseLevel: ReadMode @JvmName("verboseLevelGet") get() = getVerboseLevel()

    val aiLevel: AiLevel
        get() = when (int("ai", 2)) {
            1 -> AiLevel.EASY
            3 -> AiLevel.HARD
            else -> AiLevel.NORMAL
        }
    val aiDifficulty: AiLevel get() = aiLevel

    val uiSoundStyle: UiSoundStyle
        get() = when (str("uiSound", "tuned")) {
            "happy" -> UiSoundStyle.HAPPY
            "classic" -> UiSoundStyle.CLASSIC
            else -> UiSoundStyle.TUNED
        }

    fun getCardPack(): CardPack = CardPack.packs.firstOrNull { it.key == str("cardPack") } ?: CardPack.packs[0]
    val cardPack: CardPack @JvmName("cardPackGet") get() = getCardPack()

    /** The volume channel voice messages play on, stored as its stream id. */
    fun getVoiceStream(): AudioStreamType =
        AudioStreamType.entries.firstOrNull { it.streamId == int("voiceStream", AudioStreamType.MUSIC.streamId) }
            ?: AudioStreamType.MUSIC
    val voiceStream: AudioStreamType @JvmName("voiceStreamGet") get() = getVoiceStream()

    /** The card-call voice, "m" or "f". */
    fun getVoiceKind(): Gender = if (str("voiceKind", "m") == "f") Gender.FEMALE else Gender.MALE
    var voiceKind: Gender
        @JvmName("voiceKindGet") get() = getVoiceKind()
        set(v) = putStr("voiceKind", v.kind)
    fun getVoiceGender(): VoiceGender = getVoiceKind()

    fun getDeckMode(): DeckMode = DeckMode.entries.firstOrNull { it.name == str("deckMode") } ?: DeckMode.THREE_PLAYER
    fun setDeckMode(mode: DeckMode) = putStr("deckMode", mode.name)

    /** Long-press threshold in ms ("lp"). */
    fun getDefaultLimit(): Int = int("lp", 430)
    val defaultLimit: Int @JvmName("defaultLimitGet") get() = getDefaultLimit()
    fun defaultLimit(): Int = getDefaultLimit()
    val longPressMs: Int get() = getDefaultLimit()

    /** Share of the system sound when mixing it with the microphone, in percent ("sys_gain_pct"). */
    fun mixPercent(): Int = int("sys_gain_pct", 100)
    val historyLimit: Int get() = mixPercent()
    val recVol: Int get() = mixPercent()
    fun mixRatio(): Int = mixPercent()

    /** Live-voice source: "mic", "sys" or "mix". */
    fun getVoiceSource(): String = str("voice_source", "mic")
    val voiceSource: String @JvmName("voiceSourceGet") get() = getVoiceSource()
    fun mixSource(): String = getVoiceSource()
    fun voiceSource(): String = getVoiceSource()
    val scopedVoice: String get() = getVoiceSource()

    /** Microphone noise reduction: 0 off, 1 standard, 2 enhanced. */
    fun getNoiseReduce(): Int = int("noiseReduce", 0)
    fun setNoiseReduce(v: Int) = putInt("noiseReduce", v)
    var noiseReduce: Int
        @JvmName("noiseReduceGet") get() = getNoiseReduce()
        @JvmName("noiseReduceSet") set(v) = setNoiseReduce(v)

    fun getBgTransparency(): Int = int("bgTransparency", 38)
    val bgTransparency: Int @JvmName("bgTransparencyGet") get() = getBgTransparency()

    // ---- Volumes, 0..2 in tenths.
    fun getVolume(): Float = float("vol", 1.0f)
    fun setVolume(v: Float) = putFloat("vol", v)
    var volume: Float
        @JvmName("volumeGet") get() = getVolume()
        @JvmName("volumeSet") set(v) = setVolume(v)
    fun ttsVol(): Float = getVolume()
    fun addTtsVol(v: Float) = setVolume(v)

    fun getDefaultFloat(): Float = float("sfxVol", 1.0f)
    fun setFloatDefault(v: Float) = putFloat("sfxVol", v)
    val defaultFloat: Float @JvmName("defaultFloatGet") get() = getDefaultFloat()
    var soundEffectVolume: Float
        get() = getDefaultFloat()
        set(v) = setFloatDefault(v)
    fun setEnabledFlag(v: Boolean) = putBool("sfxOn", v)
    fun sfxVol(): Float = getDefaultFloat()
    fun addSfxVol(v: Float) = setFloatDefault(v)

    /** Room live voice, default 110 %. */
    fun getFloatDefault11(): Float = float("rtcVol", 1.1f)
    fun setPendingFloat(v: Float) = putFloat("rtcVol", v)
    val floatDefault11: Float @JvmName("floatDefault11Get") get() = getFloatDefault11()
    var voiceReplyVolume: Float
        get() = getFloatDefault11()
        set(v) = setPendingFloat(v)
    fun rtcPlayVol(): Float = getFloatDefault11()
    fun addRtcPlayVol(v: Float) = setPendingFloat(v)

    /** Voice messages. */
    fun getVoiceVolume(): Float = float("msgVol", 1.0f)
    fun setVoiceVolume(v: Float) = putFloat("msgVol", v)
    var voiceVolume: Float
        @JvmName("voiceVolumeGet") get() = getVoiceVolume()
        @JvmName("voiceVolumeSet") set(v) = setVoiceVolume(v)
    fun msgPlayVol(): Float = getVoiceVolume()
    fun addMsgPlayVol(v: Float) = setVoiceVolume(v)

    // Run after each volume step (个性化设置 · 音量): they put the new level into effect.
    /** Speech: follows with the media volume when syncMediaVolume is on, and logs the rate state. */
    fun resetTtsVol() {
        val f = Haptics.feedback ?: return
        if (syncMediaVolume) runCatching {
            val am = f.context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            val max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)
            am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, Math.round(max * volume).coerceIn(0, max), 0)
        }
        f.logRateStatus()
    }
    /** Sound effects: the sounds already loaded play at the new level from the next one on. */
    fun resetSfxVol() = GameLog.flow("音量 | 游戏音效 ${(soundEffectVolume * 100).toInt()}%")
    /** Live voice: the voice client aligns its call volume again. */
    fun resetRtcPlayVol() { Haptics.pattern?.reportRemoteVolume() }
    /** Voice messages: logged; the message player reads the level when it starts. */
    fun resetMsgPlayVol() = GameLog.flow("音量 | 语音消息 ${(voiceVolume * 100).toInt()}%")

    /** Next volume step up, in tenths, capped at 2.0. */
    fun nextRateStep(current: Float): Float {
        val step = if (current.isNaN() || current.isInfinite()) 0 else Math.round(current.coerceIn(0f, 2f) * 10f)
        return (step + 1).coerceAtMost(20) / 10f
    }

    /** A volume as spoken text, e.g. 1.1 gives "百分之110". */
    fun toRateLabel(v: Float): String = "百分之" + Math.round(v * 100f)

    // ---- Speech engine, voice, rate and pitch. Rate and pitch are kept per voice library.
    fun getTtsEngine(): String = str("ttsEngine")
    var ttsEngine: String
        @JvmName("ttsEngineGet") get() = getTtsEngine()
        set(v) = putStr("ttsEngine", v)
    val selectedVoice: String get() = getTtsEngine()

    fun getTtsVoice(): String = str("ttsVoice")
    fun setTtsVoice(v: String) = putStr("ttsVoice", v)
    var ttsVoice: String
        @JvmName("ttsVoiceGet") get() = getTtsVoice()
        @JvmName("ttsVoiceSet") set(v) = setTtsVoice(v)
    fun voiceName(): String = getTtsVoice()

    /** A key kept separately for the current voice library. */
    fun scopedKey(name: String): String = name + "@" + getTtsEngine()

    fun getRate(): Float = float(scopedKey("rate"), 1.0f)
    fun setRate(v: Float) = putFloat(scopedKey("rate"), v)
    val rate: Float @JvmName("rateGet") get() = getRate()

    fun getPitch(): Float = float(scopedKey("pitch"), 1.0f)
    val pitch: Float @JvmName("pitchGet") get() = getPitch()

    /** The measured top speed of the current voice library; 0 when not measured. */
    fun getMaxRate(): Float = float(scopedKey("maxRate"), 0f)

    /** The top speed, or a common estimate when it was not measured. */
    fun getScaleFactor(): Float = getMaxRate().let { if (it > 0f) it else 3f }

    /** The real speed of the current rate step: step 2 is the library's top speed. */
    fun getEffectiveRate(): Float {
        val r = getRate()
        return if (r <= 1f) r else 1f + (r - 1f) * (getScaleFactor() - 1f)
    }

    /** Playback speed-up: "auto", "off" or "manual" with its own factor. */
    fun getWsolaMode(): String = str("wsola", "auto")
    fun setWsolaMode(v: String) = putStr("wsola", v)
    fun getWsolaSpeed(): Float = float("wsolaSpeed", 1.2f)
    fun setWsolaSpeed(v: Float) = putFloat("wsolaSpeed", v)

    /** The target speed of speech playback. */
    fun getTempo(): Float = getEffectiveRate() * (if (getWsolaMode() == "manual") getWsolaSpeed() else 1f)
    val tempo: Float @JvmName("tempoGet") get() = getTempo()

    /** Manual playback speed-up factors. */
    val rateSteps: List<Float> = listOf(1.2f, 1.4f, 1.6f, 1.8f, 2.0f)
    /** Pitch steps. */
    val tempoSteps: List<Float> = listOf(0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f)

    fun formatRate(v: Float): String = String.format(Locale.ROOT, "%.1f", v)
    fun formatRateText(v: Float): String = formatRate(v)
    fun spellRate(v: Float): String = formatRate(v) + " 倍"
    fun rateLabel(v: Float): String = formatRate(v) + " 倍"

    // ---- Account.
    fun getApiToken(): String = str("apiToken")
    val apiToken: String @JvmName("apiTokenGet") get() = getApiToken()
    val token: String get() = getApiToken()
    fun authToken(): String = getApiToken()
    fun getAccountToken(): String = getApiToken()
    fun hasApiToken(): Boolean = getApiToken().isNotBlank()
    val hasApiToken: Boolean get() = hasApiToken()

    fun getAccountUid(): String = str("acctUid")
    val accountUid: String @JvmName("accountUidGet") get() = getAccountUid()
    fun getUid(): String = getAccountUid()
    fun getAccountUser(): String = str("acctUser")
    fun getAccountUsername(): String = getAccountUser()
    fun getAccountNick(): String = str("acctNick")
    fun getAccountNickname(): String = getAccountNick()
    val accountNick: String @JvmName("accountNickGet") get() = getAccountNick()
    fun getAccountEmail(): String = str("acctEmail")
    val accountEmail: String @JvmName("accountEmailGet") get() = getAccountEmail()
    fun getAccountPhone(): String = str("acctPhone")
    val accountPhone: String @JvmName("accountPhoneGet") get() = getAccountPhone()
    fun displayName(): String = getAccountNick().ifBlank { getAccountUser() }

    fun saveAccount(
        token: String, uid: String, username: String, nick: String,
        email: String, phone: String, pointKey: String, guest: Boolean,
    ) {
        sp.edit()
            .putString("apiToken", token).putString("acctUid", uid).putString("acctUser", username)
            .putString("acctNick", nick).putString("acctEmail", email).putString("acctPhone", phone)
            .putString("pointKey", pointKey).putBoolean("acctGuest", guest)
            .apply()
    }

    fun clearAccount() {
        sp.edit()
            .remove("apiToken").remove("acctUid").remove("acctUser").remove("acctNick")
            .remove("acctEmail").remove("acctPhone").remove("pointKey").remove("acctGuest")
            .remove("avatarState").remove("roomAdmins")
            .apply()
        // The picture kept for the phone's own account goes with it.
        AvatarCache.clearOwnAvatar()
    }

    /** The avatar review state: "", "pending" or "reject". */
    fun getAvatarState(): String = str("avatarState")
    fun setAvatarState(v: String) = putStr("avatarState", v)
    val avatarState: String @JvmName("avatarStateGet") get() = getAvatarState()
    fun setAvatar(v: String) = setAvatarState(v)

    /** The local player's name ("nick") and id. */
    fun getNickname(): String = str("nick")
    fun getOrCreatePlayerId(): String {
        val id = str("playerId")
        if (id.isNotBlank()) return id
        val fresh = UUID.randomUUID().toString()
        putStr("playerId", fresh)
        return fresh
    }
    fun orCreatePlayerId(): String = getOrCreatePlayerId()

    val appTag: String get() = "ddz-android/2.405"

    fun getRoomAdmins(): Set<String> = sp.getStringSet("roomAdmins", null)?.toSet() ?: emptySet()
    fun setRoomAdmins(v: Set<String>) = sp.edit().putStringSet("roomAdmins", HashSet(v)).apply()

    fun saveRoomPassword(roomId: String, password: String) = putStr("roomPwd_$roomId", password)
    /** The password last used for room [roomId]; blank when none was saved. */
    fun getRoomPassword(roomId: String): String = sp.getString("roomPwd_$roomId", "") ?: ""
    fun removeRoomPassword(roomId: String) = sp.edit().remove("roomPwd_$roomId").apply()
    fun roomName(): String = str("lastRoomName")

    /** The last answer of the update check ("updSeen"). */
    fun getPendingString(): String = str("updSeen")
    fun lastUpdateAnswer(): String = getPendingString()

    // ---- Scores and records.
    fun getTotalScore(): Int = int("totalScore", 0)
    fun setTotalScore(v: Int) = putInt("totalScore", v)
    var totalScore: Int
        @JvmName("totalScoreGet") get() = getTotalScore()
        @JvmName("totalScoreSet") set(v) = setTotalScore(v)
    fun stateTotal(v: Int) = setTotalScore(v)
    fun totalScore(): Int = getTotalScore()

    /** Per-game counts from the server: "game:a:b" lines. */
    fun setGameStats(stats: List<Pair<String, Pair<Int, Int>>>) =
        putStr("gameStats", stats.joinToString("\n") { "${it.first}:${it.second.first}:${it.second.second}" })

    fun getScoreLog(): String = str("scoreLog")
    fun scoreLog(): String = getScoreLog()

    /** 3-player rounds won as landlord. */
    fun getPendingCount(): Int = int("rec3Lord", 0)
    fun setStoredCount(v: Int) = putInt("rec3Lord", v)
    var storedCount: Int
        get() = getPendingCount()
        @JvmName("storedCountSet") set(v) = setStoredCount(v)

    /** 3-player rounds won as farmer. */
    fun getCount(): Int = int("rec3Farmer", 0)
    fun setCounterValue(v: Int) = putInt("rec3Farmer", v)
    var counterValue: Int
        get() = getCount()
        @JvmName("counterValueSet") set(v) = setCounterValue(v)

    /** Best single 3-player round score. */
    fun getBestSpring(): Int = int("rec3Best", 0)
    fun setBestSpring(v: Int) = putInt("rec3Best", v)
    var bestSpring: Int
        @JvmName("bestSpringGet") get() = getBestSpring()
        @JvmName("bestSpringSet") set(v) = setBestSpring(v)
    fun ddzBestScore(): Int = getBestSpring()

    /** 4-player rounds won as landlord. */
    fun getTotalCount(): Int = int("rec4Lord", 0)
    fun setOtherCount(v: Int) = putInt("rec4Lord", v)
    var otherCount: Int
        get() = getTotalCount()
        @JvmName("otherCountSet") set(v) = setOtherCount(v)

    /** 4-player rounds won as farmer. */
    fun getStoredInt(): Int = int("rec4Farmer", 0)
    fun setCount(v: Int) = putInt("rec4Farmer", v)
    var count: Int
        @JvmName("countGet") get() = getStoredInt()
        @JvmName("countSet") set(v) = setCount(v)

    /** Jump: games played and best score. */
    fun getJumpRuns(): Int = int("jumpRuns", 0)
    fun setJumpRuns(v: Int) = putInt("jumpRuns", v)
    var jumpRuns: Int
        @JvmName("jumpRunsGet") get() = getJumpRuns()
        @JvmName("jumpRunsSet") set(v) = setJumpRuns(v)
    fun jumpGamesPlayed(): Int = getJumpRuns()

    fun getBestJump(): Int = int("jumpBest", 0)
    fun setBestJump(v: Int) = putInt("jumpBest", v)
    var bestJump: Int
        @JvmName("bestJumpGet") get() = getBestJump()
        @JvmName("bestJumpSet") set(v) = setBestJump(v)
    fun jumpBestScore(): Int = getBestJump()

    // ---- Server address. The server sends a host list and a mode (dual / tls / plain); the app
    // keeps the host it is using and moves to another one when that one cannot be reached. The list
    // itself is ServerEndpoints' (the stored hosts are its configured ones).
    private fun hostList(): List<String> {
        if (ServerEndpoints.cachedUrls == null) {
            ServerEndpoints.configuredUrls = str("hosts").split('\n')
            ServerEndpoints.transportMode = str("hostMode", "dual")
        }
        return ServerEndpoints.endpoints
    }

    private fun toHostPort(url: String): HostPort? = runCatching {
        val u = URI(url.trim())
        val secure = u.scheme.equals("https", ignoreCase = true)
        val host = u.host ?: return null
        HostPort(host, if (u.port > 0) u.port else if (secure) 443 else 80, secure)
    }.getOrNull()

    /** The server in use, or null when no usable address is set. */
    fun parseHostPort(): HostPort? {
        val list = hostList()
        if (list.isEmpty()) return null
        return toHostPort(list[int("hostIdx", 0).mod(list.size)])
    }
    fun serverEndpoint(): HostPort? = parseHostPort()
    /** A STUN host the user set for live voice, without port; blank for none. */
    fun stunHost(): String = str("stunHost")
    fun server(): HostPort? = parseHostPort()

    /** Stores the server's host list and mode; returns a description for the log. */
    fun setHosts(hosts: List<String>, mode: String): String {
        sp.edit().putString("hosts", hosts.joinToString("\n")).putString("hostMode", mode.ifBlank { "dual" })
            .putInt("hostIdx", 0).apply()
        ServerEndpoints.cachedUrls = null
        val list = hostList()
        return "模式 ${mode.ifBlank { "dual" }}，${list.size} 个节点：${list.joinToString("、")}"
    }

    /** Switches to the next host in the list when the one in use fails; returns its host, or null when there is no other. */
    fun findMatchingHost(current: String): String? {
        val list = hostList()
        if (list.size < 2) return null
        val start = int("hostIdx", 0).mod(list.size)
        for (step in 1 until list.size) {
            val i = (start + step) % list.size
            val hp = toHostPort(list[i]) ?: continue
            putInt("hostIdx", i)
            return hp.host
        }
        return null
    }
}
