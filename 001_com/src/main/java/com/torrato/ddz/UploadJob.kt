package com.torrato.ddz

/** A local track on its way into the room's list (MainActivity.uploadLocal → BackgroundTask2 1 → finishLocalUpload). */
class UploadJob(val track: LocalTrack)

/** How the track is sent: its [contentType], its length in [seconds], and UploadCall's [mode] (1 = room music). */
class UploadArgs(val contentType: String, val seconds: Float, val mode: Int)
