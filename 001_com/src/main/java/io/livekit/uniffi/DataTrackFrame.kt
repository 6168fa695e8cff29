/*
 * Carries frame bytes and an optional timestamp; the generated `equals` compares payload arrays by
 * reference, not content.
 */
package io.livekit.uniffi

data class DataTrackFrame(
    var payload: kotlin.ByteArray,
    var userTimestamp: ULong?
) {
    companion object
}
