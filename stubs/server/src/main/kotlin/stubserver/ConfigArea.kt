// Stand-in for the game's server (not the real server): health, the client configuration the app reads at start.
package stubserver

/** /api/health and /api/client-config. */
class ConfigArea : Area {
    /** Feature switches (FeatureFlags: a missing key reads as on), settable by tests or the command line. */
    val features = LinkedHashMap<String, Boolean>()

    /** The games of the room catalogue: key, name, seats at the table, room capacity, hint. */
    val games = listOf(
        listOf("ddz3", "三人斗地主", 3, 3),
        listOf("ddz4", "四人斗地主", 4, 4),
        listOf("bj21", "21点", 1, 7),
        listOf("jump", "跳一跳", 1, 9),
        listOf("taoyuan", "桃园", 1, 9),
        listOf("chat", "聊天", 0, 9),
    )

    override fun register(s: StubServer) {
        s.route("GET", "/api/health") { mapOf("time" to System.currentTimeMillis() / 1000) }
        s.route("GET", "/api/client-config") { c ->
            mapOf(
                "features" to features,
                // The address the client reached this server by is the one host of the list.
                "net" to mapOf("mode" to "plain", "hosts" to listOf(c.baseUrl())),
                // The app reads a game's key under a blank name (its first commit names it so).
                "games" to games.map { g -> mapOf("" to g[0], "name" to g[1], "seats" to g[2], "capacity" to g[3]) },
                "hidden" to emptyList<String>(),
            )
        }
    }
}
