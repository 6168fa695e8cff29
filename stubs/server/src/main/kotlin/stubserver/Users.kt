// Stand-in for the game's server (not the real server): the accounts and their login tokens, in memory.
package stubserver

import java.security.SecureRandom

class User(
    val id: Int,
    var username: String,
    var password: String,
    var nick: String,
    var email: String = "",
    var phone: String = "",
    val guest: Boolean = false,
) {
    val uid: String get() = id.toString()
    var gender: String = ""
    /** The approved avatar (JPEG); an upload waits in [avatarPending] until reviewed. */
    var avatar: ByteArray? = null
    var avatarPending: ByteArray? = null
    /** "", "pending", "ok" or "reject", as /api/account/avatar/state reports it. */
    var avatarState: String = ""
    var lastSeenAt: Long = System.currentTimeMillis() / 1000

    /** The user object as the app reads it (parseAdminHit, the login replies); [self] adds the private fields. */
    fun toJson(self: Boolean): LinkedHashMap<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        m["id"] = id
        // The app reads the numeric id under a blank key (its first commit names it so).
        m[""] = id
        m["uid"] = uid
        m["username"] = username
        m["nick"] = nick
        m["email_mask"] = mask(email)
        m["phone_mask"] = mask(phone)
        // In ms: the app reads it as a time in ms (DebugPages.lastSeenText).
        m["last_seen_at"] = lastSeenAt * 1000
        if (self) {
            m["email"] = email
            m["phone"] = phone
            m["guest"] = guest
            m["gender"] = gender
        }
        return m
    }

    private fun mask(s: String): String = when {
        s.isEmpty() -> ""
        s.contains('@') -> s.take(1) + "***" + s.substring(s.indexOf('@'))
        s.length > 4 -> s.take(3) + "****" + s.takeLast(2)
        else -> "****"
    }
}

class Users {
    private val rnd = SecureRandom()
    private var nextId = 10001
    val all = LinkedHashMap<Int, User>()
    /** token -> user id */
    val tokens = HashMap<String, Int>()

    fun byToken(token: String): User? = tokens[token]?.let { all[it] }

    fun byId(id: String): User? = id.trim().toIntOrNull()?.let { all[it] }

    /** By username, email, phone or id (the login's "ident"). */
    fun byIdent(ident: String): User? {
        val k = ident.trim()
        if (k.isEmpty()) return null
        return all.values.firstOrNull { it.username == k || (it.email.isNotEmpty() && it.email.equals(k, true)) || (it.phone.isNotEmpty() && it.phone == k) || it.uid == k }
    }

    fun create(username: String, password: String, nick: String, email: String = "", phone: String = "", guest: Boolean = false): User {
        val u = User(nextId++, username, password, nick, email, phone, guest)
        all[u.id] = u
        return u
    }

    fun newToken(u: User): String {
        val b = ByteArray(16)
        rnd.nextBytes(b)
        val t = b.joinToString("") { "%02x".format(it) }
        tokens[t] = u.id
        return t
    }

    fun dropToken(token: String) {
        tokens.remove(token)
    }

    fun dropAllTokens(u: User) {
        tokens.values.removeIf { it == u.id }
    }
}
