/*
 * Registers a new account, or switches the text-to-speech voice, as one callable. The two public
 * constructors put different argument sets into the same seven untyped fields and set type to 0 or
 * 1. invoke then casts the fields back according to type. The registration path sends a POST
 * request to /api/register and builds a UserProfile from the returned "user" map. It saves the
 * token and the account fields through AppSettings and returns the profile. The voice path runs
 * the two callbacks, then reports an empty voice list or switches the voice library, and returns
 * Unit.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

class AccountFlowLambda : () -> Any {
    /**
     * A value of 0 means registration and any other value means the voice switch; only the public
     * constructors set it, so the casts in invoke match.
     */
    private val type: Int
    /**
     * This holds the username for type 0 and the engine voice id for type 1.
     */
    private val voiceName: String
    /**
     * For type 0 these five fields hold email, phone, password, nick and code in order; for type 1
     * they hold the two callbacks, the installed list, the AudioTrackManager and the VoicePack.
     */
    private val onFirst: Any?
    private val onSecond: Any?
    private val results: Any?
    private val panel: Any?
    private val request: Any?

    private constructor(
        type: Int, voiceName: String, onFirst: Any?, onSecond: Any?,
        results: Any?, panel: Any?, request: Any?
    ) {
        this.type = type
        this.voiceName = voiceName
        this.onFirst = onFirst
        this.onSecond = onSecond
        this.results = results
        this.panel = panel
        this.request = request
    }

    /**
     * This constructor passes its arguments straight through in order, so username becomes
     * voiceName and code becomes request.
     */
    constructor(
        username: String,
        email: String,
        phone: String,
        password: String,
        nick: String,
        code: String
    ) : this(0, username, email, phone, password, nick, code)

    /**
     * This constructor passes engine as voiceName, so a blank engine keeps the default voice on
     * the switch path.
     */
    constructor(
        unavailable: () -> Unit,
        available: () -> Unit,
        installed: List<String>,
        name: AudioTrackManager,
        reopenApp: VoicePack,
        engine: String
    ) : this(1, engine, unavailable, available, installed, name, reopenApp)

    override fun invoke(): Any = when (type) {
        0 -> {
            // 组装注册请求
            val payload = LinkedHashMap<String, Any>()
            mu3bd_2.putTrimmed(voiceName, "username", payload)
            mu3bd_2.putTrimmed(onFirst as String, "email", payload)
            mu3bd_2.putTrimmed(onSecond as String, "phone", payload)
            // Password is put in directly. The other fields go through mu3bd_2.putTrimmed.
            payload["password"] = results as String
            mu3bd_2.putTrimmed(panel as String, "nick", payload)
            // The code field is only sent when it is not blank.
            if ((request as String).isNotBlank()) mu3bd_2.putTrimmed(request, "code", payload)
            val resp = HttpClient.requestJson("POST", "/api/register", payload, 0)
            val userMap = resp.getMap("user")
            userMap.getInt(-1, "id")
            val uid = userMap.getString("uid", "")
            val username = userMap.getString("username", "")
            val email = userMap.getString("email", "")
            val phone = userMap.getString("phone", "")
            val guest = userMap.getBoolean("guest", false)
            // The nick falls back to the username when the response has no nick, and both fall
            // back to an empty string.
            val user = UserProfile(
                uid,
                username,
                userMap.getString("nick", userMap.getString("username", "")),
                email,
                phone,
                userMap.getString("email_mask", ""),
                userMap.getString("phone_mask", ""),
                guest
            )
            // The token and point_key come from the top level of the response, not from the user
            // map, and default to empty strings.
            AppSettings.saveAccount(
                resp.getString("token", ""),
                uid,
                username,
                user.nick,
                email,
                phone,
                resp.getString("point_key", ""),
                guest
            )
            Logger.flow("账号 | 注册成功 $username uid=$uid")
            user
        }
        else -> {
            // The unavailable callback runs first and is also passed to switchVoiceLib.
            val function = onFirst as () -> Unit
            function()
            (onSecond as () -> Unit)()
            // results is the installed list passed to the second constructor.
            if ((results as List<*>).isEmpty()) {
                // 语音引擎没有报出可用的声音：提示错误并说明原因
                val host = panel as AudioTrackManager
                host.playSound("error")
                val list = listOf(
                    TextMessage((request as VoicePack).label + "的数据还在，但语音引擎没有报出可用的声音。"),
                    TextMessage("可以在这个页子里点“重新装一遍”。")
                )
                host.announce(list, true)
            } else {
                // A blank voiceName keeps the engine's default voice.
                VoiceLibManager.switchVoiceLib(
                    "org.nobody.multitts", function,
                    voiceId = voiceName
                )
            }
            // Returning Unit lets both branches satisfy the () -> Any type.
            Unit
        }
    }
}
