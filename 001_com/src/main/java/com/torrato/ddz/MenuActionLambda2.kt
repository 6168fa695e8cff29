/*
 * Runs one of 30 activity actions chosen by an integer code, so one class can serve as the
 * callback for many menu items, gestures and panel buttons. Most codes call MainActivity and
 * return Unit. Codes 3, 13 and 16 return a status string, a list of speaker modes and the
 * effective timeout. Code 1 builds a log page whose clear item runs code 0. Several codes post
 * ActivityTask2 work instead of running it at once.
 */
package com.torrato.ddz

/** Menu, gesture and panel actions on [MainActivity], picked by [kind]. */
class MenuActionLambda2(private val kind: Int, private val activity: MainActivity) : () -> Any? {

  override fun invoke(): Any? {
      when (kind) {
          0 -> {
              // Clearing while holding the GameLog monitor shuts out any other code that
              // synchronizes on GameLog during the clear. The open page is then refreshed from
              // logItems(), so it shows the emptied list.
              synchronized(GameLog) { GameLog.entries.clear() }
              activity.menu.updatePage("操作日志", activity.logItems(), false)
              activity.speak("日志已清空。"); return Unit
          }
          1 -> {
              activity.menu.openPage(
                  "操作日志",
                  listOf(
                      MenuItem("查看最近 80 条", "排障用", 'C') { ActivityLambda(29, activity)() },
                      MenuItem("清空日志", "", 'Q') { MenuActionLambda2(0, activity)() }
                  )
              ); return Unit
          }
          2 -> {
              activity.menu.openPage("后台保持在线", activity.keepAliveItems()); return Unit
          }
          3 -> {
              // Returns a string instead of Unit. It gives the conflicting service names joined
              // with 和, or, when there are none, a device-brand hint or a no-conflict note.
              val hits = GestureConflictDetector.findConflictingServices(activity)
              return if (hits.isNotEmpty()) {
                  "被${hits.joinToString("和")}占着"
              } else {
                  if (GestureConflictDetector.isXiaomiDevice()) "小米系手机，可能被超级小爱占着" else "没发现占用"
              }
          }
          4 -> {
              activity.menuSfx("enter"); Haptics.playConfirm()
              val sp = AppSettings.sp
              // Setting gestureWarnSeen to false lets the room-entry warning appear again, as the
              // spoken message promises. apply() writes in the background.
              sp.edit().putBoolean("gestureWarnSeen", false).apply()
              val hits = GestureConflictDetector.findConflictingServices(activity)
              val msg = if (hits.isNotEmpty()) {
                  "双指长按现在被${hits.joinToString("和")}占着，开麦的手势会被它抢走。下次进房间时还会再提醒你一次。"
              } else {
                  "没发现占用双指长按的系统功能，开麦的手势能用。下次进房间时还会再查一次。"
              }
              activity.speak(msg)
              GameLog.flow("双指长按检查 | 手动检查：${GestureConflictDetector.buildConflictMessage(hits)}，提醒已复位")
              return Unit
          }
          5 -> { activity.openStereo(); return Unit }
          6 -> { activity.openExitConfirm(); return Unit }
          7 -> { activity.menu.goBack(); return Unit }
          8 -> { activity.closeRoomSettings(); return Unit }
          9 -> {
              val local = AppConfig.label
              // An empty label falls back to a count built from pendingList size and maxLevel. Any
              // non-empty label is spoken as is.
              activity.speak(if (local.isEmpty()) "我的音乐，一共 ${AppConfig.pendingList.size} 首，最多能存 ${AppConfig.maxLevel} 首。" else local)
              return Unit
          }
          10 -> { activity.myMusicAdd(); return Unit }
          11 -> { activity.menu.openPage("删掉哪一首", activity.myMusicDeleteItems(), true); return Unit }
          12 -> { activity.closeRoomSettings(); return Unit }
          13 -> {
              val active = activity.speaker
              // Lists each mode whose channel is enabled: TTS follows mainChannel and VOICE
              // follows activeJob. Both enabled gives [TTS, VOICE]; neither gives an empty list.
              return buildList {
                  if (!active.mainChannel.isDisabled) add(SpeakerMode.TTS)
                  if (!active.activeJob.isDisabled) add(SpeakerMode.VOICE)
              }
          }
          14 -> { activity.publishVoiceIdentity(); return Unit }
          // Posting runs ActivityTask2 code 18 later on the handler's thread, not inside this
          // call.
          15 -> { activity.handler.post(ActivityTask2(18, activity)); return Unit }
          16 -> { return activity.effectiveTimeoutSec() }
          17 -> { activity.openQuitGameConfirm(); return Unit }
          18 -> { activity.closeVolPanel(); return Unit }
          19 -> { activity.menu.invalidate(); return Unit }
          20 -> { activity.closeScrimPanel(); return Unit }
          21 -> { activity.onMicGesture(); return Unit }
          22 -> {
              activity.speaker.playSound("enter"); Haptics.playConfirm()
              activity.backOneLevel(); return Unit
          }
          23 -> { activity.speaker.playSound("tick", 0.5f); return Unit }
          24 -> {
              GameLog.flow("手势 | 左上角长按 -> 切换实时语音（全局）"); activity.hostToggleRealtimeVoice();
              return Unit
          }
          25 -> {
              GameLog.flow("手势 | 右上角长按 -> 开关读屏（全局）"); activity.toggleReaderGlobal();
              return Unit
          }
          26 -> {
              GameLog.flow("手势 | 右上角按住两秒 -> 语音引擎列表"); activity.openEngineSwitchPopup();
              return Unit
          }
          // The table view's queue runs ActivityTask2 code 19 after this call returns.
          27 -> { activity.table.post(ActivityTask2(19, activity)); return Unit }
          28 -> { activity.refreshSocial(false); return Unit }
          else -> {
              // Every code not matched above, negatives included, ends here and posts
              // ActivityTask2 code 21 on root.
              activity.root.post(ActivityTask2(21, activity))
              return Unit
          }
      }
  }
}
