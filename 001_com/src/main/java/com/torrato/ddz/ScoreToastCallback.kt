/*
 * Callback given the confirmed total, logging it unless constructed with silent true.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

// 服务器确认后的回调，silent 时不记日志。

internal class ScoreToastCallback(private val silent: Boolean) : (Int) -> Unit {

    override fun invoke(total: Int) {

        if (!silent) {

            mu3bd_2.ta("跳一跳 | 服务器确认，累计 ", total, " 分", GameLog)

        }

    }

}
