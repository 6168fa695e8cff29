/*
 * Holds a key and secret pair as a mutable data class.
 */
package io.livekit.uniffi

data class ApiCredentials (
    var `key`: kotlin.String, 
    var `secret`: kotlin.String
) {
    companion object
}
