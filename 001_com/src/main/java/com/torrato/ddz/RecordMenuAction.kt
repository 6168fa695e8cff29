/*
 * Runs the actions behind one voice profile's menu items, each instance doing the work of its kind
 * when invoked. The details menu (kind 2) builds new instances for recording again (kind 0) and
 * deleting (kind 1) next to other action classes. The default kind plays a prompt sound and then
 * hands a kind 3 continuation to RecordWaitPoller on the main looper. Kind 3 starts recording and
 * only then pushes the recording-in-progress popup. Kinds 0, 1 and the default close the current
 * selection first.
 */
package com.torrato.ddz

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.jvm.internal.Ref

/** 音色菜单里各项的动作。kind：0 关菜单后再录一段 / 1 删除确认 / 2 音色详情菜单 / 3 开始录音并弹出录音中菜单 / 其余 放提示音后转到 kind 3。 */
class RecordMenuAction(
    private val panel: MenuPanel,
    private val item: PackEntry,
    private val onDone: () -> Unit,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> { panel.onSelected(false); VoiceLibManager.startRecording(panel, item, onDone); return }
            1 -> {
                panel.onSelected(false)
                // When there is no feedback object, the menu is already closed but no confirmation
                // appears.
                val ctx = Haptics.feedback ?: return
                panel.pushPopup("删掉${item.meta.name}", listOf(
                    ActionItem("删除", "录音一起删，找不回来", 'D', enabled = true, action = ActionLambda4(4, panel, item, ctx, onDone)),
                    ActionItem("算了", "留着", 'H', enabled = true, action = SettingsAction(panel, 23)),
                ), false, notes = "删掉以后这个嗓子的录音都没了。", cursorSpeakNav = true)
                return
            }
            2 -> {
                val ctx = Haptics.appContext ?: return
                val ctx2 = Haptics.feedback ?: return
                val isUsed = VoiceLibManager.isCloneUsable(ctx, item)
                val items = ArrayList<ActionItem>()
                // Whether the profile counts as recorded depends only on having samples. With
                // none, the first item invites recording whatever isUsed says.
                val recorded = item.meta.samples.isNotEmpty()
                // The title and hint follow the same three-way choice: not recorded, already in
                // use, or ready to switch to.
                items.add(ActionItem(
                    if (!recorded) "还没学，先录一段" else if (isUsed) "现在用的就是它" else "用这个音色",
                    if (!recorded) "往下选\u201c再学一段：现在录\u201d，说三秒以上就行"
                    else if (isUsed) "已经在用了。想调得更像，可以往下选\u201c再学一段\u201d"
                    else "换成这个嗓子。换好会用它念一句试听",
                    'Z', enabled = true, action = VoiceSwitchAction(panel, recorded, ctx2, isUsed, item, onDone)))
                items.add(ActionItem("再学一段：现在录", "再录一段补进去，会把两段并起来一起学",
                    'L', enabled = true, action = RecordMenuAction(panel, item, onDone, 0)))
                items.add(ActionItem("再学一段：从文件", "手机里已有的录音也能补进去，mp3、m4a、wav 都行",
                    'W', enabled = true, action = VoiceActionTask(panel, ctx2.context, item, onDone, ctx2)))
                items.add(ActionItem("听一下我录的声音", "放的是并出来的那一条，模型就是拿它学你的",
                    'T', enabled = true, action = EmoteAction(panel, item, ctx2, 7)))
                items.add(ActionItem("分享出去", "打成一个音色文件，微信、QQ 都能发；对方导进来就能直接用",
                    'F', enabled = true, action = ExportLambda(panel, item, 0)))
                items.add(ActionItem("删掉这个音色", "连录音一起删，删了就找不回来了",
                    'D', enabled = true, action = RecordMenuAction(panel, item, onDone, 1)))
                items.add(ActionItem("算了", "什么都不改",
                    'H', enabled = true, action = VoiceSettingsAction(panel, 12)))
                // The notes describe the recording only once samples exist.
                panel.pushPopup(item.meta.name, items,
                    notes = if (!recorded) "还没学过。录一段三秒以上的话，就能变成你的嗓子。"
                        else "${GameLoader.describeRecording(item.meta)}。用哪个语音库就由哪个语音库来念，音色是独立的。",
                    cursorSpeakNav = true)
            }
            3 -> {
                val ctx = Haptics.appContext ?: return
                // A non-null result is treated as an error message. It is played with the error
                // sound and spoken, and no popup opens.
                val err = startRecording(ctx, ResultCallback(item, 1))
                if (err != null) {
                    Haptics.feedback?.let {
                        it.playSound("error")
                        it.speakImmediate(listOf(err), true)
                    }
                    return
                }
                // This popup is pushed only after a successful start, and its stop item saves
                // through ExportLambda kind 1.
                val items2 = ArrayList<ActionItem>()
                items2.add(ActionItem("停止并保存", "说完就点这个。少于三秒会提示重录", 'Z', enabled = true,
                    action = ExportLambda(panel, item, 1)))
                items2.add(ActionItem("取消这一段", "不保存，直接丢掉", 'H', enabled = true,
                    action = VoiceSettingsAction(panel, 13)))
                panel.pushPopup("正在录音", items2, false,
                    notes = "正在录。说完点\u201c停止并保存\u201d。", cursorSpeakNav = true)
                return
            }
            else -> {
                panel.onSelected(false)
                // If feedback is null, nothing plays and recording is never started from this
                // branch.
                val ctx2 = Haptics.feedback
                if (ctx2 != null) {
                    ctx2.playSound("ok")
                    // 提示音放完后再进入录音（kind 3）。
                    val cont = RecordMenuAction(panel, item, onDone, 3)
                    // The poller receives the start uptime, a fresh LongRef, this handler and the
                    // kind 3 continuation.
                    val mainHandler3 = Handler(Looper.getMainLooper())
                    val waitMs = SystemClock.uptimeMillis()
                    val done3 = Ref.LongRef()
                    mainHandler3.post(RecordWaitPoller(ctx2, done3, cont, waitMs, mainHandler3))
                }
                return
            }
        }
    }
}
