/*
 * Performs one audio-chain step chosen by type and logs each outcome with reason as its prefix.
 * Type 0 works out a noise-reduction level and switches GameLoader to it when needed, refreshing
 * ProfileSwitchState.status before and after. Type 1 clears the background-music streaming cache
 * through KeyStream.cacheStream. Any other type passes reason to DebugInject.injectPath.
 */
package com.torrato.ddz

import android.content.Context

/** 音频链任务：[type] 为 0 时按当前配置切换降噪档位，为 1 时清掉背景音乐的流式缓存，其余交给 [DebugInject]。 */
class AudioChainTask(private val context: Context?, private val reason: String, private val type: Int) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                val reason = reason
                // A false vqeFull only adds a log line; it does not change the target level.
                if (!AudioConfig2.vqeFull) {
                    Logger.flow("音频链 | " + reason + " → 服务端关掉了「全带」，但 DFN3 只有全带 48k，这一项不再起作用")
                }
                // 配置里给了档位就用配置的，否则用本地设置
                var target = if (AudioConfig2.aecMode >= 0) AudioConfig2.aecMode else AppSettings.getNoiseReduce()
                // 共享系统声音期间暂停本地降噪
                if (GameLoader.stopPending && target != 0) {
                    Logger.flow("音频链 | " + reason + " → 共享系统声音进行中，本地降噪暂停（不然内录的音乐/游戏声会被当噪声吃掉）；切回麦克风后自动恢复")
                    target = 0
                }
                val current = GameLoader.mode
                ProfileSwitchState.status = ProfileSwitchState.describeChain()
                // For example, with aecMode -1, a local setting of 2 and no pending share, target
                // is 2. If GameLoader.mode is already 2, only the status is logged.
                if (target == current) {
                    Logger.flow("音频链 | " + reason + " → " + ProfileSwitchState.status)
                } else if (context == null) {
                    Logger.flow("音频链 | " + reason + " → 档位想切到 " + target + "，但拿不到 context，先记着")
                } else if (ProfileSwitchState.paramsRead) {
                    Logger.flow("音频链 | " + reason + " → 上一次切换还没完，这次先跳过")
                } else {
                    // Setting the switch-in-progress flag (ProfileSwitchState.paramsRead, the class's one
                    // flag) before the switch and clearing it in finally keeps a throwing
                    // prepareModel from blocking every later switch.
                    ProfileSwitchState.paramsRead = true
                    try {
                        // 以实际切到的档位为准；切换失败时按 0 处理
                        val actual = runCatching { GameLoader.prepareModel(context!!, target) }.getOrDefault(0)
                        if (actual != target) {
                            Logger.flow("音频链 | " + reason + " → 档位切到 " + target + " 失败（现在 " + actual + "）：" + Dfn3.lastError)
                        } else {
                            val human = when {
                                // The text is built from GameLoader.mode as it stands after the
                                // switch.
                                GameLoader.mode == 0 -> "降噪 | 关"
                                else -> Dfn3.getStatusText() +
                                    if (GameLoader.downloading) "（增强档·内置模型，高精度模型未下载）" else ""
                            }
                            Logger.flow("音频链 | " + reason + " → 档位切到 " + target + " 成功：" + human)
                        }
                    } catch (e: Throwable) {
                        Logger.flow("音频链 | " + reason + " → 降噪不可用：" + (e.message ?: e.javaClass.simpleName))
                    } finally {
                        ProfileSwitchState.paramsRead = false
                    }
                    // 切换结束后重新读取链路状态，读不到就保留原来的
                    ProfileSwitchState.status = runCatching { ProfileSwitchState.describeChain() }
                        .getOrDefault(ProfileSwitchState.status)
                }
            }
            1 -> {
                val reason = reason
                // A throwing cacheStream counts as 0 pieces cleared.
                val cleared = runCatching { KeyStream.cacheStream(context, reason) }.getOrDefault(0)
                // A log line is written only when at least one piece was cleared.
                if (cleared > 0) {
                    Logger.flow("背景音乐 | 清掉这一首的流式缓存 " + cleared + " 片（整首已经在本地）")
                }
            }
            // Guessed: the debug script runner, with [reason] as the script path.
            else -> DebugInject.injectPath(reason)
        }
    }
}
