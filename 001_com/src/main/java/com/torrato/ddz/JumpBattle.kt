/*
 * Implements JbApi by delegating to a loaded object, and forwards row encoding to JbCodec.
 */
package com.torrato.ddz

class JumpBattle(override val myPid: String) : JbApi by (ImplLoader.load("跳一跳对战") { myPid } as JbApi) {
    companion object {
        fun encodeRows(list: List<JBRow>): String = JbCodec.encodeRows(list)
        fun decodeRows(s: String): List<JBRow> = JbCodec.decodeRows(s)
    }
}
