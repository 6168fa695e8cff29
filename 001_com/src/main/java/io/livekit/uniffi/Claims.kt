/*
 * Plain mutable data holder grouping identity strings, two unsigned numbers, video and SIP grants,
 * a string attribute map and an optional room configuration.
 */
package io.livekit.uniffi

public data class Claims (
    public var `exp`: kotlin.ULong,
    public var `iss`: kotlin.String,
    public var `nbf`: kotlin.ULong,
    public var `sub`: kotlin.String,
    public var `name`: kotlin.String,
    public var `video`: VideoGrants,
    public var `sip`: SipGrants,
    public var `sha256`: kotlin.String,
    public var `metadata`: kotlin.String,
    public var `attributes`: Map<kotlin.String, kotlin.String>,
    public var `roomConfiguration`: RoomConfiguration?
) {
    companion object
}
