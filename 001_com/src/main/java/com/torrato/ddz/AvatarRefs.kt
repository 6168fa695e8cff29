package com.torrato.ddz

/**
 * The avatar-cache key of [uid] when its picture is on disk (a file over 512 bytes, as
 * loadBitmap requires), else "" so the row keeps its letter icon.
 */
fun AvatarCache.iconRefFor(uid: String): String {
    if (uid.isBlank()) return ""
    val key = toCacheKey(uid)
    val file = cacheFile(key) ?: return ""
    return if (file.exists() && file.length() > 512L) key else ""
}
