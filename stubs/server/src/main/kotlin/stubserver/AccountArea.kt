// Stand-in for the game's server (not the real server): the account endpoints.
package stubserver

/** Register, log in (account or guest), log out. */
class AccountArea : Area {
    override fun register(s: StubServer) {
        s.route("POST", "/api/register") { c ->
            val username = c.str("username").trim()
            val password = c.str("password")
            if (username.isEmpty() || password.isEmpty()) throw Refuse("用户名和密码都要填", "BAD_INPUT")
            if (s.users.byIdent(username) != null) throw Refuse("这个用户名已经有人用了", "NAME_TAKEN")
            val u = s.users.create(username, password, c.str("nick").trim().ifEmpty { username }, c.str("email").trim(), c.str("phone").trim())
            login(s, u)
        }
        s.route("POST", "/api/login") { c ->
            val u = s.users.byIdent(c.str("ident"))
            if (u == null || u.guest || u.password != c.str("password")) throw Refuse("账号或密码不对", "BAD_CRED", 401)
            login(s, u)
        }
        s.route("POST", "/api/guest") { _ ->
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
    }

    private fun login(s: StubServer, u: User): Map<String, Any?> =
        mapOf("token" to s.users.newToken(u), "point_key" to "", "user" to u.toJson(true))
}
