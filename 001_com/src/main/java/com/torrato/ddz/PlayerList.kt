/*
 * Plays a preset chat emote's voice clip. The key must be in the emote table, and the clip path is
 * built from the speaker's gender. The asset is copied once into an app-cache file, and that file
 * is recorded in MediaPlayerPool.cache. A fresh MediaPlayer then prepares that file asynchronously
 * and joins MediaPlayerPool.players, which is capped at three by evicting its first entry. If no
 * cache file is available or setup throws, the clip goes to AssetVoice's broadcast queue instead,
 * but only when that asset exists there.
 */
package com.torrato.ddz

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

import java.io.File

// 预设表情 —— 这是一堆"表情文字描述"
object PlayerList {
    /**
     * Each entry pairs a key, which also names the clip file, with its display text; lookups use
     * firstOrNull, so a duplicate key would be shadowed by the earlier entry.
     */
    internal val emotes: List<PlayerInfo2> = listOf(
        PlayerInfo2("hurt", "来啊，互相伤害啊"),
        PlayerInfo2("greet", "大家好，很高兴见到各位"),
        PlayerInfo2("coop", "和你合作真是太愉快了"),
        PlayerInfo2("hurry", "快点吧，我等的花儿都谢了"),
        PlayerInfo2("praise", "你的牌打得太好了"),
        PlayerInfo2("quiet", "不要吵了，专心玩游戏吧"),
        PlayerInfo2("net", "怎么又断线了，网络怎么这么差"),
        PlayerInfo2("leave", "各位真不好意思，我要离开一会"),
        PlayerInfo2("stay", "不要走，决战到天亮"),
        PlayerInfo2("mmgg", "你是 MM 还是 GG"),
        PlayerInfo2("friend", "交个朋友，能告诉我电话吗"),
        PlayerInfo2("bye", "再见了，我会想念大家的"),
        PlayerInfo2("seventeen", "十七张牌，你能秒我"),

    )

    /**
     * Linear scan that returns null for an unknown key, which playVoice treats as failure.
     */
    internal fun findEmote(key: String): PlayerInfo2? = emotes.firstOrNull { it.key == key }

    // 播放一个表情
    fun playVoice(key: String, sex: Gender): Boolean {
        // Only the key's presence is checked here; the emote text is unused. Without an AssetVoice
        // instance neither playback path can run.
        findEmote(key) ?: return false
        val voice = AssetVoice.instance ?: return false
        // For key "greet" and a female speaker this yields chatvoice/female/greet.ogg; every other
        // gender uses the male folder.
        val tinyVoice = "chatvoice/" + (if (sex == Gender.FEMALE) "female" else "male") + "/" + key + ".ogg"

        val context: Context? = AssetVoice.appContext
        val cached: File? = if (context != null) {
            val cache = MediaPlayerPool.cache
            val cached = cache.get(tinyVoice) as? File
            // A cached entry is reused only while its file still exists on disk; otherwise it is
            // rebuilt from the asset.
            if (cached != null && cached.exists()) cached
            else run {
                val dir = File(context.cacheDir, "emote")
                if (!dir.exists() && !dir.mkdirs()) return@run null
                // Slashes become underscores so clips sit flat in the emote folder, e.g.
                // chatvoice_female_greet.ogg.
                val suffix = tinyVoice.replace('/', '_')
                val target = File(dir, suffix)
                val bytes = AssetVoice.instance?.let { source ->
                    runCatching { source.context.assets.open(tinyVoice).use { it.readBytes() } }.getOrNull()
                }
                if (bytes != null && bytes.isNotEmpty()) {
                    // An existing file of matching length is taken as current and not rewritten.
                    if (target.exists() && target.length() == bytes.size.toLong()) {
                        cache[tinyVoice] = target
                        target
                    } else {
                        val saved = runCatching {
                            target.writeBytes(bytes)
                            cache[tinyVoice] = target
                        }.isSuccess
                        if (saved) target else null
                    }
                } else {
                    // An unreadable or empty asset leaves no stale file behind, and null sends
                    // playback to the fallback.
                    runCatching { target.delete() }
                    null
                }
            }
        } else {
            null
        }

        val success: Boolean
        if (cached != null) {
            val result = runCatching {
                // 同时最多 3 条，超出时先收掉最早的
                val pool = MediaPlayerPool.players
                // Evicting before creating keeps at most three players alive, counting the new
                // one.
                while (pool.size >= 3) {
                    val oldest = pool.firstOrNull { true } ?: continue
                    GameLog.flow("语音表情 | 同时超过 3 条，收掉最早的那一条")
                    runCatching { oldest.stop() }
                    MediaPlayerPool.releasePlayer(oldest)
                }
                val player = MediaPlayer()
                try {
                    player.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    player.setDataSource(cached.absolutePath)
                    // Start waits for the async prepare to finish; both listeners receive the clip
                    // path.
                    player.setOnPreparedListener { it.start() }
                    player.setOnCompletionListener(SoundCompletionListener(tinyVoice))
                    player.setOnErrorListener(PlayerErrorListener(tinyVoice))
                    player.prepareAsync()
                } catch (e: Throwable) {
                    runCatching { player.release() }
                    throw e
                }
                // Pooled only after every setup step succeeded; a throw releases the player and
                // leaves it out of the pool.
                pool += player
                GameLog.voice("语音表情 | 起播 $tinyVoice（独立通道，同时在响 ${pool.size} 条）")
            }
            result.exceptionOrNull()?.let {
                GameLog.error("语音表情 | 起不来：${it.javaClass.simpleName} ${it.message}")
            }
            // Any throw inside the block, including during eviction, counts as failure and is
            // logged rather than propagated.
            success = result.isSuccess
        } else {
            success = false
        }

        if (success) return true
        // 独立通道播不了时，名字在 voice 的文件表里才交给它的播报队列
        if (!(voice.assetExists(tinyVoice))) return false
        voice.enqueueBroadcast(listOf(AssetItem(tinyVoice)), false)
        return true
    }
}
