package com.torrato.ddz

// Types of the server client that have no class of their own in the tree, and the other names
// callers use for the ones that do.

/** The JSON object wrapper: every reply is read through ConfigMap. */
typealias JsonReader = ConfigMap
typealias JsonMap = ConfigMap

/** A failed server call (also thrown under these names by the upload tasks). */
typealias ApiError = ApiException
typealias AuthFailure = ApiException

/** Malformed JSON, as the app's JSON reader throws it. */
typealias JsonFormatException = LoaderException
typealias JsonSyntaxError = LoaderException

/** The mail-status settings, as the settings callback names them. */
typealias ServerStatus = VerifyConfig

/** Parsed JSON value to the map wrapper: objects become a ConfigMap, anything else an empty one. */
object JsonMaps {
    @JvmStatic
    fun asMap(v: Any?): ConfigMap = AccessibilityHelper.toConfigMap(v)

    @JvmStatic
    fun toMap(v: Any?): ConfigMap = AccessibilityHelper.toConfigMap(v)

    @JvmStatic
    fun toObj(v: Any?): ConfigMap = AccessibilityHelper.toConfigMap(v)

    @JvmStatic
    fun toObject(v: Any?): ConfigMap = AccessibilityHelper.toConfigMap(v)
}
typealias JsonCast = JsonMaps
typealias JsonValues = JsonMaps
typealias JsonConvert = JsonMaps

/**
 * The server's mail-verification settings (GET /api/mail/status): which flows need an emailed code,
 * the code length, and whether guests may log in.
 */
data class VerifyConfig(
    val backend: String,
    val register: Boolean,
    val changeEmail: Boolean,
    val reset: Boolean,
    val codeLen: Int,
    val ttl: Int,
    val guest: Boolean,
) {
    /** Mail can be sent at all (the server named a mail backend). */
    val enabled: Boolean get() = backend.isNotBlank()
    val codeLength: Int get() = codeLen
    val digitCount: Int get() = codeLen
    /** A forgotten password can be reset through an emailed code. */
    val hasEmailVerify: Boolean get() = enabled && reset
    val emailCodeEnabled: Boolean get() = enabled && reset
    val allowGuest: Boolean get() = guest

    /** "register", "change_email" or "reset": whether that flow is open. */
    fun isFeatureOn(name: String): Boolean = enabled && when (name) {
        "register" -> register
        "change_email" -> changeEmail
        "reset" -> reset
        else -> false
    }

    companion object {
        /** Before the server answered: no mail flows, 6-digit codes, guests allowed. */
        @JvmField val DEFAULT = VerifyConfig("", false, false, false, 6, 600, true)
    }
}

/** The hot-update check: the text table on offer, a code patch on offer, and why the server skipped (blank if not). */
data class HotUpdateResponse(
    val enabled: Boolean,
    val text: HotTextInfo?,
    val code: HotPatchInfo?,
    val skip: String,
)

object ApiResponses {
    /**
     * The points summary of a /api/points reply: the new total and the per-game win/loss counts
     * ("stats": [{game, wins, losses}]), as PendingPoints stores them.
     */
    @JvmStatic
    fun unwrap(r: ConfigMap): Pair<Int, ArrayList<Pair<String, Pair<Int, Int>>>> {
        val stats = ArrayList<Pair<String, Pair<Int, Int>>>()
        for (row in r.getMapList("stats")) {
            val game = row.getString("game", "")
            if (game.isEmpty()) continue
            stats.add(game to (row.getInt(0, "wins") to row.getInt(0, "losses")))
        }
        return r.getInt(0, "total") to stats
    }
}

/** Helpers of ServerEndpoints. */
object EndpointUtils {
    /** dual / tls / plain; anything else is dual. */
    @JvmStatic
    fun normalizeProtocol(mode: String): String = when (mode.trim().lowercase()) {
        "tls", "https" -> "tls"
        "plain", "http" -> "plain"
        else -> "dual"
    }

    /** The entries that are http(s) URLs, trimmed, without a trailing slash, duplicates dropped. */
    @JvmStatic
    fun filterHttpUrls(urls: List<String>): List<String> = urls.map { it.trim().trimEnd('/') }
        .filter { it.startsWith("http://") || it.startsWith("https://") }
        .distinct()
}
