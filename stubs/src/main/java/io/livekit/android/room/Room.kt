// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here: only the types and
// members the app calls. It reaches the LiveKit address it is given (the stand-in game server hands out its own
// /lk address) over plain HTTP; no media is sent or received here.
package io.livekit.android.room

import android.content.Context
import android.media.AudioManager
import io.livekit.android.LiveKitOverrides
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONArray
import org.json.JSONObject

/**
 * A room on the LiveKit server at the url it connects to. connect() joins with the token over HTTP (and fails when
 * the server can't be reached or refuses the token); while connected it syncs every [SYNC_MS] with the server, which
 * answers with the room's participants, whose microphones are published, and who speaks. The differences come out
 * as room events. Like the SDK's audio handler, a connected room holds the phone in communication mode and gives the
 * mode back when it disconnects.
 */
class Room(val context: Context, private val overrides: LiveKitOverrides = LiveKitOverrides()) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    @Volatile
    var state: State = State.DISCONNECTED
        private set

    val localParticipant: LocalParticipant = LocalParticipant(this)
    private val remotes = ConcurrentHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes
    val events: EventListenable<RoomEvent> = EventListenable()

    @Volatile private var link: ServerLink? = null
    private var scope: CoroutineScope? = null
    private var syncJob: Job? = null
    private var speakers: List<String> = emptyList()
    private var savedMode = -1
    private var adm: JavaAudioDeviceModule? = null

    suspend fun connect(url: String, token: String) {
        state = State.CONNECTING
        val l = ServerLink(url, token)
        val joined = try {
            withContext(Dispatchers.IO) { l.call("join", JSONObject()) }
        } catch (e: Exception) {
            state = State.DISCONNECTED
            throw IOException("could not connect to $url: ${e.message}", e)
        }
        link = l
        localParticipant.identity = Participant.Identity(joined.optString("identity"))
        state = State.CONNECTED
        holdAudioMode()
        emit(RoomEvent.Connected())
        apply(joined)
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        syncJob = s.launch { syncLoop(l) }
    }

    /** Leaves the room: the server drops this participant and the audio mode goes back. */
    fun disconnect() {
        if (state == State.DISCONNECTED) return
        close(DisconnectReason.CLIENT_INITIATED, null)
        link?.let { l -> Thread({ runCatching { l.call("leave", JSONObject()) } }, "lk-leave").start() }
    }

    fun release() = disconnect()

    /** Sends the local microphone state at once (the next sync would carry it too). */
    internal suspend fun syncNow() {
        val l = link ?: return
        if (state != State.CONNECTED) return
        runCatching { withContext(Dispatchers.IO) { apply(l.call("sync", localState())) } }
    }

    private suspend fun syncLoop(l: ServerLink) {
        var failingSince = 0L
        while (state != State.DISCONNECTED && link === l) {
            delay(SYNC_MS)
            try {
                val reply = l.call("sync", localState())
                if (state == State.RECONNECTING) {
                    state = State.CONNECTED
                    emit(RoomEvent.Reconnected())
                }
                failingSince = 0L
                apply(reply)
            } catch (e: Refused) {
                // The server no longer knows this participant (removed, or the room is gone).
                close(DisconnectReason.SERVER_SHUTDOWN, e)
            } catch (e: IOException) {
                val now = System.currentTimeMillis()
                if (failingSince == 0L) {
                    failingSince = now
                    state = State.RECONNECTING
                    emit(RoomEvent.Reconnecting())
                } else if (now - failingSince > GIVE_UP_MS) {
                    close(DisconnectReason.UNKNOWN_REASON, e)
                }
            }
        }
    }

    private fun localState(): JSONObject {
        val track = localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track
        return JSONObject().put("mic", track != null && track.rtcTrack.enabled())
    }

    /** Takes the server's view of the room: who is in it, whose microphone is published and who speaks. */
    @Synchronized
    private fun apply(reply: JSONObject) {
        if (state == State.DISCONNECTED) return
        val seen = HashSet<String>()
        val list = reply.optJSONArray("participants") ?: JSONArray()
        for (i in 0 until list.length()) {
            val p = list.getJSONObject(i)
            val id = p.optString("identity")
            if (id.isEmpty() || id == localParticipant.identity?.value) continue
            seen.add(id)
            val identity = Participant.Identity(id)
            val remote = remotes[identity] ?: RemoteParticipant(identity).also {
                remotes[identity] = it
                emit(RoomEvent.ParticipantConnected(it))
            }
            if (p.optBoolean("published") && remote.audioPublication() == null) {
                val track = RemoteAudioTrack("microphone", livekit.org.webrtc.AudioTrack("TR_$id"))
                val pub = RemoteTrackPublication("TR_$id", Track.Source.MICROPHONE, track)
                pub.setSubscribed(true)
                remote.publications[pub.sid] = pub
                emit(RoomEvent.TrackSubscribed(track, pub, remote))
            }
            val pub = remote.audioPublication()
            if (pub != null) {
                val on = p.optBoolean("mic")
                if (pub.track?.rtcTrack?.enabled() != on) {
                    pub.track?.rtcTrack?.setEnabled(on)
                    emit(RoomEvent.TrackStreamStateChanged(pub, if (on) Track.StreamState.ACTIVE else Track.StreamState.PAUSED))
                }
            }
        }
        for (identity in remotes.keys.toList()) {
            if (identity.value in seen) continue
            val gone = remotes.remove(identity) ?: continue
            gone.audioPublication()?.let { pub ->
                pub.track?.let { emit(RoomEvent.TrackUnsubscribed(pub.sid, it, gone)) }
            }
            emit(RoomEvent.ParticipantDisconnected(gone))
        }
        val now = ArrayList<String>()
        val sp = reply.optJSONArray("speakers") ?: JSONArray()
        for (i in 0 until sp.length()) now.add(sp.getString(i))
        if (now != speakers) {
            speakers = now
            val local = localParticipant.identity?.value
            emit(RoomEvent.ActiveSpeakersChanged(now.mapNotNull { id ->
                if (id == local) localParticipant else remotes[Participant.Identity(id)]
            }))
        }
    }

    @Synchronized
    private fun close(reason: DisconnectReason, error: Exception?) {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        syncJob = null
        scope?.cancel()
        scope = null
        remotes.clear()
        speakers = emptyList()
        localParticipant.unpublishAll()
        adm?.release()
        adm = null
        giveAudioModeBack()
        emit(RoomEvent.Disconnected(error, reason))
    }

    /** The microphone track went live: the audio device module is made (with the app's customizer) and records. */
    @Synchronized
    internal fun startCapture() {
        if (adm != null) return
        val builder = JavaAudioDeviceModule.builder(context)
        overrides.audioOptions?.javaAudioDeviceModuleCustomizer?.invoke(builder)
        val module = builder.createAudioDeviceModule()
        adm = module
        overrides.audioOptions?.audioProcessorOptions?.capturePostProcessor?.let { p ->
            if (p.isEnabled()) p.initializeAudioProcessing(48000, 1)
        }
        module.startRecording()
    }

    private fun emit(event: RoomEvent) {
        events.mutableEvents.tryEmit(event)
    }

    private fun audioManager(): AudioManager? = runCatching {
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }.getOrNull()

    private fun holdAudioMode() {
        val am = audioManager() ?: return
        savedMode = am.mode
        am.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    private fun giveAudioModeBack() {
        val am = audioManager() ?: return
        if (savedMode >= 0 && am.mode == AudioManager.MODE_IN_COMMUNICATION) am.mode = savedMode
        savedMode = -1
    }

    /** The server's refusal (an unknown token, a participant it dropped). */
    class Refused(why: String) : IOException(why)

    /** The HTTP side of the LiveKit address: "ws://host/lk" is reached as "http://host/lk/<call>". */
    private class ServerLink(url: String, private val token: String) {
        private val base = url.trim().trimEnd('/').replaceFirst(Regex("^ws"), "http")

        fun call(what: String, body: JSONObject): JSONObject {
            val c = URL("$base/$what").openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 3000
                c.readTimeout = 3000
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.put("token", token).toString().toByteArray()) }
                val code = c.responseCode
                val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (code in 400..499) throw Refused(json?.optString("why") ?: "HTTP $code")
                if (code != 200 || json == null || !json.optBoolean("ok")) throw IOException("HTTP $code")
                return json.optJSONObject("data") ?: JSONObject()
            } finally {
                c.disconnect()
            }
        }
    }

    private companion object {
        const val SYNC_MS = 500L
        /** A room that can't reach its server for this long is disconnected. */
        const val GIVE_UP_MS = 10000L
    }
}
