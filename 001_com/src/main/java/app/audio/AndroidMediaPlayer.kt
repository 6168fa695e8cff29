/*
 * Plays one local audio file through an android.media.MediaPlayer. prepare builds the player with
 * createPlayer, stores it in player and starts asynchronous preparation. The playback, volume and
 * query methods then act on whatever player is currently stored, and release clears it. Each of
 * these calls casts the Any field back to MediaPlayer and wraps the call in runCatching, so before
 * prepare or after release they do nothing or return a default.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import com.torrato.ddz.ActionDispatchFunction
import com.torrato.ddz.BgmErrorListener
import com.torrato.ddz.MediaPreparedListener
import com.torrato.ddz.Recorder
import java.io.File

/**
 * The android.media.MediaPlayer player of the room music: plays one local file (createPlayer casts
 * source to File).
 */
class AndroidMediaPlayer : Recorder {
    /**
     * Null until prepare runs and again after release; every other method reads it through a
     * nullable cast.
     */
    var player: Any? = null
    var completionCallback: Function0<*>? = null

    /**
     * The only constructor sets this to false, and createPlayer hands it to setLooping.
     */
    val looping: Boolean
    val source: Any

    constructor(context: Context, file: File) {
        source = file
        looping = false
    }

    // The Spatializer constructor and canSpatialize were R8-merged media3 code (DefaultAudioSink's spatializer check), with no app caller: removed.

    override fun startRecording(file: File, quality: Int, dispatch: ActionDispatchFunction): Boolean = false

    /**
     * If setDataSource fails inside createPlayer, the exception leaves prepare before the field is
     * set. onReady runs only when MediaPreparedListener fires after prepareAsync finishes.
     */
    override fun prepare(onReady: Function0<*>?) {
        val p = createPlayer()

        player = p
        p.setOnPreparedListener(MediaPreparedListener(this, { onReady?.invoke() }, p))
        p.prepareAsync()
    }

    override fun start() {
        // runCatching swallows the IllegalStateException that MediaPlayer throws for calls made in
        // the wrong state, such as before preparation ends.
        runCatching {
            (player as MediaPlayer?)?.start()
        }
    }

    override fun stop() {
        runCatching {
            (player as MediaPlayer?)?.stop()
        }
    }

    override fun pause() {
        runCatching {
            (player as MediaPlayer?)?.pause()
        }
    }

    /**
     * Returns this fixed value whether or not a player exists.
     */
    override fun getPosition(): Int {
        return Int.MAX_VALUE
    }

    /**
     * Reports the player's isPlaying; a missing player or a thrown exception both yield false.
     */
    override fun isRecording(): Boolean {
        return runCatching {
            (player as MediaPlayer?)?.isPlaying ?: false
        }.getOrDefault(false)
    }

    /**
     * Negative input is clamped, so -3 becomes 0 before it reaches the player.
     */
    override fun seekTo(seconds: Int) {
        runCatching {
            (player as MediaPlayer?)?.seekTo(seconds.coerceAtLeast(0))
        }
    }

    /**
     * Returns the player's current playback position, or -1 when there is no player or the call
     * throws.
     */
    override fun getState(): Int {
        return runCatching {
            (player as MediaPlayer?)?.currentPosition
        }.getOrDefault(-1) ?: -1
    }

    override fun getDuration(): Int {
        return runCatching {
            (player as MediaPlayer?)?.duration
        }.getOrDefault(-1) ?: -1
    }

    override fun setOnPrepared(callback: Function0<*>?) {
        completionCallback = callback
    }

    override fun setStereoVolume(left: Float, right: Float) {
        runCatching {
            (player as MediaPlayer?)?.setVolume(left, right)
        }
    }

    /**
     * The field is cleared before calling release, so a throwing release still leaves no player
     * behind, and a second call returns at once.
     */
    override fun release() {
        val p = player as MediaPlayer? ?: return
        player = null

        runCatching {
            p.release()
        }
    }

    /**
     * Attributes are applied before the data source. A player whose setDataSource throws is
     * released before the exception is rethrown, so it is never handed out half-built.
     */
    fun createPlayer(): MediaPlayer {
        val player = MediaPlayer()
        player.setAudioAttributes(
            AudioAttributes
                .Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        try {
            player.setDataSource((source as File).absolutePath)
        } catch (e: Exception) {
            player.release()
            throw e
        }
        player.setLooping(looping)
        player.setOnErrorListener(BgmErrorListener(this))
        return player
    }
}
