// Stand-in for the game's server (not the real server): the account endpoints.
package stubserver

import java.security.SecureRandom

/**
 * Register, log in (account or guest), log out, password change and reset, profile, the email codes and the
 * account's avatar. No mail goes out: a code "mailed" is kept in [mail] and printed to the server's log.
 */
class AccountArea : Area {
    /** The mail switches /api/mail/status reports; all flows on by default. */
    var mailOn = true
    val codeLen = 6
    val codeTtlSec = 600
    val resendSec = 60
    var guestsAllowed = true

    /** One code sent to an address for a purpose (register / reset / change_email). */
    class Code(val code: String, val sentAt: Long)

    /** "purpose:email" (email in lower case) -> the last code sent. */
    val mail = HashMap<String, Code>()
    private val rnd = SecureRandom()

    private fun now() = System.currentTimeMillis() / 1000

    private fun key(purpose: String, email: String) = purpose + ":" + email.trim().lowercase()

    /** Refuses unless [code] is the live code sent to [email] for [purpose]; a used code is gone. */
    private fun useCode(purpose: String, email: String, code: String) {
        if (!mailOn) return
        if (code.isBlank()) throw Refuse("要先填邮箱验证码", "EMAIL_CODE")
        val c = mail[key(purpose, email)]
        if (c == null || c.code != code.trim() || now() - c.sentAt > codeTtlSec) throw Refuse("验证码不对或者已经过期，请重新获取", "BAD_CODE")
        mail.remove(key(purpose, email))
    }

    private fun checkPassword(p: String) {
        if (p.length < 8 || p.length > 64) throw Refuse("密码要 8 到 64 位", "BAD_PWD")
        if (!p.any { it.isLetter() } || !p.any { it.isDigit() }) throw Refuse("密码要有字母和数字", "BAD_PWD")
    }

    override fun register(s: StubServer) {
        s.route("GET", "/api/mail/status") { _ ->
            mapOf(
                "enabled" to mailOn, "backend" to if (mailOn) "log" else "", "register" to mailOn,
                "change_email" to mailOn, "reset" to mailOn, "code_len" to codeLen, "ttl" to codeTtlSec,
                "resend" to resendSec, "guest" to guestsAllowed,
            )
        }
        s.route("POST", "/api/email/send_code") { c ->
            val email = c.str("email").trim()
            val purpose = c.str("purpose")
            if (!mailOn) throw Refuse("服务器没开邮箱验证", "MAIL_OFF")
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refuse("邮箱格式不对", "BAD_EMAIL")
            val owner = s.users.byIdent(email)?.takeIf { it.email.equals(email, true) }
            when (purpose) {
                "register" -> if (owner != null) throw Refuse("这个邮箱已经注册过账号了，直接登录就行", "EMAIL_TAKEN")
                "change_email" -> if (owner != null && owner !== c.user) throw Refuse("这个邮箱已经被别的账号用了", "EMAIL_TAKEN")
                "reset" -> {}
                else -> throw Refuse("不认识的用途：$purpose", "BAD_PURPOSE")
            }
            val last = mail[key(purpose, email)]
            if (last != null && now() - last.sentAt < resendSec) throw Refuse("发得太勤了，${resendSec - (now() - last.sentAt)} 秒后再试", "TOO_FAST")
            // A reset code goes only to an address that has an account; the reply doesn't tell which.
            if (purpose == "reset" && owner == null) {
                s.log("邮件 | $email 没有账号，找回密码的验证码不发")
                return@route mapOf("sent" to false, "why" to "如果这个邮箱注册过账号，验证码已经发过去了")
            }
            val code = (1..codeLen).joinToString("") { rnd.nextInt(10).toString() }
            mail[key(purpose, email)] = Code(code, now())
            s.log("邮件 | 给 $email 的验证码（$purpose）：$code（替身服务器不真的发信）")
            mapOf("sent" to true, "why" to "验证码已经发到 $email，${codeTtlSec / 60} 分钟内有效")
        }
        s.route("POST", "/api/register") { c ->
            val username = c.str("username").trim()
            val password = c.str("password")
            val email = c.str("email").trim()
            val phone = c.str("phone").trim()
            if (username.isEmpty() || password.isEmpty()) throw Refuse("用户名和密码都要填", "BAD_INPUT")
            checkPassword(password)
            if (phone.isNotEmpty() && s.users.byIdent(phone) != null) throw Refuse("这个手机号已经注册过了，直接登录就行", "PHONE_TAKEN")
            if (s.users.byIdent(username) != null) throw Refuse("这个用户名已经有人用了", "NAME_TAKEN")
            if (email.isNotEmpty() && s.users.byIdent(email) != null) throw Refuse("这个邮箱已经注册过账号了，直接登录就行", "EMAIL_TAKEN")
            useCode("register", email, c.str("code"))
            val u = s.users.create(username, password, c.str("nick").trim().ifEmpty { username }, email, phone)
            login(s, u)
        }
        s.route("POST", "/api/login") { c ->
            val u = s.users.byIdent(c.str("ident"))
            if (u == null || u.guest || u.password != c.str("password")) throw Refuse("账号或密码不对。", "BAD_CRED")
            login(s, u)
        }
        s.route("POST", "/api/guest") { _ ->
            if (!guestsAllowed) throw Refuse("服务器没开游客登录", "NO_GUEST")
            val n = s.users.all.size + 1
            login(s, s.users.create("guest$n", "", "游客$n", guest = true))
        }
        s.route("POST", "/api/logout") { c ->
            c.user
            s.users.dropToken(c.headers["authorization"]!!.removePrefix("Bearer ").trim())
            emptyMap<String, Any?>()
        }
        s.route("POST", "/api/logout_all") { c ->
            s.users.dropAllTokens(c.user)
            mapOf("bye" to true)
        }
        s.route("POST", "/api/password") { c ->
            val u = c.user
            if (u.guest) throw Refuse("游客账号没有密码", "GUEST")
            if (u.password != c.str("old")) throw Refuse("原密码不对", "BAD_OLD")
            checkPassword(c.str("new"))
            u.password = c.str("new")
            // Every other login ends; this device goes on with a new token.
            s.users.dropAllTokens(u)
            mapOf("token" to s.users.newToken(u), "why" to "密码已经改好了")
        }
        s.route("POST", "/api/password/reset") { c ->
            val email = c.str("email").trim()
            val u = s.users.byIdent(email)?.takeIf { it.email.equals(email, true) }
            useCode("reset", email, c.str("code"))
            if (u == null) throw Refuse("这个邮箱没有注册过账号", "NO_USER")
            checkPassword(c.str("new"))
            u.password = c.str("new")
            s.users.dropAllTokens(u)
            mapOf("why" to "密码已经重置，请用新密码重新登录")
        }
        s.route("POST", "/api/profile") { c ->
            val u = c.user
            val said = ArrayList<String>()
            if (c.body.containsKey("nick")) {
                val nick = c.str("nick").trim()
                if (nick.isEmpty()) throw Refuse("昵称不能是空的", "BAD_NICK")
                if (nick.length > 16) throw Refuse("昵称最多 16 个字", "BAD_NICK")
                if (nick != u.nick) said += "昵称改成了「$nick」"
                u.nick = nick
            }
            if (c.body.containsKey("email")) {
                val email = c.str("email").trim()
                if (!email.equals(u.email, true)) {
                    val other = s.users.byIdent(email)
                    if (other != null && other !== u) throw Refuse("这个邮箱已经被别的账号用了", "EMAIL_TAKEN")
                    useCode("change_email", email, c.str("code"))
                    u.email = email
                    said += "邮箱换成了 $email"
                }
            }
            if (c.body.containsKey("phone")) {
                val phone = c.str("phone").trim()
                if (phone != u.phone) {
                    val other = s.users.byIdent(phone)
                    if (other != null && other !== u) throw Refuse("这个手机号已经被别的账号用了", "PHONE_TAKEN")
                    u.phone = phone
                    said += "手机号换好了"
                }
            }
            mapOf("user" to u.toJson(true), "why" to if (said.isEmpty()) "没有要改的。" else said.joinToString("，") + "。")
        }
        // The avatar: an upload waits for review; the review (no admins here) passes a JPEG and turns down
        // anything else, when the state is next asked for.
        s.route("POST", "/api/account/avatar") { c ->
            val u = c.user
            if (c.raw.isEmpty()) throw Refuse("没收到图片", "BAD_IMAGE")
            if (c.raw.size > 2 * 1024 * 1024) throw Refuse("图片太大了，最多 2 MB", "BAD_IMAGE")
            u.avatarPending = c.raw
            u.avatarState = "pending"
            mapOf("state" to u.avatarState)
        }
        s.route("POST", "/api/account/avatar/clear") { c ->
            val u = c.user
            u.avatar = null
            u.avatarPending = null
            u.avatarState = ""
            emptyMap<String, Any?>()
        }
        s.route("GET", "/api/account/avatar/state") { c ->
            val u = c.user
            val p = u.avatarPending
            if (p != null) {
                val jpeg = p.size > 3 && p[0] == 0xFF.toByte() && p[1] == 0xD8.toByte()
                if (jpeg) u.avatar = p
                u.avatarState = if (jpeg) "ok" else "reject"
                u.avatarPending = null
            }
            mapOf("state" to u.avatarState)
        }
        // An approved avatar: the caller's own, or ?uid= another account's.
        s.route("GET", "/api/account/avatar") { c ->
            val who = if (c.str("uid").isBlank()) c.user else s.users.byId(c.str("uid")) ?: throw Refuse("没有这个人", "NO_USER", 404)
            val img = who.avatar ?: throw Refuse("还没有头像", "NO_AVATAR", 404)
            Bytes("image/jpeg", img)
        }
    }

    private fun login(s: StubServer, u: User): Map<String, Any?> {
        u.lastSeenAt = now()
        return mapOf("token" to s.users.newToken(u), "point_key" to "", "user" to u.toJson(true))
    }
}
