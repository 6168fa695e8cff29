package com.torrato.ddz

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/** Stores an upload's text result or error description, then releases the waiting thread. */
class UploadCallback(private val latch: CountDownLatch,
                     private val resultRef: Ref.ObjectRef<String?>,
                     private val errorRef: Ref.ObjectRef<String?>) : (Any?) -> Unit {
    override operator fun invoke(arg: Any?) {
        val value = arg as Result<*>
        // The result is stored only for a success. Any other non-String value throws here.
        if (value.isSuccess) resultRef.element = value.getOrNull() as String
        val error = value.exceptionOrNull()
        if (error != null) errorRef.element = ErrorText.describe(error)
        // Counted down after both refs are written, so the released thread reads them filled.
        latch.countDown()
    }
}
