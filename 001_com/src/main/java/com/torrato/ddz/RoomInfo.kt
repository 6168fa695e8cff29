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
    val seatLimit: Int,
    val seatedCount: Int,
    val playing: Boolean,
    val online: Boolean,
    val mine: Boolean,
    val persist: Boolean,
    val existed: Boolean,
    val admins: List<*>,
    val adminPerms: Map<*, *>,
) {
    /**
     * Fixes online to true and persist to false. It defaults to existed = false, with no admins and no
     * permissions.
     */
    constructor(
        id: String,
        name: String,
        hostName: String,
        hostUid: String,
        game: String,
        seatLimit: Int,
        seatedCount: Int,
        playing: Boolean,
        mine: Boolean,
        existed: Boolean = false,
        admins: List<*> = emptyList<Any>(),
        adminPerms: Map<*, *> = emptyMap<Any, Any>(),
    ) : this(
        id, name, hostName, hostUid, game, seatLimit, seatedCount, playing,
        true, mine, false, existed, admins, adminPerms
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
            return host + game + " · " + (if (seatedCount >= 0) "$seatedCount / $seatLimit 人" else "$seatLimit 座") +
                (if (playing) " · 对局中" else "")
        }
}
