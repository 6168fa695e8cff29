package com.google.protobuf

import java.io.File
import java.io.IOException

/**
 * Indicates that a CodedOutputStream wrapping a flat byte array ran out of space,
 * or that an operation on a file failed.
 */
open class nu43f_2 : IOException {
    constructor()
    constructor(message: String?) : super(message)
    /**
     * The fixed message prefix marks a write that ran past the end of the flat array.
     */
    constructor(message: String, e: java.lang.IndexOutOfBoundsException) : super("CodedOutputStream was writing to a flat byte array and ran out of space.: " + message, e)
    constructor(e: java.lang.IndexOutOfBoundsException) : super("CodedOutputStream was writing to a flat byte array and ran out of space.", e)

    /**
     * Builds "file -> other: reason", each suffix only when non-null, e.g. "a -> b: exists".
     */
    constructor(file: File, other: File?, reason: String?) : super(
        StringBuilder(file.toString()).apply {
            if (other != null) {
                append(" -> " + other)
            }
            if (reason != null) {
                append(": " + reason)
            }
        }.toString()
    )

    constructor(cause: Throwable?) : super(cause)
}
