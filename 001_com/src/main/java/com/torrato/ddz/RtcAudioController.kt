package com.torrato.ddz

/**
 * RtcClient's form `AudioController(context, this)`: the controller logs through the client and
 * asks it whether a headset is connected. Kept out of AudioController.kt so the controller
 * compiles without the voice client.
 */
fun AudioController(context: android.content.Context, client: RtcClient): AudioController =
    AudioController(context, client::log, client::isHeadsetConnected)


/** RtcClient's name for the route receivers: kind 0 Bluetooth changes, kind 1 becoming noisy. */
typealias RouteReceiver = NoisyAudioReceiver
