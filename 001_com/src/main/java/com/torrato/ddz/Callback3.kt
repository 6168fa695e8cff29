/*
 * A two-argument function object whose behaviour is picked by caseId, with captured holding the
 * one object that case needs. Cases 0 and 3–6 forward a touch point to a ReaderGestures page. Case
 * 1 logs progress, and cases 2 and 9 read an int preference. Case 8 counts down a latch, and any
 * other id records an outcome in a Session.Result. Each case casts captured to its own type, so a
 * caseId paired with the wrong captured throws ClassCastException on invoke. Cases 2 and 9 return
 * the int; all others return Unit.
 */
package com.torrato.ddz

import android.content.Context
import java.util.concurrent.CountDownLatch

/** 多个双参回调合在一起，按 caseId 分派。 */
class Callback3(
    val caseId: Int,
    val captured: Any?,
) : (Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (caseId) {
            0 -> {
                // Casting to Number accepts an Int or Double as well as a Float; null or a
                // non-number throws.
                val x = (p1 as Number).toFloat()
                val y = (p2 as Number).toFloat()
                val page = captured as ReaderGestures
                // captured is a view's reader page (ReaderGestures: TableView.gestureState,
                // RoomPanel.accessHelper, the games' reader; the views now wire these touches
                // inline). Touches are dropped while the reader is off. Cases 3 to 6 follow the
                // same rule.
                if (!AppSettings.isReaderOff()) {
                    page.readerRead(x, y)
                }
                Unit
            }

            1 -> {
                val done = (p1 as Number).toInt()
                val total = (p2 as Number).toInt()
                // 每 10 片记一次进度
                if (total > 0 && done % 10 == 0) {
                    AppLog.log("P2P | ${captured as String} $done/$total 片")
                }
                Unit
            }

            2 -> {
                val key = p1 as String
                val fallback = (p2 as Number).toInt()
                // Returns the stored int, or fallback when the key has none.
                Prefs.getInt(captured as Context, key, fallback)
            }

            3 -> {
                val x = (p1 as Number).toFloat()
                val y = (p2 as Number).toFloat()
                val page = captured as ReaderGestures
                if (!AppSettings.isReaderOff()) {
                    // Unlike cases 0, 4, 5 and 6, this case ends a browse instead of reading at
                    // the point.
                    page.readerBrowseFinish(x, y)
                }
                Unit
            }

            4 -> {
                val x = (p1 as Number).toFloat()
                val y = (p2 as Number).toFloat()
                val page = captured as ReaderGestures
                if (!AppSettings.isReaderOff()) {
                    page.readerRead(x, y)
                }
                Unit
            }

            5 -> {
                val x = (p1 as Number).toFloat()
                val y = (p2 as Number).toFloat()
                val page = captured as ReaderGestures
                if (!AppSettings.isReaderOff()) {
                    page.readerRead(x, y)
                }
                Unit
            }

            6 -> {
                val x = (p1 as Number).toFloat()
                val y = (p2 as Number).toFloat()
                val page = captured as ReaderGestures
                if (!AppSettings.isReaderOff()) {
                    page.readerRead(x, y)
                }
                Unit
            }

            // (case 7: kotlinx.coroutines' flow-context check merged in by R8, no caller in the app; dropped)

            8 -> {
                // Only cast, never used, but a non-String p1 still throws here.
                p1 as String
                val ok = p2 as Boolean
                // A false result leaves the count unchanged.
                if (ok) {
                    (captured as CountDownLatch).countDown()
                }
                Unit
            }

            9 -> {
                val key = p1 as String
                val fallback = (p2 as Number).toInt()
                // captured is the P2P session (P2pActionLambda hands it to each upstream channel).
                val store = (captured as P2pSession).sink
                // The !! throws NullPointerException if the session's sink has no context.
                Prefs.getInt(store.context!!, key, fallback)
            }

            else -> {
                p1 as String
                val ok = p2 as Boolean
                val result = captured as Session.Result
                // success holds only the latest call. anyFailed is never reset here, so calls of
                // true, false, true leave success true and anyFailed true.
                result.success = ok
                if (!ok) {
                    result.anyFailed = true
                }
                Unit
            }
        }
    }
}
