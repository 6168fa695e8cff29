/*
 * Turns a callback result into calls on onSuccess or onFailure, reading the argument as the fixed
 * mode dictates. For update answers, onFailure is an optional observer that sees every answer, and
 * onSuccess is the prompt.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Lambda

/**
 * Dispatches a result to [onSuccess] or [onFailure]. Modes 0 and 1 unpack a
 * [Result]; any other mode handles an update check answer.
 */
class ResultHandlerAction(
    val onSuccess: Function1<Any?, Unit>,
    val onFailure: Function1<Any?, Unit>?,
    val mode: Int,
) : Lambda<Unit>(1), Function1<Any?, Unit> {
    override fun invoke(result: Any?) {
        when (mode) {
            // onFailure must be non-null here, since a failed Result reaches it through !!.
            0 -> {
                val value = result as Result<*>
                val err = value.exceptionOrNull()
                if (err == null) onSuccess.invoke(value.getOrNull())
                else onFailure!!.invoke(err)
            }
            // Handles a Result exactly as mode 0 does.
            1 -> {
                val value = result as Result<*>
                val err = value.exceptionOrNull()
                if (err == null) onSuccess.invoke(value.getOrNull())
                else onFailure!!.invoke(err)
            }
            else -> {
                val info = result as UpdateInfo?
                val f = onFailure
                if (f != null) {
                    // An exception from the observer is swallowed, so the prompt logic below still
                    // runs.
                    runCatching {
                        f.invoke(info)
                    }
                }
                if (info != null) {
                    // All three flags must be true to prompt; with push false, for example, only
                    // the skip is logged.
                    if (!info.hasUpdate || !info.push || !info.isAboveBaseCode) {
                        GameLog.update(
                            "检查更新 | 不主动提示（推=" +
                                info.push + " 本机=453 最新=" + info.code + "）",
                        )
                    } else if (UpdateSignatureVerifier.lastVerifyError != info.latest) {
                        // Prompt only once per latest version.
                        UpdateSignatureVerifier.lastVerifyError = info.latest
                        // Runs once per distinct latest value, because the stored value now
                        // matches and a repeat answer for the same version falls through.
                        onSuccess.invoke(info)
                    }
                }
            }
        }
    }
}
