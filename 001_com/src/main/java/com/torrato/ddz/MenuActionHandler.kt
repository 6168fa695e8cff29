/*
 * Runs one numbered menu or speech action against MainActivity. The handler is a zero-argument
 * function object whose invoke() switches on the actionId fixed at construction. Each branch calls
 * into the activity or its menu, speaker and handler, and some also read or write UserPrefs. The
 * branches share no state except the activity, so each action is self-contained. The longer
 * branches build a score text page, flip a stored stereo flag and redraw the page, or leave a
 * table and post a delayed LayoutRunnable.
 */
package com.torrato.ddz

import android.view.View

/** Menu and speech actions run on [MainActivity], picked by [actionId]. */
class MenuActionHandler(
    private val actionId: Int,
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * Each call repeats the same action for this actionId against whatever state the activity
     * holds at that moment, because the handler keeps no state of its own beyond the id and the
     * activity.
     */
    override fun invoke() {
        // Ids 0 through 28 each have their own branch; any other value, including a negative id,
        // falls to the else branch and calls pickBgImage(1).
        when (actionId) {
            0 -> activity.speak("\u7b49\u6240\u6709\u4eba\u90fd\u6253\u5b8c\u624d\u80fd\u518d\u6765\u4e00\u5c40\u3002")

            // The menu is hidden before the jump table is shown; restart() goes through a safe
            // call, so if jumpView is still null after showJumpTable() nothing restarts and no
            // exception is thrown.
            1 -> {
                activity.menu.visibility = View.GONE
                activity.showJumpTable()
                activity.jumpView?.restart()
            }

            // The page text is gathered into a list, with the optional lines added only when they
            // have something to report, and the whole list is pushed once at the end.
            2 -> {
                val menu = activity.menu
                val lines = ArrayList<String>()
                lines.add("\u3010\u6211\u7684\u79ef\u5206\u3011")
                lines.add("\u4f60\u73b0\u5728\u4e00\u5171\u6709 ${UserPrefs.totalScore()} \u5206\u3002")
                lines.add("\u8fd9\u4e9b\u5206\u662f\u6597\u5730\u4e3b\u300121 \u70b9\u548c\u8df3\u4e00\u8df3\u4e00\u8d77\u6512\u7684\uff0c\u6362\u53f0\u624b\u673a\u767b\u5f55\u770b\u5230\u7684\u8fd8\u662f\u540c\u4e00\u4e2a\u6570\u3002")
                lines.add("\u6597\u5730\u4e3b\u5355\u5c40\u6700\u9ad8\u62ff\u5230\u8fc7 ${UserPrefs.ddzBestScore()} \u5206\u3002")
                // With zero jump games played, neither the count nor the jump best score appears
                // on the page.
                if (UserPrefs.jumpGamesPlayed() > 0) {
                    lines.add("\u8df3\u4e00\u8df3\u73a9\u4e86 ${UserPrefs.jumpGamesPlayed()} \u5c40\uff0c\u5355\u5c40\u6700\u9ad8 ${UserPrefs.jumpBestScore()} \u5206\u3002")
                }
                // Only the number of pending entries is used here, and its line is added only when
                // that number is above zero.
                val pending = PendingPoints.loadPending().size
                if (pending > 0) {
                    lines.add("\u6709 ${pending} \u5c40\u7684\u5206\u8fd8\u6ca1\u4f20\u4e0a\u670d\u52a1\u5668\uff08\u5927\u6982\u662f\u521a\u624d\u6ca1\u7f51\uff09\uff0c\u8054\u7f51\u4e4b\u540e\u4f1a\u81ea\u52a8\u8865\u4e0a\uff0c\u4e0d\u4f1a\u4e22\u3002")
                }
                // Parsing the score log decides the rest of the page: an empty result adds one
                // fixed line and skips both the recent list and the net total.
                val records = GameLoader.parseEntries(UserPrefs.scoreLog())
                if (records.isEmpty()) {
                    lines.add("\u8fd8\u6ca1\u6709\u6253\u8fc7\u4e00\u5c40\uff0c\u6240\u4ee5\u8fd8\u6ca1\u6709\u79ef\u5206\u7684\u53d8\u52a8\u8bb0\u5f55\u3002\u6253\u5b8c\u4e00\u5c40\uff0c\u8fd9\u91cc\u5c31\u4f1a\u544a\u8bc9\u4f60\u8fd9\u4e00\u5c40\u52a0\u4e86\u51e0\u5206\u3001\u51cf\u4e86\u51e0\u5206\u3002")
                } else {
                    // At most the first three records, in the order parseEntries returns them,
                    // become summary phrases; with one or two records, take(3) returns all of
                    // them.
                    val recent = records.take(3).map { record ->
                        var cell = record.cell
                        // Three- and four-player cells are both Dou Dizhu modes
                        if (cell == "\u4e09\u4eba" || cell == "\u56db\u4eba") {
                            cell = cell + "\u6597\u5730\u4e3b"
                        }
                        // The sign of delta picks the verb and only the magnitude is printed, so
                        // -15 prints 15 with the second verb; a delta of 0 takes the first verb.
                        var delta = record.delta
                        val verb: String
                        if (delta >= 0) {
                            verb = "\u52a0\u4e86 "
                        } else {
                            delta = -delta
                            verb = "\u51cf\u4e86 "
                        }
                        "${record.date} \u7684${cell}\uff0c${verb}${delta} \u5206"
                    }
                    // Each record taken produces one phrase, and the phrases are joined with the
                    // same separator into a single line.
                    if (recent.isNotEmpty()) {
                        lines.add("\u6700\u8fd1\u51e0\u5c40\uff1a" + recent.joinToString("\uff1b") + "\u3002")
                    }
                    // The net total covers every parsed record, not only the three described
                    // above; for example, deltas 10, -4 and -9 give -3, which selects the middle
                    // phrasing printed with 3.
                    var net = 0
                    for (record in records) {
                        net += record.delta
                    }
                    // There are three outcomes: a positive net is printed as is, a negative net is
                    // printed as its magnitude, and zero has its own fixed phrase with no number.
                    val summary = if (net > 0) {
                        "\u51c0\u8d5a ${net} \u5206"
                    } else if (net < 0) {
                        "\u51c0\u4e8f ${-net} \u5206"
                    } else {
                        "\u4e0d\u8d5a\u4e0d\u4e8f"
                    }
                    // records.size here counts all parsed records, the same set the net total was
                    // summed over.
                    lines.add("\u6700\u8fd1 ${records.size} \u5c40\u7b97\u4e0b\u6765\uff0c${summary}\u3002\u8fd9\u53ea\u7b97\u6700\u8fd1\u8fd9\u4e9b\u5c40\uff0c\u66f4\u65e9\u7684\u8bb0\u5f55\u5df2\u7ecf\u7ffb\u8fc7\u53bb\u4e86\u3002")
                    lines.add("\u60f3\u770b\u4e00\u5c40\u4e00\u5c40\u7684\u6765\u9f99\u53bb\u8109\uff0c\u9000\u56de\u53bb\u9009\u300c\u79ef\u5206\u660e\u7ec6\u300d\u3002")
                }
                // The page receives its lines in the order they were added: heading, total, best
                // score, optional jump line, optional pending line, then the log section.
                menu.pushTextPage("\u6211\u7684\u79ef\u5206", lines)
            }

            3 -> activity.closeRoomSettings()

            4 -> activity.speak("\u6b63\u5728\u95ee\u4e91\u670d\u52a1\u5668\u8981\u6392\u884c\u699c\uff0c\u7a0d\u7b49\u4e00\u4e0b\u3002")

            5 -> activity.menu.openPage("\u623f\u95f4\u8bbe\u7f6e", activity.roomSettingsItems())

            // Continues with the flag forced to false, whereas id 13 passes the activity's current
            // roundLive value.
            6 -> activity.continueGame(false)

            7 -> {
                // The session is ended before navigating back, so back(false) runs with the
                // session already closed.
                MenuSession.end()
                activity.menu.back(false)
            }

            8 -> activity.menu.back(false)

            // Ids 9, 10 and 11 each speak a label and then play a tone with the values 1, 2 and 0
            // respectively, always on activity.lastToneDevice.
            9 -> {
                activity.speak("\u5de6\u58f0\u9053\u3002")
                activity.speaker.playTone(1, activity.lastToneDevice)
            }

            10 -> {
                activity.speak("\u53f3\u58f0\u9053\u3002")
                activity.speaker.playTone(2, activity.lastToneDevice)
            }

            11 -> {
                activity.speak("\u53cc\u58f0\u9053\u3002")
                activity.speaker.playTone(0, activity.lastToneDevice)
            }

            12 -> {
                // Reads the stored flag and writes its negation under the "revStereo" key, so
                // false becomes true and true becomes false.
                val reversed = !UserPrefs.reverseStereo()
                UserPrefs.sp.edit().putBoolean("revStereo", reversed).apply()
                // The page is redrawn in place and the confirmation is chosen only after the write,
                // so both come after the toggle.
                activity.menu.updatePage("\u5de6\u53f3\u58f0\u9053\u8c03\u6574", activity.openStereoItems(), false)
                // The message is chosen by reading reverseStereo() again after the write, not from
                // the local variable.
                activity.speak(
                    if (UserPrefs.reverseStereo()) "\u5df2\u8bbe\u4e3a\u7ffb\u8f6c\u3002"
                    else "\u5df2\u8bbe\u4e3a\u4e0d\u7ffb\u8f6c\u3002"
                )
                // The tone after the toggle uses the same value 1 as id 9.
                activity.speaker.playTone(1, activity.lastToneDevice)
            }

            13 -> activity.continueGame(activity.roundLive)

            14 -> activity.endGameNow()

            15 -> activity.roomGameSettings()

            // Mirrors id 1: the menu is hidden first so the table it shows is what remains
            // visible.
            16 -> {
                activity.menu.visibility = View.GONE
                activity.showTaoyuanTable()
                activity.speak("\u56de\u5230\u6843\u56ed\u6e05\u57ce\u3002")
            }

            17 -> {
                val speaker = activity.speaker
                // The fallback covers both a null taoyuanView and a null result from describe();
                // either way a fixed title is spoken instead.
                val description = activity.taoyuanView?.describe() ?: "\u6843\u56ed\u6e05\u57ce"
                // The description is spoken as a single SpeechItem, with the second argument set
                // to true.
                speaker.speakItems(listOf(SpeechItem(description)), true)
            }

            // A fixed help page that only reads string constants and touches no preferences or
            // game state.
            18 -> activity.menu.pushTextPage(
                "\u6843\u56ed\u6e05\u57ce\u600e\u4e48\u73a9",
                listOf(
                    "\u3010\u6843\u56ed\u6e05\u57ce\u600e\u4e48\u73a9\u3011",
                    "\u8fd9\u662f\u4e00\u4e2a\u4eba\u7684\u5c0f\u6751\u5b50\uff0c\u4e0d\u7528\u7b49\u4eba\u3001\u4e0d\u7528\u53d1\u724c\uff0c\u623f\u95f4\u91cc\u522b\u4eba\u8bf4\u8bdd\u4e5f\u4e0d\u53d7\u5f71\u54cd\u3002",
                    "\u600e\u4e48\u8fdb\u6765\uff1a\u623f\u95f4\u6700\u4e0a\u9762\u90a3\u4e00\u6392\u6309\u94ae\uff0c\u9009\u300c\u9009\u62e9\u6e38\u620f\u300d\uff0c\u627e\u5230\u300c\u6843\u56ed\u6e05\u57ce\u300d\uff0c\u7136\u540e\u70b9\u300c\u5f00\u59cb\u6e38\u620f\u300d\u3002\u6240\u6709\u73a9\u6cd5\u90fd\u662f\u8fd9\u4e48\u8fdb\u7684\u3002",
                    "\u3010\u542c\u5230\u7684\u662f\u4ec0\u4e48\u3011",
                    "\u4e00\u8fdb\u6765\u5148\u5ff5\u300c\u4eca\u5929\u662f\u7b2c\u51e0\u5929\u3001\u4ec0\u4e48\u5929\u6c14\u3001\u4f60\u6709\u591a\u5c11\u94b1\u300d\u3002\u4e4b\u540e\u6bcf\u4e00\u5c4f\u90fd\u662f\u300c\u4e00\u53e5\u6807\u9898 + \u6700\u591a\u4e5d\u884c\u5b57\u300d\uff0c\u4f60\u5728\u54ea\u4e00\u884c\uff0c\u5c31\u628a\u90a3\u4e00\u884c\u7684\u6574\u53e5\u8bdd\u5ff5\u4e00\u904d\u3002",
                    "\u4e0a\u4e0b\u6ed1\u6216\u8005\u4e0a\u4e0b\u952e\uff1a\u6362\u4e00\u884c\uff0c\u5ff5\u4e00\u884c\u3002\u5de6\u53f3\uff1a\u7ffb\u4e00\u6574\u9875\u3002\u53cc\u51fb\u6216\u8005\u56de\u8f66\uff1a\u628a\u73b0\u5728\u5ff5\u5230\u7684\u8fd9\u4ef6\u4e8b\u505a\u6389\u3002Tab\uff1a\u91cd\u5ff5\u300c\u6211\u5728\u54ea\u3001\u8fd9\u4e00\u5c4f\u662f\u4ec0\u4e48\u300d\u3002",
                    "\u6570\u5b57\u952e 1 \u5230 9\uff1a\u76f4\u63a5\u8df3\u5230\u7b2c\u51e0\u884c\u3002",
                    "\u6709\u4e9b\u884c\u8fd8\u6709\u300c\u7b2c\u4e8c\u4ef6\u4e8b\u300d\u2014\u2014 \u5356\u4e1c\u897f\u3001\u4e00\u6b21\u4e70\u5341\u4e2a\u3001\u7ed9\u6751\u6c11\u9001\u793c\u3002\u624b\u6307\u957f\u6309\uff08\u6216\u8005 Shift \u52a0\u56de\u8f66\uff09\u5c31\u662f\u5b83\uff0c\u5ff5\u7684\u65f6\u5019\u4f1a\u7528\u62ec\u53f7\u544a\u8bc9\u4f60\u662f\u54ea\u4e00\u4ef6\u3002",
                    "\u3010\u4e00\u5929\u662f\u600e\u4e48\u8fc7\u7684\u3011",
                    "\u5148\u5728\u5730\u91cc\u8015\u5730\uff0c\u518d\u9009\u79cd\u5b50\u79cd\u4e0b\u53bb\uff0c\u6bcf\u5929\u6d47\u4e00\u6b21\u6c34\uff0c\u4f5c\u7269\u6309\u5929\u6570\u957f\u3002\u719f\u4e86\u56de\u7530\u91cc\u6536\u3002\u4f53\u529b\u7528\u5b8c\u5c31\u56de\u4e3b\u754c\u9762\u300c\u7761\u5230\u660e\u5929\u300d\u2014\u2014 \u7761\u4e00\u89c9\u624d\u4f1a\u957f\u4e00\u5929\u3002",
                    "\u5730\u91cc\u8981\u6d47\u6c34\u624d\u957f\uff0c\u4e0b\u96e8\u5929\u4e0d\u7528\u6d47\u3002\u6362\u5b63\u7684\u65f6\u5019\u6ca1\u719f\u7684\u4f5c\u7269\u4f1a\u67af\u6389\uff0c\u6ce8\u610f\u65f6\u95f4\u3002",
                    "\u3010\u9664\u4e86\u79cd\u5730\u8fd8\u80fd\u505a\u4ec0\u4e48\u3011",
                    "\u6c60\u5858\uff1a\u629b\u7aff\uff0c\u542c\u5230\u300c\u54ac\u94a9\u4e86\u300d\u7acb\u523b\u786e\u8ba4\uff0c\u65e9\u4e00\u70b9\u665a\u4e00\u70b9\u9c7c\u90fd\u8dd1\u3002",
                    "\u77ff\u6d1e\uff1a\u5f80\u4e0b\u6316\uff0c\u4f1a\u6316\u5230\u77ff\u77f3\uff0c\u4e5f\u4f1a\u9047\u5230\u602a\u3002\u80fd\u6253\u3001\u80fd\u9632\u3001\u4e5f\u80fd\u8dd1\uff0c\u8840\u7a7a\u4e86\u88ab\u9001\u56de\u6d1e\u53e3\u3002",
                    "\u6751\u91cc\u7684\u6751\u6c11\uff1a\u6bcf\u5929\u80fd\u804a\u4e00\u6b21\uff0c\u9001\u4ed6\u559c\u6b22\u7684\u4e1c\u897f\u597d\u611f\u6da8\u5f97\u5feb\uff1b\u597d\u611f\u591f\u4e86\u4f1a\u78b0\u4e0a\u300c\u5fc3\u4e8b\u300d\uff0c\u90a3\u662f\u8fd9\u4e2a\u6e38\u620f\u771f\u6b63\u7684\u6545\u4e8b\u3002",
                    "\u53a8\u623f\u548c\u52a0\u5de5\u673a\uff1a\u628a\u6536\u6765\u7684\u4e1c\u897f\u505a\u6210\u66f4\u503c\u94b1\u7684\u83dc\u548c\u8d27\u3002\u673a\u5668\u505a\u4e1c\u897f\u8981\u7b49\u51e0\u5929\u3002",
                    "\u5546\u5e97\u6bcf\u5929\u516b\u70b9\u5f00\u95e8\uff0c\u5356\u79cd\u5b50\u3001\u5356\u5de5\u5177\u3001\u4e5f\u6536\u4f60\u7684\u4e1c\u897f \u2014\u2014 \u4ef7\u683c\u5929\u5929\u5728\u53d8\u3002\u4e3b\u754c\u9762\u4e0a\u6709\u300c\u7b49\u5230\u4e0b\u4e00\u4e2a\u6574\u70b9\u300d\uff0c\u4e0d\u7528\u81ea\u5df1\u76ef\u949f\u3002",
                    "\u8ba2\u5355\u3001\u6210\u5c31\u3001\u535a\u7269\u9986\uff1a\u8ba2\u5355\u662f\u6309\u5929\u5237\u65b0\u7684\u59d4\u6258\uff0c\u6210\u5c31\u591f\u4e86\u53bb\u9886\u94b1\uff0c\u9c7c\u548c\u77ff\u77f3\u53ef\u4ee5\u6350\u7ed9\u535a\u7269\u9986\u3002",
                    "\u3010\u597d\u53cb\u3011",
                    "\u4e3b\u754c\u9762\u300c\u53bb\u597d\u53cb\u7684\u519c\u573a\u300d\u90a3\u4e00\u9879\uff0c\u5217\u7684\u662f\u4f60\u5728\u542c\u89c1\u7545\u73a9\u91cc\u7684\u597d\u53cb\u3002\u8fdb\u53bb\u80fd\u770b\u4ed6\u7684\u5730\u3001\u5e2e\u4ed6\u6d47\u6c34\uff08\u4f60\u5f97 50 \u6587\uff0c\u4e00\u5929\u4e00\u6b21\uff09\uff0c\u4e5f\u80fd\u628a\u81ea\u5df1\u4ed3\u5e93\u91cc\u7684\u4e1c\u897f\u9001\u4ed6\u3002",
                    "\u522b\u4eba\u9001\u4f60\u7684\u4e1c\u897f\uff0c\u4e0b\u6b21\u8fdb\u6843\u56ed\u6e05\u57ce\u4f1a\u81ea\u52a8\u6536\u8fdb\u4ed3\u5e93\uff0c\u5e76\u5ff5\u7ed9\u4f60\u542c\u3002",
                    "\u3010\u5b58\u6863\u3011",
                    "\u5b58\u6863\u8ddf\u7740\u8d26\u53f7\u8d70\uff0c\u670d\u52a1\u5668\u4e0a\u4e5f\u6709\u4e00\u4efd \u2014\u2014 \u6362\u4e00\u53f0\u624b\u673a\u63a5\u7740\u73a9\uff0c\u8fdb\u5ea6\u8fd8\u5728\u3002",
                    "\u65ad\u7f51\u4e5f\u80fd\u73a9\uff0c\u53ea\u662f\u90a3\u4e00\u6b21\u7684\u8fdb\u5ea6\u8981\u7b49\u4e0b\u6b21\u8054\u7f51\u624d\u4f1a\u4f20\u4e0a\u53bb\u3002",
                    "\u60f3\u5f00\u83dc\u5355\uff08\u5ff5\u5f53\u524d\u60c5\u51b5\u3001\u770b\u600e\u4e48\u73a9\u3001\u9000\u51fa\uff09\uff1a\u5728\u6843\u56ed\u6e05\u57ce\u753b\u9762\u4e0a\u6309\u4e24\u4e0b\u8fd4\u56de\u952e\uff0c\u5f39\u51fa\u7684\u7a97\u53e3\u91cc\u7b2c\u4e00\u9879\u7ee7\u7eed\u3001\u7b2c\u4e8c\u9879\u7ed3\u675f\u3001\u7b2c\u4e09\u9879\u5c31\u662f\u300c\u6e38\u620f\u8bbe\u7f6e\u300d\u3002",
                ),
            )

            // Ids 19 and 20 both leave the table and speak at once, then post a LayoutRunnable to
            // activity.handler that runs 700 ms later, with 26 for this id and 27 for the next.
            19 -> {
                activity.leaveTaoyuanTable()
                activity.speak("\u9000\u51fa\u6843\u56ed\u6e05\u57ce\uff0c\u56de\u5230\u623f\u95f4\u3002")
                activity.handler.postDelayed(LayoutRunnable(26, activity), 700L)
            }

            20 -> {
                activity.leaveTaoyuanTable()
                activity.speak("\u9000\u51fa\u6843\u56ed\u6e05\u57ce\u3002")
                activity.handler.postDelayed(LayoutRunnable(27, activity), 700L)
            }

            21 -> activity.speak("\u8f93\u5165\u6846\u3002")

            22 -> activity.speak("\u8fd9\u4e2a\u699c\u4e0a\u8fd8\u6ca1\u6709\u4eba\u3002\u6253\u5b8c\u4e00\u5c40\u62ff\u5230\u79ef\u5206\uff0c\u8fd9\u91cc\u5c31\u4f1a\u6709\u4e86\u3002")

            23 -> activity.openRankList("all", "\u603b\u6392\u884c\u699c")

            // The same id does one of two things, depending on inlineTyping(): if inline typing is
            // active it commits the edit with true, otherwise it runs the uid search.
            24 -> {
                if (activity.inlineTyping()) {
                    activity.commitInlineEdit(true)
                } else {
                    activity.searchAdminUid()
                }
            }

            25 -> activity.openAdminUidInput()

            // Swaps out the current page for the settings items rather than pushing a new page as
            // id 5 does with openPage.
            26 -> activity.menu.replacePage("\u623f\u95f4\u8bbe\u7f6e", activity.roomSettingsItems(), false)

            // Ids 27 and 28 pass different fixed string keys to setRoomBg, while a custom image
            // goes through the else branch.
            27 -> activity.setRoomBg("follow")

            28 -> activity.setRoomBg("black")

            else -> activity.pickBgImage(1)
        }
    }
}
