/*
 * Small, stateless top-level lambdas that turn music, card-game, player and chat-message values
 * into display or log text, or pass a number on to a logging or network call. Each one only reads
 * its argument, so it can be handed around as a callback or transform function. PatternComparator
 * gets two extension properties that return two of these lambdas under other names.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import com.torrato.ddz.Outcome

// Ignores the delivered result.
val discardOutcomeFirst = { it: Outcome<*> -> Unit }

val joinWithColon = { it: ActionItem -> "${it.label}：" }

// Ignores the delivered result.
val discardOutcomeSecond = { it: Outcome<*> -> Unit }

/**
 * The mode label comes from PlaybackUtils.modeLabel and is placed inside a fixed sentence that
 * ends with a full stop.
 */
val playModeMessage = { it: BgmState -> "播放方式改成${PlaybackUtils.modeLabel(it.mode)}了。" }

/**
 * The next three lambdas share the same body, and each returns BgmState.statusText() as it is.
 */
val innerTextFirst = { it: BgmState -> it.statusText() }

val innerTextSecond = { it: BgmState -> it.statusText() }

val innerTextThird = { it: BgmState -> it.statusText() }

// RoomBgmAction's bgmOp callbacks, read through PatternComparator (the object that holds these lambdas).
val PatternComparator.onModeSet get() = playModeMessage
val PatternComparator.onPlayToggled get() = innerTextFirst

val volumeText = { it: BgmState -> "音量 ${it.volume}%。" }

/**
 * toInt() drops any fraction before logging, so a score of 12.7 is logged as 12.
 */
val logScoreNotice = { it: Number -> mu3bd_2.ta("21 点 | 服务器确认，累计 ", it.toInt(), " 分", Logger) }

val seatName = { seat: BjSeat -> seat.name }

val seatDone = { seat: BjSeat -> if (seat.done) "1" else "0" }

val patternMain = { pattern: Pattern -> pattern.main }

val patternCardCount = { p: Pattern -> p.cards.size }

val patternBomb = { p: Pattern -> if (p.isBomb) 1 else 0 }

val rowName = { row: JBRow -> row.name }

/**
 * A result with no exception means the HTTP join worked after the live channel was not ready, so
 * it is logged as a flow step. Otherwise the exception is described through AccessibilityHelper
 * and logged.
 */
val logHttpFailure = { result: Outcome<RoomInfo> ->
        val e = result.exceptionOrNull()
        if (e == null) {
            Logger.flow("服务器房间 | 实时通道还没就绪，已经用 HTTP 补上「我在房里」")
        } else {
            mu3bd_2.tb("服务器房间 | HTTP 补进房也失败了：", AccessibilityHelper.describe(e), Logger)
        }
    }

/**
 * The abandoned marker is appended straight after the score with no separator: name A, score 5,
 * abandoned gives "A=5没打完".
 */
val rowScoreText = { row: JBRow -> "${row.name}=${row.score}${if (row.abandoned) "没打完" else ""}" }

/**
 * The when has no else branch, so these three cases must cover every VoiceMessage type, and any
 * new subtype needs a branch here.
 */
val messageText = { msg: VoiceMessage ->
        when (msg) {
            is TextPayload -> msg.text
            is AssetEntry -> ""
            is PlayParams -> "一条语音消息"
        }
    }

val formatPlayer = { player: IdNameItem -> "${player.name}(${player.id}，${player.index}人)" }

val playerName = { player: IdNameItem -> player.name }

/**
 * An enabled player maps to 0 and a disabled one maps to 1.
 */
internal val flagToInt = { player: PlayerInfo -> if (player.enabled) 0 else 1 }

internal val fieldValue = { p: PlayerInfo -> p.level }

val joinHandCards = { state: PlayerState ->
        state.hand.joinToString(",", transform = TextFormatter.CARD_ID)
    }

/**
 * Only a trailing run of the listed marks is removed, so "好了。！" becomes "好了" while marks in the
 * middle stay.
 */
val trimPunctuation = { s: String ->
        s.trimEnd('。', '，', '；', ';', '.', '!', '！')
    }

val logText = { s: String -> Logger.flow(s) }

// Sends only the entries whose value is not empty.
val rtcReport = { params: LinkedHashMap<String, String> ->
        val nonEmpty = params.filterValues { it.isNotEmpty() }
        ApiClient.sendMessage(NetMessage(type = "RTC", data = nonEmpty))
    }

/**
 * One is added before logging, so a value of 2 is logged as "3 人在讲".
 */
val logSpeakingCount = { it: Number ->
        mu3bd_2.ta("实时语音 | 现在 ", it.toInt() + 1, " 人在讲", Logger)
    }

val intToDefault = { it: Number ->
        ApiClient.instance.getVoiceFile(it.toInt())
    }
