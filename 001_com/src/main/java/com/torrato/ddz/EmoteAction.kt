/*
 * Bundles twelve menu and table callbacks into one Function0. An integer kind selects which branch
 * of invoke() runs, and three untyped slots carry that branch's inputs. The general constructor
 * takes the slots and the kind directly. The two extra constructors fix kind 4 and kind 2 and
 * place their arguments in the slots in the order those branches read them. Each branch casts its
 * slots back to the types it expects, so the caller must match slot contents to the kind. The
 * branches cover emote voices, password reset, room chat, settings pages, TTS audio attributes,
 * card focus and voice-library menus.
 */
package com.torrato.ddz

import android.graphics.RectF
import android.gov.nist.core.mu3bd_2
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import java.io.File
import java.net.URLEncoder
import com.torrato.ddz.Formatter

// Several small actions share this class; kind picks the one invoke() runs.
class EmoteAction : Function0<Any?> {

    /**
     * Set once at construction; any value outside 0 to 11 makes invoke() do nothing and return
     * Unit.
     */
    val kind: Int
    /**
     * All three slots are read through unchecked casts in invoke(), so a slot of the wrong type
     * fails with ClassCastException when the action runs, not when it is built.
     */
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * The return value depends on kind: Unit for most, and a message string for kind 1.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // The recorded voice clip is tried first; the emote's text is spoken through the
                // AccountView only when playVoice returns false.
                val emote = first as KeyCnPair
                if (!EmoteVoice.playVoice(emote.key, second as Gender)) {
                    (third as AccountView).acctSay(listOf(TextPayload(emote.cn)), true)
                }
                return Unit
            }
            1 -> {
                val params = mutableMapOf<String, String>()
                // Email and code go through putTrimmed, while the new password is put into params
                // directly without that helper.
                mu3bd_2.putTrimmed(first as String, "email", params)
                mu3bd_2.putTrimmed(second as String, "code", params)
                params["new"] = third as String
                val response = ApiClient.request("POST", "/api/password/reset", params)
                // Once the request returns, the session is disconnected and the saved account
                // cleared before the result text is picked, so the user must log in again.
                ApiClient.disconnect("密码已经重置")
                AppSettings.clearAccount()
                // The second argument is the fixed line returned in place of the server's "why"
                // value.
                return response.getString("why", "密码已经重置，请用新密码重新登录")
            }
            2 -> {
                val mainActivity = third as MainActivity
                mainActivity.menuSfx("enter")
                val emote = first as KeyCnPair
                val emoteId = emote.key
                val gender = second as Gender
                // This is the same voice-first fallback as kind 0, but the text goes to
                // MainActivity.speak.
                if (!EmoteVoice.playVoice(emoteId, gender)) {
                    mainActivity.speak(emote.cn)
                }
                // Chat is tried only while this activity is in a server room with a non-blank id;
                // the check below reads roomHost.activity instead, and reports a failure through
                // that activity's speaker.
                if (mainActivity.inSrvRoom && !mainActivity.srvRoomId.isBlank()) {
                    val roomHost = mainActivity.roomHost
                    // Gender is reduced to a one-letter code for sendChat: FEMALE gives "f" and
                    // any other value gives "m".
                    val voice = if (gender == Gender.FEMALE) "f" else "m"
                    if (!roomHost.activity.inSrvRoom || roomHost.activity.srvRoomId.isBlank()) {
                        AudioTrackManager.playSound(roomHost.activity.speaker, "GiveError", 0.0f, 0.0f, 14)
                        Haptics.playError()
                        roomHost.activity.speak("还没进房间，这句话发不出去。")
                    } else if (ApiClient.sendChat(emote.cn, emoteId, voice)) {
                        val genderText = if (voice == "f") "女" else "男"
                        mu3bd_2.flowLog3(Formatter.concat("房间 | 公屏发语音表情「", emote.cn, "」（", emoteId, "/"), genderText, "声）", GameLog)
                    } else {
                        AudioTrackManager.playSound(roomHost.activity.speaker, "GiveError", 0.0f, 0.0f, 14)
                        Haptics.playError()
                        roomHost.activity.speak("还没连上服务器，这句话没发出去。")
                    }
                }
                // Runs whether or not chat was attempted, so the menu always returns to the table
                // and the clock is reset.
                mainActivity.popMenuTo(mainActivity.table)
                mainActivity.clock.reset()
                return Unit
            }
            3 -> {
                (first as ActionItem).onSelect.invoke()
                val mainActivity = second as MainActivity
                mainActivity.menu.updatePage(third as String, mainActivity.roomGameSettingItems(), false)
                return Unit
            }
            4 -> {
                val audioAttributes = third as AudioAttributes
                // Either engine may be null and is then skipped; each setAudioAttributes call is
                // wrapped on its own, so a failure on one engine does not stop the other.
                val speech = first as TextToSpeech?
                if (speech != null) {
                    runCatching { speech.setAudioAttributes(audioAttributes) }
                }
                val speech2 = second as TextToSpeech?
                if (speech2 != null) {
                    runCatching { speech2.setAudioAttributes(audioAttributes) }
                }
                return Unit
            }
            5 -> {
                val cardTableView = first as CardTableView
                if (AppSettings.isReaderOff()) {
                    // indexOf returns -1 when the rect is not in cardRects, and takeIf turns that
                    // into null so no toggle happens; for example, the third rect gives index 2
                    // and toggles card 2.
                    val idIndex = cardTableView.cardRects.indexOf(third as RectF).takeIf { it >= 0 }
                    if (idIndex != null) {
                        cardTableView.toggleCardSelection(idIndex)
                    }
                } else {
                    val card = second as Card
                    if (!AppSettings.isReaderOff()) {
                        // With the stored flag set, the card becomes the focused card, the view
                        // redraws and the focused-card description is announced; otherwise only
                        // the card's description, with a short spoken prefix, is announced.
                        if (AppSettings.isStoredFlag()) {
                            cardTableView.focusCard(card)
                            cardTableView.invalidate()
                            playHostSfx(cardTableView.host, "focus")
                            cardTableView.announce(cardTableView.describeFocusedCard(), true)
                        } else {
                            playHostSfx(cardTableView.host, "focus")
                            cardTableView.announce(listOf(TextPayload("查看，")) + cardTableView.describeCard(card), true)
                        }
                        return Unit
                    }
                    val selectedCards = cardTableView.selectedCards
                    var newSpacing: Float
                    var soundName: String
                    if (!selectedCards.containsKey(card.id())) {
                        cardTableView.selectedCards[card.id()] = card
                        cardTableView.playedCards.addLast(card)
                        cardTableView.focusCard(card)
                        newSpacing = cardTableView.pitchFor(cardTableView.playedCards.size)
                        soundName = "up"
                    } else {
                        cardTableView.selectedCards.remove(card.id())
                        cardTableView.playedCards.removeAll { other -> other.rank == card.rank && other.suit == card.suit }
                        cardTableView.focusCard(card)
                        val linesCount = cardTableView.playedCards.size
                        val coercedLines = if (linesCount >= 0) linesCount else 0
                        val lineSpacings = cardTableView.lineOffsets
                        newSpacing = lineSpacings[coercedLines % lineSpacings.size]
                        soundName = "move"
                    }
                    cardTableView.host.hostSfx(soundName, newSpacing)
                    cardTableView.invalidate()
                    Haptics.playPickUp()
                }
                return Unit
            }
            6 -> {
                val menu = first as MenuStackView
                val packEntry = second as VoicePack
                // The same third slot is passed twice, cast once as () -> Unit inside the rebuild
                // action and once as Function0<Any>; the built list is then shown under the pack's
                // label.
                val voiceActions = VoiceLibManager.buildVoiceLibActions(
                    menu, packEntry,
                    ExtPackRebuildAction(menu, packEntry, third as () -> Unit),
                    third as Function0<Any>)
                menu.showPage(packEntry.label, voiceActions)
                return Unit
            }
            7 -> {
                (first as MenuStackView).onSelected(false)
                val packEntry = second as PackEntry
                val packDir = packEntry.dir
                val file = File(packDir, "ref.wav")
                // Only a regular file named ref.wav in the pack directory is played; a missing
                // file, or a directory of that name, gives the error sound and a queued spoken
                // message instead.
                if (!file.isFile) {
                    val voiceSpeaker = third as AudioTrackManager
                    AudioTrackManager.playSound(voiceSpeaker, "error", 0.0f, 0.0f, 14)
                    val errorText = mu3bd_2.lineToSpeak("这个音色的文件不在了。")
                    AudioTrackManager.enqueueBroadcast(voiceSpeaker, errorText, true, false, null, null, 28)
                } else {
                    GameLoader.altInstance.playUrl(file.absolutePath, VoiceMenuAction.speakFailedPlay)
                }
                return Unit
            }
            8 -> {
                // A null pair means decoding produced no audio; otherwise first holds the PCM
                // samples and second the sample rate, and both are wrapped in a PcmChunk to train
                // the given pack.
                val decodedAudio = first as Pair<ShortArray, Int>?
                if (decodedAudio == null) {
                    val voiceSpeaker = second as AudioTrackManager
                    AudioTrackManager.playSound(voiceSpeaker, "error", 0.0f, 0.0f, 14)
                    val errorText = mu3bd_2.lineToSpeak("这个文件解不出声音来。换一个再试，最好是 mp3、m4a 或 wav。")
                    AudioTrackManager.enqueueBroadcast(voiceSpeaker, errorText, true, false, null, null, 28)
                } else {
                    val samples = decodedAudio.first
                    val sampleRate = decodedAudio.second
                    VoiceLibManager.startVoiceTraining(third as PackEntry, null, PcmChunk(samples, sampleRate), true)
                }
                return Unit
            }
            9 -> {
                val modelName = (first as TtsModel).modelId
                val voiceName = second as String
                val hostPort = AppSettings.parseHostPort()
                // previewUrl is null when parseHostPort gives null or when building the URL
                // throws; both names are URL-encoded, so a model named "a b" is sent as name=a+b.
                val previewUrl = hostPort?.let { base ->
                    runCatching {
                        base.baseUrl() + "/api/tts/preview?name=" + URLEncoder.encode(modelName, "UTF-8") +
                            "&voice=" + URLEncoder.encode(voiceName, "UTF-8")
                    }.getOrNull()
                }
                val yPlayer = third as AudioTrackManager
                if (previewUrl == null) {
                    AudioTrackManager.playSound(yPlayer, "error", 0.0f, 0.0f, 14)
                    val fallbackText = mu3bd_2.lineToSpeak("没有配置服务器，放不出来。")
                    AudioTrackManager.enqueueBroadcast(yPlayer, fallbackText, true, false, null, null, 28)
                } else {
                    GameLoader.altInstance.playUrl(previewUrl, TtsTask(12, yPlayer))
                }
                return Unit
            }
            10 -> {
                val voicePlayer = first as AudioTrackManager
                AppSettings.setTtsVoice("")
                // A ready player gets a new thread only when Haptics.appContext is non-null;
                // otherwise the voice is verified and parameters are applied to tts and then
                // ttsEngine on the calling thread.
                if (voicePlayer.ready) {
                    val mirrorDir = Haptics.appContext
                    if (mirrorDir != null) {
                        val runner = MultiTaskRunnable(21, mirrorDir, voicePlayer)
                        Thread(runner).start()
                    }
                } else {
                    voicePlayer.verifyVoiceAndPlay(0)
                    voicePlayer.applyParams(voicePlayer.tts)
                    voicePlayer.initMirrorVoice()
                    voicePlayer.applyParams(voicePlayer.ttsEngine)
                }
                // The engine picker, the spoken confirmation and the current-voice announcement
                // follow either branch.
                VoiceLibManager.showEnginePicker(second as MenuStackView, third as List<ActionItem>)
                val voiceText = listOf(TextPayload("已换回引擎默认音色，试听。"))
                AudioTrackManager.enqueueBroadcast(voicePlayer, voiceText, true, false, null, null, 28)
                VoiceLibManager.announceCurrentVoice()
                return Unit
            }
            11 -> {
                val menuApi = first as MenuStackView
                val voiceModels = third as List<TtsModel>
                // The rebuilder is built from the same menu and model list that arrived in the
                // slots.
                VoiceLibManager.showRecordMenu(menuApi, second as String, VoiceListRebuilder(menuApi, voiceModels))
                return Unit
            }
            // Kind 12 and the default were merged-in TLS library code (certificate-chain filtering) with no app caller; removed.
            else -> return Unit
        }
    }

    /**
     * Fixes kind 4; the engines go in first and second and the attributes in third, while speaker
     * is not stored.
     */
    constructor(speech: TextToSpeech?, speaker: AudioTrackManager, speech2: TextToSpeech?, attributes: AudioAttributes) {
        this.kind = 4
        this.first = speech
        this.second = speech2
        this.third = attributes
    }

    /**
     * Fixes kind 2 and puts hostActivity in the third slot, because invoke() reads the emote from
     * first, the gender from second and the activity from third.
     */
    internal constructor(hostActivity: MainActivity, keyCnPair: KeyCnPair, gender: Gender) {
        this.kind = 2
        this.first = keyCnPair
        this.second = gender
        this.third = hostActivity
    }
}
