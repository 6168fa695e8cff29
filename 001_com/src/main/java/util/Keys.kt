package util

/** Keys of the room screen's announce cooldown ("bar:2"). */
object Keys {
    fun of(area: String, index: Int): String = "$area:$index"
}
