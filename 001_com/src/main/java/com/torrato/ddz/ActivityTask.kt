/*
 * Runnable that picks its action by state; MainActivity.redeal2 and scheduleRowRefresh2 both
 * receive the unchanged index, while the audit gets index + 1.
 */
package com.torrato.ddz

// MainActivity 的延后任务：0、1 各转给一个静态回调，其余执行下一项审计
class ActivityTask(
    private val index: Int,
    private val activity: MainActivity,
    private val state: Int
) : Runnable {

    /**
     * The two-argument form sets state 2, so run always takes the audit branch.
     */
    constructor(index: Int, activity: MainActivity) : this(index, activity, 2)

    override fun run() {
        when (state) {
            0 -> MainActivity.redeal2(index, activity)
            1 -> MainActivity.scheduleRowRefresh2(index, activity)
            else -> activity.runAuditAt(index + 1)
        }
    }
}

/** The posted-task runnable is also called ActivityTask2 (index 16..21 -> MainActivity.postedTaskN). */
typealias ActivityTask2 = MainActivityTask
