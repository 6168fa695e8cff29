package com.torrato.ddz

import android.app.Activity
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for the phone's screen-capture share (the host's part of MediaProjection under Robolectric, which has no
 * system UI to ask the user, no projection service and no audio policy service): [allow] is the user tapping
 * 立即开始 on the capture window, answered as a phone's window answers, with the share token from which
 * MediaProjectionManager makes the app's projection; a playback-capture recorder built on that projection is the
 * phone's, which hears what the phone plays — nothing here, so silence, in real time, in the format the app asked for.
 */
@Implements(AudioRecord.Builder::class)
class HostMediaProjection {
    @RealObject
    private lateinit var builder: AudioRecord.Builder

    @Implementation
    protected fun buildAudioPlaybackCaptureRecord(): AudioRecord {
        val f = ReflectionHelpers.getField<AudioFormat>(builder, "mFormat")
        val record = AudioRecord(MediaRecorder.AudioSource.DEFAULT, f.sampleRate, f.channelMask, f.encoding,
            AudioRecord.getMinBufferSize(f.sampleRate, f.channelMask, f.encoding))
        // A read waits for the time its samples take to play, as the phone's capture does.
        val heard = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                a.fill(0, offset, offset + size)
                Thread.sleep(size * 1000L / (f.sampleRate * f.channelCount))
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { r -> if (r === record) heard else object : ShadowAudioRecord.AudioRecordSource {} }
        return record
    }

    companion object {
        /** The user taps 立即开始 on the capture window the app opened; false when that window is not open. */
        fun allow(activity: Activity): Boolean {
            val sa = shadowOf(activity)
            val window = activity.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent().component
            val req = sa.peekNextStartedActivityForResult()?.takeIf { it.intent.component == window } ?: return false
            sa.nextStartedActivityForResult
            val share = object : IMediaProjection.Default() {
                override fun canProjectAudio() = true
            }
            val token = Binder().apply { attachInterface(share, "android.media.projection.IMediaProjection") }
            // MediaProjectionManager's extra for the token (hidden in the SDK).
            val extra = Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) }
            sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtras(extra))
            return true
        }
    }
}
