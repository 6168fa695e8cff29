package com.torrato.ddz

import java.io.File

/**
 * Runs one deferred job chosen by kind. Kind 0 (PeriodicTask2's log check) uploads a snapshot of
 * the session log `target` whose length was `size`; kind 1 is media3's first-frame event
 * (app/core/FfiConverter.kt), which has no handler here.
 */
class DeferredTask(
    private val owner: Any?,
    private val target: Any?,
    private val size: Long,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val file = target as File
                // The size is recorded only after an accepted upload, so a failed snapshot is tried
                // again at the next check.
                val ok = runCatching { LogUploader.runUpload(file, true) }.getOrDefault(false)
                if (ok) LogUploader.lastFlushMillis = size
            }
        }
    }
}
