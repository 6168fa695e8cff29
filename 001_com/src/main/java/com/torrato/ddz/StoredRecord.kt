package com.torrato.ddz

/**
 * One stored record: its [id], the [key] it is filed under, its [text], what [kind] of record it is
 * and an [extra] field. TextFormatter2 kind 15 reads the key, kind 16 writes the record as one
 * U+0001-separated line in this field order.
 */
class StoredRecord(
    val id: String,
    val key: String,
    val text: String,
    val kind: Int,
    val extra: String,
)
