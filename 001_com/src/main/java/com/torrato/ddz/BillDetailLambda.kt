package com.torrato.ddz

/** 打开账单详情的回调，两种 mode 都打开同一张账单。 */
class BillDetailLambda(
    val activity: MainActivity,
    val bill: BillRecord,
    val mode: Int,
) : () -> Unit {
    override fun invoke() {
        // Both modes open the same bill, so mode does not change behaviour.
        when (mode) {
            0 -> {
                activity.openBillDetail(bill)
            }
            else -> {
                activity.openBillDetail(bill)
            }
        }
    }
}

/** A row of the 积分明细 page (local score log or server ledger) under the name the merge helpers use. */
typealias HistoryRow = BillRecord
