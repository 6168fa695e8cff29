package com.torrato.ddz

/**
 * hostUid is only a constructor parameter and is not kept as a property.
 */
class RoomInfo(
    val id: String,
    val name: String,
    val hostName: String,
    hostUid: String,
    val game: String,
    val playerCount: Int,
    val maxSeats: Int,
    val isPrivate: Boolean,
    val isOpen: Boolean,
    val isRanked: Boolean,
    val isVip: Boolean,
    val isStarted: Boolean,
    val admins: List<*>,
    val adminPerms: Map<*, *>,
) {
    /**
     * Fixes isOpen to true and isVip to false. It defaults to not started, with no admins and no
     * permissions.
     */
    constructor(
        id: String,
        name: String,
        hostName: String,
        hostUid: String,
        game: String,
        playerCount: Int,
        maxSeats: Int,
        isPrivate: Boolean,
        isRanked: Boolean,
        isStarted: Boolean = false,
        admins: List<*> = emptyList<Any>(),
        adminPerms: Map<*, *> = emptyMap<Any, Any>(),
    ) : this(
        id, name, hostName, hostUid, game, playerCount, maxSeats, isPrivate,
        true, isRanked, false, isStarted, admins, adminPerms
    )

    val roomId: String get() = id
    val roomName: String get() = name

    /**
     * The hall row's subtitle: host, game, seats taken and whether a round is on. Also the room's
     * part of the list signature, so a change here redraws the hall.
     */
    val recordFormatter: String
        get() {
            val game = GameModeParser.findPreset(this.game)?.name ?: this.game
            val host = if (hostName.isBlank()) "" else "房主 $hostName · "
            return host + game + " · " + (if (maxSeats >= 0) "$maxSeats / $playerCount 人" else "$playerCount 座") +
                (if (isPrivate) " · 对局中" else "")
        }
}
