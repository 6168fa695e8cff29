/*
 * Keeps bitmaps by String key; after each insert it drops the eldest entry once size passes the
 * cap set by kind.
 */
package com.torrato.ddz

import android.graphics.Bitmap

class BitmapLruCache(
    capacity: Int,
    loadFactor: Float,
    accessOrder: Boolean,
    val kind: Int,
) : LinkedHashMap<String, Bitmap?>(capacity, loadFactor, accessOrder) {

    // kind 0 最多留 12 张，其余最多 18 张
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<String, Bitmap?>?,
    ): Boolean = when (kind) {
        0 -> size > 12
        else -> size > 18
    }
}
