/*
 * Runs one server call picked by kind, using first and second as that call's two inputs, and
 * returns a result whose type depends on kind. Each branch posts a string map through
 * HttpClient.instance and reads the reply with a fallback value for every field. Some branches
 * also change shared state: the password change may store a new token, login saves the account
 * through AppSettings, and creating or joining a room sets HttpClient.currentRoomId. Callers must
 * cast the result to the type their kind returns. Any kind outside 0 to 8 is handled as a
 * cancelled password dialog and returns Unit.
 */
package com.torrato.ddz

class ApiCall(val kind: Int, val first: String, val second: String) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                    val body = LinkedHashMap<String, String>()
                    body["old"] = first
                    body["new"] = second
                    val r = HttpClient.instance.request("POST", "/api/password", body)
                    val token = r.getString("token", "")
                    if (token.isNotBlank()) {
                        // 服务器回了新令牌就存下来
                        PrefsStore.saveValue(AppSettings.sp, "apiToken", token)
                    }
                    // Returns the server's "why" text, or the fixed confirmation when the reply
                    // has none.
                    r.getString("why", "密码已经改了")
                }
            1 -> {
                    val body = LinkedHashMap<String, String>()
                    body["to"] = first
                    body["text"] = second
                    val r = HttpClient.instance.request("POST", "/api/dm", body)
                    // Returns the new message id, with -1 passed as the fallback to getInt.
                    r.getInt(-1, "id")
                }
            2 -> {
                    val body = LinkedHashMap<String, String>()
                    body["uid"] = first
                    // The note is trimmed and then cut to 40 characters, so "  hi  " is sent as
                    // "hi" and a 50-character note keeps its first 40.
                    body["note"] = second.trim().take(40)
                    HttpClient.instance.request("POST", "/api/friends/request", body)
                        .getString("why", "好友申请已经发出去了")
                }
            3 -> {
                    val body = LinkedHashMap<String, String>()
                    body["ident"] = first
                    body["password"] = second
                    // Login is the one call here sent with authed = false.
                    val r = HttpClient.instance.request("POST", "/api/login", body, authed = false)
                    val user = r.getMap("user")
                    user.getInt(-1, "id")
                    val uid = user.getString("uid", "")
                    val username = user.getString("username", "")
                    // If the reply has no nick, the username is used in its place.
                    val nick = user.getString("nick", user.getString("username", ""))
                    val email = user.getString("email", "")
                    val phone = user.getString("phone", "")
                    val emailMask = user.getString("email_mask", "")
                    val phoneMask = user.getString("phone_mask", "")
                    val guest = user.getBoolean("guest", false)
                    val profile = UserProfile(uid, username, nick, email, phone, emailMask, phoneMask, guest)
                    // The token and point_key come from the top level of the reply, not from the
                    // user map. The account is saved before the profile is returned.
                    AppSettings.saveAccount(
                        r.getString("token", ""), uid, username, nick, email, phone,
                        r.getString("point_key", ""),
                        guest
                    )
                    Logger.flow("账号 | 登录成功 $username uid=$uid")
                    profile
                }
            4 -> {
                    val body = LinkedHashMap<String, String>()
                    body["op"] = first
                    // "val" is left out when second is empty, so operations that take no value
                    // pass "".
                    if (second.isNotEmpty()) body["val"] = second
                    val r = HttpClient.instance.request("POST", "/api/rooms/bgm", body)
                    PlaybackUtils.parseJsonState(r.getMap("bgm"))
                }
            5 -> {
                    val body = LinkedHashMap<String, String>()
                    body["name"] = first
                    body["game"] = second
                    val r = HttpClient.instance.request("POST", "/api/rooms/create", body)
                    // The room id is stored before RoomInfo is built, so KeepAliveTask's reconnect
                    // uses this room.
                    HttpClient.currentRoomId = r.getString("rid", "")
                    RoomInfo(
                        r.getString("rid", ""),
                        r.getString("name", ""),
                        AppSettings.getAccountNick().ifBlank { AppSettings.getAccountUser() },
                        AppSettings.getAccountUid(),
                        r.getString("game", second),
                        r.getInt(3, "seats"),
                        1,
                        false,
                        true,
                        r.getBoolean("existed", false)
                    )
                }
            6 -> {
                    val body = LinkedHashMap<String, String>()
                    body["rid"] = first
                    if (second.isNotEmpty()) body["pwd"] = second
                    val r = HttpClient.instance.request("POST", "/api/rooms/join", body)
                    // If the reply has no rid, the requested one is used. The owner fields stay
                    // empty, and the game falls back to "ddz3".
                    HttpClient.currentRoomId = r.getString("rid", first)
                    RoomInfo(
                        r.getString("rid", first),
                        r.getString("name", ""),
                        "",
                        "",
                        r.getString("game", "ddz3"),
                        r.getInt(3, "seats"),
                        0,
                        false,
                        false,
                        false
                    )
                }
            7 -> {
                    val body = LinkedHashMap<String, String>()
                    body["email"] = first
                    body["purpose"] = second
                    val r = HttpClient.instance.request("POST", "/api/email/send_code", body)
                    // Logs whether the server reported the code as sent, treating a missing flag
                    // as false.
                    Logger.flow("账号 | 请求验证码（$second）-> ${r.getBoolean("sent", false)}")
                    r.getString("why", "验证码已经发出去了")
                }
            8 -> {
                    val body = LinkedHashMap<String, String>()
                    body["save"] = first
                    body["snap"] = second
                    HttpClient.instance.request("POST", "/api/taoyuan/save", body)
                        .getString("why", "已保存")
                }
            else -> {
                    // Logs both inputs, plays focus feedback and returns Unit.
                    Logger.system("进房 | 用户在密码窗上按了取消（$first / $second）")
                    Feedback.playFocus()
                    Unit
                }
        }
    }
}
