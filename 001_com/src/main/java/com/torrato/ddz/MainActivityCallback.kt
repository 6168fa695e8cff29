/*
 * Handles one kind of event per instance, chosen by the branch number fixed at construction, and
 * reacts to it on the given MainActivity. Each branch casts its single argument to the type it
 * expects, then plays menu sounds and haptic feedback, speaks a result, logs, repaints or rebuilds
 * a menu page. A caller must pass a value of the type its branch expects, because each unchecked
 * cast throws ClassCastException on a mismatch. Several branches take Kotlin Result values, speak
 * the success value and describe failures through ErrorText.describe. Every branch returns Unit
 * except branch 16, which returns the string "1" or "0".
 */
package com.torrato.ddz

import android.media.projection.MediaProjectionManager

/**
 * Any branch value not matched below, including negative ones or ones above 28, falls into the
 * else branch, which expects a Result<List<MemberInfo>>.
 */
class MainActivityCallback(val branch: Int, val activity: MainActivity) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any {
        when (branch) {
            0 -> {
                // Null means success, and a non-null string is the failure reason spoken to the
                // user; the confirm sound and the menu stage change happen in both cases.
                val fail = p1 as String?
                activity.menuSfx("enter")
                Feedback.instance.playConfirm()
                activity.speak(if (fail != null) "没能用回默认头像：$fail" else "头像换回默认的了。")
                Logger.flow("头像 | 用回默认（${fail ?: "成功"}）")
                activity.repaintAll()
                AccountState.selectMenuStage(activity, false)
                return Unit
            }
            1 -> {
                (p1 as Result<String>).fold({
                    Logger.flow("房间 | 好友申请已经发出：$it")
                    activity.menuSfx("enter"); Feedback.instance.playConfirm(); activity.speak("$it。"); activity.closeSeatPopup(activity.seatGuestSeat)
                }, {
                    Logger.error("房间 | 好友申请发不出去：${ErrorText.describe(it)}")
                    activity.menuSfx("GiveError"); Feedback.instance.playError(); activity.speak("申请没发出去：${ErrorText.describe(it)}")
                })
                return Unit
            }
            2 -> {
                val info = p1 as UpdateInfo
                // The result is dropped once the activity is finishing or destroyed; while running
                // is true it is only kept in pendingUpdate and logged, instead of being shown at
                // once.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    if (activity.running) {
                        activity.pendingUpdate = info
                        android.gov.nist.core.mu3bd_2.updateLog3("检查更新 | 有新版本 ", info.latest, "，正在牌局里，先攒着，回大厅再说", Logger)
                    } else {
                        activity.showUpdateFound(info)
                    }
                }
                return Unit
            }
            3 -> {
                val info = p1 as UpdateInfo?
                if (info != null && info.hasUpdate && !info.isAboveBaseCode) {
                    val cleaned = ApkInstallHelper.deleteOldApks(activity)
                    if (cleaned > 0) Logger.update("安装包 | 清理了 $cleaned 个已经用不上的旧包")
                }
                return Unit
            }
            4 -> {
                val fail = p1 as String?
                if (fail != null) {
                    Logger.flow("头像 | 失败：$fail")
                    activity.speak(fail)
                } else {
                    activity.menuSfx("enter"); Feedback.instance.playConfirm(); activity.repaintAll()
                    AccountState.selectMenuStage(activity, false)
                    activity.speak("头像已经传上去了，等管理员审核通过就会换上。")
                    Logger.flow("头像 | 已上传，等审核")
                }
                return Unit
            }
            5 -> {
                val e = p1 as Throwable
                activity.menuSfx("error"); Feedback.instance.playError()
                activity.speak("没成功：${ErrorText.describe(e)}")
                return Unit
            }
            6 -> {
                val fail = p1 as String?
                if (fail != null) {
                    Logger.flow("背景图 | 失败：$fail")
                    activity.speak(fail)
                } else {
                    // The skin is switched to "image" before repainting, and the skin menu page is
                    // rebuilt only when it is the page currently shown.
                    SkinStore.setSkin("image"); activity.repaintAll()
                    val menu = activity.menu
                    if (menu.currentText() == "界面皮肤") menu.updatePage("界面皮肤", activity.skinItems(), false)
                    activity.speak("背景图已经换好了。"); Logger.flow("背景图 | 背景图 存好并生效")
                }
                return Unit
            }
            7 -> {
                val text = p1 as String
                activity.speak(text)
                return Unit
            }
            8 -> {
                // The tick sound depends only on AppSettings.isOptionOn(), and the extra feedback
                // fires at 2 or less: at 3 only the tick plays, while at 2, 1 or 0 both play.
                val left = (p1 as Number).toInt()
                if (AppSettings.isOptionOn()) activity.speaker.playSound("tick")
                if (left <= 2) Feedback.instance.playOutCard()
                return Unit
            }
            9 -> {
                val seat = (p1 as Number).toInt()
                // Whether activity.bj is null decides which of the two timeout handlers receives
                // the seat.
                if (activity.bj != null) {
                    activity.bjTimeUp(seat)
                } else {
                    activity.timeUp(seat)
                }
                return Unit
            }
            10 -> {
                // A failure is only logged. On success, Multi_Task(14, ...) is posted to the
                // handler after 2200 ms, and only when secondValue is above zero.
                val rRes = p1 as Result<CountRecord>
                val ex = rRes.exceptionOrNull()
                if (ex != null) {
                    android.gov.nist.core.mu3bd_2.tb("挂房间 | 起表失败：", ErrorText.describe(ex), Logger)
                } else {
                    val c = rRes.getOrThrow()
                    if (c.secondValue > 0) {
                        activity.handler.postDelayed(Multi_Task(14, activity, c), 2200)
                    }
                }
                return Unit
            }
            11 -> {
                val rRes = p1 as Result<String>
                val ex = rRes.exceptionOrNull()
                // getOrThrow cannot throw here because ex is null on this path. Branch 12 is
                // identical except for the spoken failure prefix.
                val spoken = if (ex == null) { activity.menuSfx("enter"); Feedback.instance.playConfirm(); "${rRes.getOrThrow()}。" } else { activity.menuSfx("GiveError"); Feedback.instance.playError(); "邀请失败：${ErrorText.describe(ex)}" }
                activity.speak(spoken)
                return Unit
            }
            12 -> {
                val rRes = p1 as Result<String>
                val ex = rRes.exceptionOrNull()
                val spoken = if (ex == null) { activity.menuSfx("enter"); Feedback.instance.playConfirm(); "${rRes.getOrThrow()}。" } else { activity.menuSfx("GiveError"); Feedback.instance.playError(); "请不出去：${ErrorText.describe(ex)}" }
                activity.speak(spoken)
                return Unit
            }
            13 -> {
                val rRes = p1 as Result<CountRecord>
                val ex = rRes.exceptionOrNull()
                if (ex != null) {
                    android.gov.nist.core.mu3bd_2.tb("挂房间 | 结算失败：", ErrorText.describe(ex), Logger)
                } else {
                    val c = rRes.getOrThrow()
                    // This mirrors branch 10, but the follow-up goes through
                    // activity.rtc.runDelayed after 1500 ms with ActionWrapper(3, ...).
                    if (c.secondValue > 0) activity.rtc.runDelayed(1500, ActionWrapper(3, activity, c))
                }
                return Unit
            }
            14 -> {
                val rRes = p1 as Result<SearchPage>
                // billLoading is cleared before checking the outcome, so it resets on both failure
                // and success.
                activity.billLoading = false
                val ex = rRes.exceptionOrNull()
                if (ex != null) {
                    android.gov.nist.core.mu3bd_2.tb("积分明细 | 更早的没取到：", ErrorText.describe(ex), Logger)
                    activity.speak("更早的暂时没取到，网络好一点的时候再点一下。")
                } else {
                    val page = rRes.getOrThrow()
                    val fetched = activity.billRowsOf(page.rows)
                    activity.billTotal = page.total
                    // The id set is built from rows held before this fetch, so fetched rows with a
                    // known id are dropped. For example, held {1,2} plus fetched {2,3} appends
                    // only 3. Duplicates inside the fetched batch itself are not removed.
                    val ids = activity.billRemote.map { it.id }.toHashSet()
                    activity.billRemote.addAll(fetched.filter { it.id !in ids })
                    PendingPoints.rows = activity.billRemote
                    // A negative total is not copied into PendingPoints.total.
                    if (page.total >= 0) PendingPoints.total = page.total
                    // The merged list combines the remote rows with the local score log; it feeds
                    // both the log line and the rebuilt page.
                    val merged = mergeWithRemote(activity.billRemote, AppSettings.getScoreLog())
                    Logger.flow("积分明细 | 又取了 ${fetched.size} 条，现在页面上 ${merged.size} 条，更早的还有 ${activity.moreBills()} 条")
                    val menu = activity.menu
                    // If the user has left the page, the fetched rows still stay in billRemote and
                    // PendingPoints, and only the page rebuild and the announcement are skipped.
                    if (menu.isCurrentTitle("积分明细")) {
                        activity.menu.updatePage("积分明细", activity.billItems(merged, activity.moreBills()), false)
                        val more = activity.moreBills()
                        // The wording depends on moreBills(): a positive count is read out, and
                        // zero or less reports that the list has reached its end.
                        activity.hostAnnounce(listOf(TextMessage(if (more > 0) StringUtils.formatFive("又取回来 ", fetched.size, " 条，更早的还有 ", more, " 条。") else "又取回来 ${fetched.size} 条，翻到头了。")), false)
                    } else {
                        Logger.flow("积分明细 | 用户已经离开这一页，这一次取回来的只记日志、不替换")
                    }
                }
                return Unit
            }
            15 -> {
                (p1 as Result<*>).fold({
                    // On success the list is stored in AppConfig.pendingList, debugEnabled is set
                    // to true and label is cleared before the remaining count is spoken.
                    val list = it as List<String>
                    AppConfig.pendingList = list; AppConfig.debugEnabled = true; AppConfig.label = ""
                    activity.speaker.playSound("enter"); Feedback.instance.playConfirm()
                    activity.speak("删掉了，还剩 ${list.size} 首。"); activity.refreshIfOn("我的音乐")
                }, {
                    activity.speaker.playSound("GiveError"); Feedback.instance.playError()
                    activity.speak("没删掉，${ErrorText.describe(it)}")
                })
                return Unit
            }
            16 -> {
                val seat = (p1 as Number).toInt()
                // An out-of-range seat makes getOrNull return null, so the result is "0" unless
                // the seat equals netMyIndex.
                val ok = seat == activity.netMyIndex || activity.netPids.getOrNull(seat)?.isNotBlank() == true
                return if (ok) "1" else "0"
            }
            17 -> {
                val name = p1 as String
                // If the processed name is empty, a fallback phrase is spoken and logged in its
                // place.
                val shown = android.gov.nist.core.mu3bd_2.checkParamAndTrim(name, "name", name).ifEmpty { "这一首" }
                android.gov.nist.core.mu3bd_2.m("背景音乐 | 取不到《", shown, "》，已经告诉用户", Logger)
                activity.speaker.speak("「$shown」这会儿取不到，过一会儿再试。")
                return Unit
            }
            18 -> {
                try {
                    // The safe cast yields null for an unexpected service, and then no intent is
                    // started. Any exception is logged and not rethrown, and the outcome returns
                    // through onActivityResult with this request code.
                    val pm = activity.getSystemService("media_projection") as? MediaProjectionManager
                    if (pm != null) activity.startActivityForResult(pm.createScreenCaptureIntent(), 5263946)
                } catch (e: Throwable) {
                    Logger.flow("实时语音 | 音源授权弹窗发起失败：$e")
                }
                return Unit
            }
            19 -> {
                val isOn = p1 as Boolean
                Logger.flow("实时语音 | 开关状态 = ${if (isOn) "开" else "关"}")
                // The boolean is only logged; the room panel is redrawn and the keep-alive state
                // is synced either way.
                activity.roomPanel.invalidate()
                activity.syncKeepAlive()
                return Unit
            }
            20 -> {
                val err = p1 as String
                android.gov.nist.core.mu3bd_2.flowLog2("实时语音 | 采集没起来：", err, Logger)
                // After an 80 ms vibration, the error text is handed to a MainActivityRunnable
                // posted on the handler.
                Feedback.instance.vibrateFor(80)
                activity.handler.post(MainActivityRunnable(activity, err, 3))
                return Unit
            }
            21 -> {
                val err = p1 as String
                activity.warnVoiceBroken(err)
                return Unit
            }
            22 -> {
                val text = p1 as String
                // While taoyuanOn is false, the text is dropped silently. Branch 23 applies the
                // same gate to sounds.
                if (!activity.taoyuanOn) return Unit
                activity.speak(text)
                return Unit
            }
            23 -> {
                val v = p1 as String
                if (!activity.taoyuanOn) return Unit
                activity.speaker.playSound(v)
                return Unit
            }
            24 -> {
                val line = p1 as String
                activity.pushTaoyuanSocial(line)
                return Unit
            }
            25 -> {
                val n = (p1 as Number).toInt()
                activity.setSysUnread(n)
                return Unit
            }
            26 -> {
                val raw = p1 as String
                val vv = android.gov.nist.core.mu3bd_2.checkParamAndTrim(raw, "v", raw)
                when {
                    // Empty input gives an error sound and a prompt to name a song, and any other
                    // value starts the online search.
                    vv.isEmpty() -> { activity.speaker.playSound("GiveError"); Feedback.instance.playError(); activity.speak("先说要搜哪一首。") }
                    else -> activity.searchOnline(vv)
                }
                return Unit
            }
            27 -> {
                val raw = p1 as String
                activity.adminUidDraft = android.gov.nist.core.mu3bd_2.checkParamAndTrim(raw, "v", raw)
                // The previous match and hit list are cleared before the new search, so earlier
                // results are not shown for the new draft.
                activity.adminFound = null; activity.adminHits = emptyList()
                activity.searchAdminUid()
                return Unit
            }
            28 -> {
                val n = p1 as String
                // The nickname is trimmed and cut to 12 characters, and apply() writes it
                // asynchronously. The spoken name is read back through getNickname.
                AppSettings.sp.edit().putString("nick", n.trim().take(12)).apply()
                activity.speak("昵称改成 ${AppSettings.getNickname()}。"); activity.refreshLobbyPage()
                // Only when inSrvRoom is true is realtime restarted for HttpClient.currentRoomId,
                // after the name change.
                if (activity.inSrvRoom) HttpClient.instance.startRealtime(HttpClient.currentRoomId)
                return Unit
            }
            else -> {
                (p1 as Result<List<MemberInfo>>).fold({
                    // An empty member list gives the "empty" sound and a spoken notice instead of
                    // opening the page.
                    if (it.isNotEmpty()) {
                        val menu = activity.menu
                        menu.updatePageWithItems("房间内全部成员", activity.memberItems(it), true)
                    } else {
                        activity.menuSfx("empty"); Feedback.instance.playError()
                        activity.speak("名单是空的。")
                    }
                }, {
                    activity.menuSfx("GiveError"); Feedback.instance.playError()
                    activity.speak("取不到名单：${ErrorText.describe(it)}")
                })
                return Unit
            }
        }
    }
}
