/*
 * Immutable record of one audio track, with hand-written equals, hashCode and toString over the
 * same eight fields, so equal rows always hash alike.
 */
package com.torrato.ddz

class TrackRow(
    val durationSec: Int,
    val rowId: Long,
    val sizeBytes: Long,
    val addedAt: Long,
    val title: String,
    val artist: String,
    val album: String,
    val path: String
) {
    override fun hashCode(): Int {
        // Folds the fields in a fixed order, multiplying by 31 before each one. durationSec is
        // added as its own Int value.
        var result = rowId.hashCode()
        result = result * 31 + title.hashCode()
        result = result * 31 + artist.hashCode()
        result = result * 31 + album.hashCode()
        result = result * 31 + durationSec
        result = result * 31 + sizeBytes.hashCode()
        result = result * 31 + addedAt.hashCode()
        result = result * 31 + path.hashCode()
        return result
    }

    override fun toString(): String {
        // The label reads "Row" and durationSec is shown as "sec".
        return "Row(id=$rowId, title=$title, artist=$artist, album=$album, sec=$durationSec, size=$sizeBytes, addedAt=$addedAt, path=$path)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TrackRow) {
            return false
        }
        // Cheap numeric id first, then text, timings and path; the first mismatch ends the
        // comparison.
        if (rowId != other.rowId) {
            return false
        }
        if (title != other.title) {
            return false
        }
        if (artist != other.artist) {
            return false
        }
        if (album != other.album) {
            return false
        }
        if (durationSec != other.durationSec) {
            return false
        }
        if (sizeBytes != other.sizeBytes) {
            return false
        }
        if (addedAt != other.addedAt) {
            return false
        }
        if (path != other.path) {
            return false
        }
        return true
    }
}
