package com.torrato.ddz

import android.content.Context
import java.util.concurrent.CountDownLatch

/** 多个双参回调合在一起，按 caseId 分派。 */
class Callback3(
    val caseId: Int,
    val captured: Any?,
) : (Any?, Any?) -> Any? {

    /**
     * The argument types depend on caseId. A mismatch throws ClassCastException from the casts,
     * and any unknown caseId falls into the result case.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (caseId) {
            0 -> {
                val x = (p1 as Number).toFloat()
                val y = (p2 as Number).toFloat()
                val page = (captured as ReaderPane).page
                // Touches are dropped while ReaderLock is locked. Cases 3 to 6 follow the same
                // rule.
                if (!ReaderLock.isLocked()) {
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

            // Unlike the touch cases, this case returns the looked-up int rather than Unit.
            2 -> {
                val key = p1 as String
                val fallback = (p2 as Number).toInt()
                Prefs.getInt(captured as Context, key, fallback)
            }

            3 -> {
                val x = (p1 as Number).toFloat()
                val y = (p2 as Number).toFloat()
                val page = (captured as BrowserPane).page
                if (!ReaderLock.isLocked()) {
                    page.readerBrowseFinish(x, y)
                }
                Unit
            }

            4 -> {
                val x = (p1 as Number).toFloat()
                val y = (p2 as Number).toFloat()
                val page = (captured as ReaderCard).page
                if (!ReaderLock.isLocked()) {
                    page.readerRead(x, y)
                }
                Unit
            }

            5 -> {
                val x = (p1 as Number).toFloat()
                val y = (p2 as Number).toFloat()
                val page = (captured as ReaderPopup).page
                if (!ReaderLock.isLocked()) {
                    page.readerRead(x, y)
                }
                Unit
            }

            6 -> {
                val x = (p1 as Number).toFloat()
                val y = (p2 as Number).toFloat()
                val page = (captured as ReaderScreen).page
                if (!ReaderLock.isLocked()) {
                    page.readerRead(x, y)
                }
                Unit
            }

            7 -> {
                val count = (p1 as Number).toInt()
                val element = p2 as u430t.b_2
                val key = element.key
                val collectElement = (captured as u3ba.u3f3u4bb_2).еϳк.get(key)
                // For this key the emitting job must be collectJob itself or be reached from it
                // through parents of type s_2. Anything else throws.
                if (key === nu475.u44cv_2.ѵт) {
                    val collectJob = collectElement as nu475.u43fu44c_2?
                    // 沿父级往上找，跳过作用域协程
                    var emissionJob: nu475.u43fu44c_2? = element as nu475.u43fu44c_2
                    while (true) {
                        if (emissionJob == null) {
                            break
                        }
                        if (emissionJob === collectJob || emissionJob !is u455u3b9.s_2) {
                            break
                        }
                        emissionJob = emissionJob.parent
                    }
                    if (emissionJob !== collectJob) {
                        throw IllegalStateException(
                            "Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of $emissionJob, expected child of $collectJob.\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'"
                        )
                    }
                    // This key adds to the count only when the collector has a job.
                    if (collectJob != null) count + 1 else count
                } else {
                    // Any other element that differs from the collector's ends the count with
                    // Int.MIN_VALUE.
                    if (element !== collectElement) Int.MIN_VALUE else count + 1
                }
            }

            8 -> {
                p1 as String
                val ok = p2 as Boolean
                // Failures never count the latch down, so an await on it does not return because
                // of them.
                if (ok) {
                    (captured as CountDownLatch).countDown()
                }
                Unit
            }

            9 -> {
                val key = p1 as String
                val fallback = (p2 as Number).toInt()
                val store = (captured as Session.Config).store
                Prefs.getInt(store.context, key, fallback)
            }

            else -> {
                p1 as String
                val ok = p2 as Boolean
                val result = captured as Session.Result
                // success holds the latest call's outcome, while anyFailed stays true once any
                // call has failed.
                result.success = ok
                if (!ok) {
                    result.anyFailed = true
                }
                Unit
            }
        }
    }
}
