/*
 * Runnable for TaoyuanSyncClient that picks its action by state.
 */
package com.torrato.ddz

// 0：pull(index, true)；其余：问邻家，失败则记日志并回报 "peek|"
class PeekTask(
    private val owner: TaoyuanSyncClient,
    private val index: Int,
    private val state: Int
) : Runnable {

    override fun run() {
        when (state) {
            0 -> owner.pull(index, true)
            else -> {
                try {
                    owner.pullNeighbour(index)
                } catch (t: Throwable) {
                    TaoyuanSyncClient.logMessage("问邻家失败：" + t.javaClass.simpleName + " " + t.message)
                    owner.currentApi?.socialResult("peek|")
                }
            }
        }
    }
}
