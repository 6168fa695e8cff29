package com.torrato.ddz

/** Who holds a seat of a server room. AI is the same as BOT. */
enum class SeatState {
    EMPTY, HUMAN, BOT;

    companion object {
        @JvmField val AI = BOT
    }
}

typealias PlayerKind = SeatState

/** One of the nine seats of a server room (the seat record is ConnectionState). */
typealias Seat = ConnectionState

/** The room the player is in (the local seat model). */
typealias GameRoom = ServerRoom

/** The room's background-music state. */
typealias RoomSettings = BgmState

/** A game of the room's game catalogue. */
typealias SeatInfo2 = MenuSpec

typealias GameModes = GameModeParser

/** The seat's display name (its nickname). */
val ConnectionState.name: String get() = nickname ?: ""

/** Who holds the seat. */
val ConnectionState.kind: SeatState get() = status ?: SeatState.EMPTY
val ConnectionState.state: SeatState get() = status ?: SeatState.EMPTY

/** The account uid of the seated player. */
val ConnectionState.uid: String get() = userId ?: ""

/** Result of the pre-start check: the seats that play, or an empty list and the reason. */
data class StartStatus(val seatIndices: List<Int>, val message: String)

/** The local player's ids: the account uid and the device player id. */
object LocalProfile {
    fun uid(): String = AppSettings.getAccountUid()
    fun pid(): String = AppSettings.orCreatePlayerId()
}

/** Names a seat index for a spoken list: "3 号位 小明" (mode 1), or the nickname alone. */
class SeatNameFormatter(private val room: ServerRoom, private val mode: Int) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence {
        val nick = room.seats.getOrNull(i)?.nickname.orEmpty()
        return if (mode == 1) "${i + 1} 号位 $nick" else nick
    }
}

/**
 * The games a room can play. The server's catalogue (ServerList, /api/client-config) overrides seats
 * and capacity; these presets are the defaults and the names. level = seats at the table,
 * rank = room capacity.
 */
object GameModeParser {
    @JvmField
    val presets: List<MenuSpec> = listOf(
        MenuSpec("ddz3", "三人斗地主", 3, DeckMode.THREE_PLAYER, "一副牌，三个人，一个地主对两个农民。", 3),
        MenuSpec("ddz4", "四人斗地主", 4, DeckMode.FOUR_PLAYER, "两副牌，四个人，一个地主对三个农民。", 4),
        MenuSpec("bj21", "21点", 1, null, "和庄家比点数，不超过 21 点谁大谁赢。", 7),
        MenuSpec("jump", "跳一跳", 1, null, "按住蓄力，松手起跳，比谁跳得远。", 9),
        MenuSpec("taoyuan", "桃园", 1, null, "种田、养殖、串门的村庄游戏。", 9),
        MenuSpec("chat", "聊天", 0, null, "没有牌局，坐下就能聊天。", 9),
    )

    fun findPreset(key: String): MenuSpec? = presets.firstOrNull { it.id == key }

    /** The preset of [key]; an unknown key gives the first preset. */
    fun resolvePreset(key: String): MenuSpec = findPreset(key) ?: presets[0]
}

val MenuSpec.key: String get() = id
val MenuSpec.label: String get() = name
val MenuSpec.gameName: String get() = name
val MenuSpec.roomName: String get() = name
val MenuSpec.isChat: Boolean get() = isChat()
/** Four-player Dou Di Zhu plays with two decks. */
val MenuSpec.isTwoDeck: Boolean get() = deckMode == DeckMode.FOUR_PLAYER
/** Bots can only fill seats of the card games. */
fun MenuSpec.canFillSeats(): Boolean = deckMode != null || id == "bj21"
/** The seat grid is drawn for every game but chat. */
fun MenuSpec.showSeats(): Boolean = !isChat()

/** The room screen's hit targets (R8 named the base class after a helper file). */
typealias HitTarget = AppHelpersKt

/** A seat of the grid (index). */
class KindHolder(@JvmField val kind: Int) : AppHelpersKt()

/**
 * Base of the room screen's hit targets: PageEvent (toolbar button), KindHolder (seat), LevelTag
 * (chat line), ValueHolder (input-bar button) and the three ModeOption slots (BGM, room info, none).
 */
abstract class AppHelpersKt {
    companion object {
        /** While set, the room screen keeps its content description and speaks no focus changes. */
        @JvmField var accessibilityMuted = false

        /** A 0–100 setting clamped to its range. */
        @JvmStatic fun adjustedVolume(v: Int): Int = v.coerceIn(0, 100)
    }
}

/** The seat's realtime player id (the seat record's pid, blank if unset). */
val ConnectionState.peerId: String get() = pid ?: ""

/**
 * One line of the room's public chat: a typed line, a voice emote ([emote] key, voice [sex]
 * "f"/"m") or a voice message ([type] its id, [duration] seconds).
 */
class RoomChatLine(
    val uid: String,
    val nick: String,
    val text: String,
    val emote: String = "",
    val sex: String = "",
    val type: Int = 0,
    val duration: Float = 0f,
) {
    fun emoteLabel(): String = emote

    fun isVoice(): Boolean = duration > 0f

    fun describe(): String {
        val who = nick.ifBlank { "有人" }
        return when {
            isVoice() -> "$who 发来一条语音，${Math.round(duration)} 秒"
            emote.isNotEmpty() -> "$who 发了语音表情：$text"
            else -> "$who：$text"
        }
    }
}

/** The seat circle's fill: top [light] to bottom [dark] across the circle at ([cx], [cy]). */
class GradientShaderFactory(
    private val cx: Float,
    private val radius: Float,
    private val cy: Float,
    private val light: Int,
    private val dark: Int,
) : () -> android.graphics.Shader {
    override fun invoke(): android.graphics.Shader =
        android.graphics.LinearGradient(cx, cy - radius, cx, cy + radius, light, dark, android.graphics.Shader.TileMode.CLAMP)
}

/** An avatar finished loading: the view that drew the placeholder is redrawn (kind 3 my own, 4 a seat's). */
class ImageCallback(private val view: android.view.View, private val kind: Int) : () -> Unit {
    override fun invoke() {
        view.postInvalidate()
    }
}

/** A person of the online list (GET /api/users?online=1): the user object. */
typealias OnlineUser = AdminHit

/** The room's permission labels and hints. */
typealias RoomFeatures = Constants

/** Comparator of the invite list (kind 9): friends first, the server's order otherwise. */
class PinnedOrder(val kind: Int) : Comparator<AdminHit> {
    override fun compare(a: AdminHit, b: AdminHit): Int = when {
        a.isFriend == b.isFriend -> 0
        a.isFriend -> -1
        else -> 1
    }
}
