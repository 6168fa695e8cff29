package textformat

import com.torrato.ddz.TextFormat

// The outlined string helpers FileResolver imports one by one; each joins its parts in order.
fun concat4(vararg parts: Any?): String = TextFormat.format(*parts)
fun concat5(vararg parts: Any?): String = TextFormat.format(*parts)
fun pluralText(vararg parts: Any?): String = TextFormat.format(*parts)
fun uidClause(vararg parts: Any?): String = TextFormat.format(*parts)
fun wrap(vararg parts: Any?): String = TextFormat.format(*parts)
