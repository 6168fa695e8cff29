package com.torrato.ddz

/** 状态快照：是否就绪、原因，以及 table/uids/pids/names 列表。 */
class StatusSnapshot(
    val ready: Boolean,
    val reason: String,
    val table: List<*>,
    val uids: List<*>,
    val pids: List<*>,
    val names: List<*>,
    val today: Int,
    notReady: ArrayList<*>,
) {
    /**
     * Starts as the list passed in; it may later be set to null, so readers must handle a missing list.
     */
    var notReady: List<*>? = notReady
}
