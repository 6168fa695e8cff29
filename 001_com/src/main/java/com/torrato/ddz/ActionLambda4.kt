/*
 * Runs one of nine user actions from a single Function0, picked by caseIndex, and casts the four
 * captured values to the types that branch expects. The secondary constructors fix the case and
 * place their arguments into the positional slots. The branches post room settings or a profile,
 * add an admin, delete a voice or pack, open an audio picker, push a voice-library page, share a
 * pack zip, or toggle a boolean setting. Most branches report the outcome as a sound plus a spoken
 * broadcast.
 */
package com.torrato.ddz

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.gov.nist.core.mu3bd_2
import android.net.Uri
import ec.FileUtils
import java.io.File

/**
 * Slots are untyped, so a wrong type in a slot throws ClassCastException only when invoke runs,
 * not at construction.
 */
class ActionLambda4(
    val caseIndex: Int,
    val firstCapture: Any?,
    val secondCapture: Any?,
    val thirdCapture: Any?,
    val fourthCapture: Any?
) : Function0<Any?> {

    /**
     * Moves firstCapture from last to first. caseIndex is passed through, so the caller chooses
     * the case.
     */
    constructor(caseIndex: Int, secondCapture: Any?, thirdCapture: Any?, fourthCapture: Any?, firstCapture: String) :
        this(caseIndex, firstCapture, secondCapture, thirdCapture, fourthCapture)

    /**
     * Always case 5, with modelId in the first slot, menu second, ctx third and after fourth,
     * matching case 5's casts.
     */
    constructor(menu: MenuStackView, ctx: Context, modelId: String, after: () -> Any?) :
        this(5, modelId, menu, ctx, after)

    /**
     * Always case 3, with key first, name second, menu third and after fourth.
     */
    constructor(menu: MenuStackView, key: String, after: () -> Any?, name: String) :
        this(3, key, name, menu, after)

    /**
     * Always case 0. The lock goes to the second slot and timeout to the third, so the slot order
     * differs from the parameter order.
     */
    constructor(name: String?, timeout: Int?, voice: Boolean?, lock: String?) :
        this(0, name, lock, timeout, voice)

    /**
     * Cases 0 and 1 return a String message and every other case returns Unit, including case 7's
     * early return.
     */
    override fun invoke(): Any? = when (caseIndex) {
        0 -> run {
            val name = firstCapture as String? // room name
            val timeout = thirdCapture as Int?
            val voice = fourthCapture as Boolean?
            val lock = secondCapture as String?
            val body = java.util.LinkedHashMap<String,Any?>()
            if (name != null) mu3bd_2.putTrimmed(name, "name", body)
            if (timeout != null) body["timeout"] = timeout
            // The voice flag is sent as 1 or 0, not as a boolean.
            if (voice != null) body["voice"] = if (voice) 1 else 0
            if (lock != null) body["lock"] = lock
            val resp = ApiClient.instance.request("POST", "/api/rooms/settings", body)
            val changed = resp.getStringArray("changed")
            // With no changed fields the server's why text or a default is returned; for example,
            // changed ["timeout","voice"] gives 已经改好了：timeout，voice.
            if (changed.isEmpty()) resp.getString("why", "设置没变") else "已经改好了：" + changed.joinToString("，")
        }
        1 -> run {
            val nick = firstCapture as String? // nickname
            val email = secondCapture as String? // email
            val phone = thirdCapture as String? // phone
            val code = fourthCapture as String
            val body = java.util.LinkedHashMap<String,Any?>()
            if (nick != null) mu3bd_2.putTrimmed(nick, "nick", body)
            if (email != null) mu3bd_2.putTrimmed(email, "email", body)
            if (phone != null) mu3bd_2.putTrimmed(phone, "phone", body)
            // Unlike the three nullable fields, code is never null, and a blank code is left out
            // of the body.
            if (code.isNotBlank()) mu3bd_2.putTrimmed(code, "code", body)
            val resp = ApiClient.instance.request("POST", "/api/profile", body)
            val user = resp.getMap("user")
            val uid = user.getInt(-1, "id")
            val uidStr = user.getString("uid", "")
            val uname = user.getString("username", "")
            // The nick falls back to username when the server sends none.
            val nickname = user.getString("nick", user.getString("username", ""))
            val em = user.getString("email", "")
            val ph = user.getString("phone", "")
            val em2 = user.getString("email_mask", "")
            val ph2 = user.getString("phone_mask", "")
            val guest = user.getBoolean("guest", false)
            // The stored token is kept while the account fields are rewritten from the returned
            // user map.
            AppSettings.saveAccount(AppSettings.getAccountToken(), uidStr, uname, nickname, em, ph, "", guest)
            resp.getString("why", "已同步到服务器")
        }
        2 -> run {
            val el = thirdCapture as UserProfile2
            val adminsSnapshot = secondCapture as List<String>
            // Membership is checked against the admin snapshot captured at construction, not a
            // fresh list.
            val inAdmins = adminsSnapshot.contains(el.uid)
            val snapshotUid = el.uid
            val act = fourthCapture as MainActivity
            if (inAdmins) {
                // Already admin: go back and open permissions
                act.menu.goBack()
                act.openAdminPerm(snapshotUid)
            } else {
                // Block owner
                if (snapshotUid == AppSettings.getAccountUid()) {
                    act.menuSfx("position")
                    Haptics.playPosition()
                    act.speak("这是你自己。你本来就是房主，不用加管理员。")
                } else {
                    // The first slot is passed as the second argument, and MenuCallback0(5, act)
                    // is the follow-up once the admin is added.
                    act.addAdmin(snapshotUid, firstCapture as String, MenuCallback0(5, act))
                }
            }
            Unit
        }
        3 -> run {
            val elKey = firstCapture as String
            val elName = secondCapture as String
            val menu = thirdCapture as MenuStackView
            val after = fourthCapture as () -> Unit
            menu.onSelected(false)
            val ctx = Haptics.appContext
            // Without an app context, nothing runs after onSelected(false), so the user gets no
            // feedback.
            if (ctx != null) {
                val deleted = BuiltinTtsEngine.deleteVoice(ctx, elKey)
                val speaker = Haptics.feedback
                // after() runs before the result is announced, whether or not the delete worked.
                after()
                if (deleted) {
                    speaker?.playSound("ok")
                    speaker?.enqueueBroadcast(listOf(TextPayload(TextHelpers.appendAndBuild(StringBuilder(), elName, " 已经删掉了。"))), true)
                } else {
                    speaker?.playSound("error")
                    speaker?.enqueueBroadcast(mu3bd_2.lineToSpeak("删不掉。可能还在被读取，重启软件之后再试。"), true)
                }
            }
            Unit
        }
        4 -> run {
            val entry = firstCapture as MenuStackView
            val packEntry = secondCapture as PackEntry
            val speaker = thirdCapture as Speaker
            val parentPage = fourthCapture as () -> Unit
            val page = entry
            page.onSelected(false)
            // An exception from the delete counts as a failure, so the confirmation below plays
            // only when the files were removed.
            val deleted = runCatching { FileUtils.deleteFiles(packEntry.dir) }.getOrDefault(false)
            if (deleted) {
                speaker.playSound("ok")
                speaker.enqueueBroadcast(mu3bd_2.lineToSpeak("删掉了。"), true)
                // The parent page is rebuilt only on success, so a failed delete keeps the current
                // page.
                parentPage()
            } else {
                speaker.playSound("error")
                speaker.enqueueBroadcast(mu3bd_2.lineToSpeak("删不掉。可能还在被读取，重启软件之后再试。"), true)
            }
            Unit
        }
        5 -> run {
            val mid = firstCapture as String
            val menu = secondCapture as MenuStackView
            val ctx = thirdCapture as Context
            val after = fourthCapture as () -> Unit
            val speaker = Haptics.feedback
            menu.onSelected(false)
            // The picker needs an Activity to return a result; a plain Context produces the error
            // message without launching anything.
            val typeProbe = ctx as? Activity
            // Audio-only file picker
            val err = if (typeProbe == null) {
                "现在打不开文件选择器。"
            } else {
                // Both shared values are set before the launch and stay set even if the launch
                // throws.
                pendingMessage = mid
                onComplete = after
                val legacyFallback = Intent(Intent.ACTION_OPEN_DOCUMENT)
                legacyFallback.addCategory(Intent.CATEGORY_OPENABLE)
                legacyFallback.type = "audio/*"
                legacyFallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // err stays null when the launch succeeds, and any exception becomes the retry
                // message.
                runCatching { typeProbe.startActivityForResult(legacyFallback, 3089) }
                    .exceptionOrNull()?.let { "打不开文件选择器，可以再试一次。" }
            }
            if (err != null) { speaker?.playSound("error"); speaker?.enqueueBroadcast(mu3bd_2.lineToSpeak(err), true) }
            Unit
        }
        6 -> run {
            val models = firstCapture as List<String>
            val libs = secondCapture as List<String>
            val fmenu = thirdCapture as Speaker
            // The page is treated as failed only when both lists are empty; one non-empty list is
            // enough to open it.
            if (models.isEmpty() && libs.isEmpty()) {
                fmenu.playSound("error")
                fmenu.enqueueBroadcast(mu3bd_2.lineToSpeak("没有取到列表。看一下手机的网络，过一会儿再试。"), true)
            } else {
                val libList = libs as ArrayList<String>
                val menu = fourthCapture as MenuStackView
                // pushPage adds a new page here, while showMoreVoiceLibraries replaces the current
                // one with updatePage.
                val rebuild = VoiceLibListAction(menu, models, libList)
                menu.pushPage("更多语音库", VoiceLibManager.buildVoiceLibList(menu, models, libList, rebuild))
            }
            Unit
        }
        7 -> run {
            val packZip = firstCapture as File?
            val speaker = secondCapture as Speaker
            val ctx = thirdCapture as Context
            val packEntry = fourthCapture as PackEntry
            // A null zip means packing failed, and return@run ends the case with Unit.
            if (packZip == null) { speaker.playSound("error"); speaker.enqueueBroadcast(mu3bd_2.lineToSpeak("打包失败，可能是手机空间不够。"), true); return@run }
            // The content URI's authority is the package name with .apk appended, and its path is
            // the zip file name.
            val uri = Uri.parse("content://${ctx.packageName}.apk/${packZip.name}")
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "application/octet-stream"; intent.putExtra(Intent.EXTRA_STREAM, uri); intent.putExtra(Intent.EXTRA_SUBJECT, packEntry.meta.name); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // chooser is true only if startActivity returns without throwing. NEW_TASK is added
            // because ctx may not be an Activity.
            val chooser = runCatching { val c = Intent.createChooser(intent, "把这个音色发给"); c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(c); true }.getOrDefault(false)
            if (chooser) { speaker.enqueueBroadcast(mu3bd_2.lineToSpeak("选一个软件发出去就行。"), false) }
            else { speaker.playSound("error"); speaker.enqueueBroadcast(mu3bd_2.lineToSpeak("这台手机没有能分享的软件。"), true) }
            Unit
        }
        else -> run {
            val label = firstCapture as String
            val getter = secondCapture as Function0<Boolean>
            val setter = thirdCapture as Function1<Boolean, Unit>
            val page = fourthCapture as Function0<Unit>
            // Toggle
            val nw = !getter()
            setter(nw)
            // Feedback: on/off sound + vibration
            val speaker = Haptics.feedback
            if (speaker != null) speaker.playSound(if (nw) "enable_dim" else "disable_dim")
            Haptics.vibrateFor(if (nw) 30L else 16L)
            // Update display
            page()
            // Speaker read-out
            val speakerNow = Haptics.feedback
            if (speakerNow != null) {
                speakerNow.enqueueBroadcast(listOf(TextPayload("$label，${if (nw) "开" else "关"}。")), true)
            }
            Unit
        }
    }

    companion object {
        @JvmStatic
        fun showMoreVoiceLibraries(menu: MenuStackView, models: List<String>, libs: ArrayList<String>) {
            val rebuild = RebuildMenuAction(menu, models, libs)
            menu.updatePage("更多语音库", VoiceLibManager.buildVoiceLibList(menu, models, libs, rebuild), false)
        }
    }
}

/** Case 6's rebuild callback: the same list redrawn in place. */
typealias VoiceLibListAction = MenuRebuildTask

/** Case 2's follow-up after an admin was added (MenuCallback picks the step by its index). */
typealias MenuCallback0 = MenuCallback
