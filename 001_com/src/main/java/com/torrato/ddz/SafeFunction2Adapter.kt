/*
 * Adapts a two-argument function, choosing argument types by mode. Mode 0 casts the arguments to
 * Boolean and String, calls action and returns Unit. Any other mode treats them as a File and an
 * IOException. It throws FileIo.AbortException when action returns TERMINATE and returns Unit
 * otherwise. Arguments of the wrong type fail with ClassCastException.
 */
package com.torrato.ddz

import java.io.File
import java.io.IOException

class SafeFunction2Adapter(
    val action: (Any?, Any?) -> Any?,
    val mode: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?): Any? {
            when (this.mode) {
            0 -> {
                val playSoar = first as Boolean
                val voiceLib = second as String
                val engine = this.action
                engine(playSoar, voiceLib)
                return Unit
            }
            else -> {
                val file = first as File
                val err = second as IOException
                return if (this.action(file, err) == FileIo.ErrorAction.TERMINATE) {
                    throw FileIo.AbortException(file, null, null)
                } else {
                    Unit
                }
            }
        }
    }
}
