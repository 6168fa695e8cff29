/*
 * Menu actions for the voice-clone flow, selected by taskId. Id 0 checks the record permission and
 * pushes a "start" popup whose item runs this class with id 4. Id 4, like any id not matched
 * below, falls to the else branch and posts a RecordWaitPoller holding an id-3 action. Id 3 starts
 * recording and pushes a "recording" popup whose stop item runs id 2. Id 2 hands a
 * PlaybackResultHandler to the live recordSession. Id 1 deletes the clone WAV, then either runs
 * the callback directly or, for neural clones, does follow-up work on a new thread.
 */
package com.torrato.ddz

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.gov.nist.core.mu3bd_2
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import kotlin.jvm.internal.Ref

class VoiceCloneActions(
    private val v: MenuStackView,
    private val tok: String,
    private val cb: () -> Unit,
    private val taskId: Int
) : Function0<Unit> {

    override fun invoke() {
        when (taskId) {
            0 -> {
                // Both Feedback.appContext and Feedback.feedback must be set. Otherwise id 0
                // returns before even calling onSelected.
                val ctx = Feedback.appContext ?: return
                val sp = Feedback.feedback ?: return
                v.onSelected(false)
                // A throw from the permission check counts as not granted.
                val hasPerm = try {
                    RawAudioRecorder.checkRecordPermission(ctx) == PackageManager.PERMISSION_GRANTED
                } catch (e: Throwable) { false }
                // Without permission, it requests RECORD_AUDIO only if sp.context is an Activity,
                // plays an error and asks the user to come back. No popup is pushed in this case.
                if (!hasPerm) {
                    try {
                        val act = sp.context as? Activity
                        act?.let { RawAudioRecorder.requestPermissions(it, arrayOf(Manifest.permission.RECORD_AUDIO)) }
                    } catch (e: Throwable) {}
                    sp.playSound("error")
                    sp.enqueueBroadcast(listOf(
                        TextPayload("要先允许录音，才能克隆。"),
                        TextPayload("屏幕上会弹一个询问，点“允许”，然后再进来一次。")
                    ), true)
                } else {
                    sp.enqueueBroadcast(listOf(
                        TextPayload("准备好就点“现在开始”，那时才开麦。"),
                        TextPayload("说完点“停止并保存”，最少三秒，最多一分钟。随便说什么都行。")
                    ), true)
                    val items = ArrayList<MenuItem>()
                    // Id 4 matches no branch above, so this item runs the else branch.
                    items.add(MenuItem(
                        label = "现在开始",
                        desc = "点这一下就开麦；屏幕上会变成“正在录音”",
                        shortcut = 'Z',
                        enabled = true,
                        action = VoiceCloneActions(v, tok, cb, 4)
                    ))
                    items.add(MenuItem(
                        label = "算了",
                        desc = "什么都不改",
                        shortcut = 'H',
                        enabled = true,
                        action = VoiceSettingsAction(v, 15)
                    ))
                    v.pushPopup(
                        title = "准备录音",
                        items = items,
                        announce = false,
                        notes = "点“现在开始”才开麦。开麦以后说完点“停止并保存”。",
                        cursorSpeakNav = true
                    )
                }
            }
            1 -> {
                val tokStr = tok
                val cbLocal = cb
                v.onSelected(false)
                val ctx = Feedback.appContext ?: return
                val sp = Feedback.feedback ?: return
                val vDir = BuiltinTtsEngine.voiceDir(ctx, tokStr)
                // runCatching turns a failed delete into false. A WAV that does not exist counts
                // as success.
                val r = runCatching {
                    val wav = File(vDir, "voices/clone.wav")
                    if (wav.exists() && !wav.delete()) error("del")
                }.isSuccess
                if (!r) {
                    sp.playSound("error")
                    sp.enqueueBroadcast(mu3bd_2.lineToSpeak("删不掉。可能是文件被占用，重启软件之后再试。"), true)
                } else {
                    sp.playSound("ok")
                    // For a neural clone, MultiTaskRunnable 28 runs on a new thread with cb
                    // wrapped in a CallbackLambda. Otherwise cb runs at once and the restore is
                    // announced.
                    if (VoiceLibManager.isNeuralClone(tokStr)) {
                        Thread(MultiTaskRunnable(28, sp, CallbackLambda(1, sp, cbLocal))).start()
                    } else {
                        cbLocal()
                        sp.enqueueBroadcast(listOf(TextPayload("已经恢复自带的音色。")), true)
                    }
                }
            }
            2 -> {
                val tokStr = tok
                val cbLocal = cb
                v.onSelected(false)
                val onDone = PlaybackResultHandler(tokStr, cbLocal, 1)
                val rs = recordSession
                // A null recordSession gets an error sound and a spoken line. Otherwise the
                // session receives onDone as its callback and its running flag is set.
                if (rs == null) {
                    Feedback.feedback?.let { it.playSound("error") }
                    Feedback.feedback?.let { it.enqueueBroadcast(mu3bd_2.lineToSpeak("刚才已经停了。"), true) }
                } else {
                    rs.callback = onDone
                    rs.running = true
                }
            }
            3 -> {
                val tokStr = tok
                val cbLocal = cb
                val ctx = Feedback.appContext ?: return
                val confirm = PlaybackResultHandler(tokStr, cbLocal, 2)
                // A non-null result from startRecording is spoken as an error, and no recording
                // popup is shown.
                val err = startRecording(ctx, confirm)
                if (err != null) {
                    val sp = Feedback.feedback
                    sp?.let { it.playSound("error") }
                    sp?.let { it.enqueueBroadcast(mu3bd_2.lineToSpeak(err), true) }
                } else {
                    val items = ArrayList<MenuItem>()
                    // This stop item runs id 2 against the session that startRecording just set
                    // up.
                    items.add(MenuItem(
                        label = "停止并保存",
                        desc = "说完就点这个。少于三秒会提示重录，最多一分钟",
                        shortcut = 'Z',
                        enabled = true,
                        action = VoiceCloneActions(v, tok, cb, 2)
                    ))
                    items.add(MenuItem(
                        label = "取消这一段",
                        desc = "不保存，直接丢掉",
                        shortcut = 'H',
                        enabled = true,
                        action = VoiceSettingsAction(v, 14)
                    ))
                    v.pushPopup(
                        title = "正在录音",
                        items = items,
                        announce = false,
                        notes = "正在录。说完点“停止并保存”；最多录一分钟，到时会自己停。",
                        cursorSpeakNav = true
                    )
                }
            }
            else -> {
                v.onSelected(false)
                val sp = Feedback.feedback ?: return
                sp.playSound("ok")
                val recWait = VoiceCloneActions(v, tok, cb, 3)
                val hand = Handler(Looper.getMainLooper())
                // The poller is posted to the main looper with this start time, a fresh LongRef,
                // the handler and the id-3 action.
                val t0 = SystemClock.uptimeMillis()
                val waitRef = Ref.LongRef()
                hand.post(RecordWaitPoller(sp, waitRef, recWait, t0, hand))
            }
        }
    }
}
