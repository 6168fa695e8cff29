/*
 * Releases a thread waiting on the latch once an operation finishes: success sets the stored
 * avatar state to an empty string, and failure puts a description of the error in errorRef.
 */
package com.torrato.ddz

import java.util.concurrent.CountDownLatch
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

class LatchErrorCallback(
    val latch: CountDownLatch,
    val errorRef: Ref.ObjectRef<String?>
) : Function1<Result<Unit>, Unit> {
    override fun invoke(result: Result<Unit>) {
        if (result.isSuccess) {
            AppSettings.setAvatarState("")
        }
        result.exceptionOrNull()?.let { error ->
            errorRef.element = AccessibilityHelper.describe(error)
        }
        // Runs after both branches, so the waiting thread is released whatever the outcome.
        latch.countDown()
    }
}
