/*
 * Runs one image job and passes a single string to done on the main looper. Kind 0 uploads an
 * avatar, and any other kind compresses the image to JPEG.
 */
package com.torrato.ddz

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

/** The chat's image compressor and uploader is ImageCache. */
typealias ChatImageManager = ImageCache

internal class ImageUploadTask(
    private val ctx: Context,
    private val uri: Uri,
    private val done: (String?) -> Unit,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val r = runCatching { AvatarCache.uploadAvatar(ctx, uri) }
                // A failure becomes a message that names the exception class; a success passes the
                // result on unchanged.
                val msg = r.exceptionOrNull()?.let { "这张图没能传上去：${it.javaClass.simpleName}" } ?: r.getOrThrow()
                Handler(Looper.getMainLooper()).post { done(msg) }
            }
            else -> {
                val r = runCatching { ChatImageManager.compressUriToJpeg(ctx, uri) }
                val msg = r.exceptionOrNull()?.let { "这张图没能传上去：${it.javaClass.simpleName}" } ?: r.getOrThrow()
                Handler(Looper.getMainLooper()).post { done(msg) }
            }
        }
    }
}
