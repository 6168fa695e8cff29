/*
 * Two small function objects. One posts a social action to the server and returns the response's
 * why field, or ok if it is absent. The other computes the next timeout step and applies it
 * through MainActivity.
 */
package com.torrato.ddz

/** 向 /api/taoyuan/social 发一次社交动作；item 非空时附带 item 与 qty。 */
class SocialRequestAction(private val qty: Int, private val payload: String, private val holder: String, private val extra: String) : () -> Any? {
    /**
     * The LinkedHashMap keeps act and uid first in the body; item and qty are added only when
     * extra is non-empty.
     */
    override fun invoke(): Any? = HttpClient.request("POST", "/api/taoyuan/social", linkedMapOf<String, Any>("act" to payload, "uid" to holder).apply { if (extra.isNotEmpty()) { put("item", extra); put("qty", qty) } }).getString("why", "ok")
}

/** 切到 steps 中首个不小于当前值的档之后的一档（循环）；当前值大于所有档时回到第一档。 */
class TimeoutStepAction(private val steps: IntArray, private val current: Int, private val item: TimeoutItem, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        var next = current
        if (steps.isNotEmpty()) {
            val index = steps.indexOfFirst { it >= current }
            // Example: with steps [5,10,30], current 10 finds index 1 and picks 30, current 30
            // wraps to 5, and current 40 finds no index and picks 5. With empty steps, next stays
            // current.
            next = if (index < 0) steps.first() else steps[(index + 1) % steps.size]
        }
        MainActivity.`timeoutItems$setTo`(item, activity, next, TimeoutSetMode.STEPPED)
    }
}
