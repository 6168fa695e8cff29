/*
 * Produces one of two results depending on kind. Kind 0 fetches one page of system chat notices
 * from the API and wraps them with a has-more flag. Any other kind builds a JumpApi from a class
 * loaded through CacheStore. For kind 0, beforeTs pages backwards; for the other kinds it is
 * passed to the constructor instead.
 */
package com.torrato.ddz

class SysChatLoader(val beforeTs: Long, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // A beforeTs of 0 or less asks for the newest 50 notices; a positive value adds
                // before_ts so that older ones are returned.
                val path = "/api/syschat?limit=50" + if (beforeTs > 0L) "&before_ts=$beforeTs" else ""
        val resp = ApiClient.request("GET", path, null)
        val msgs = resp.getMapList("msgs").map {
            SystemNotice(
                it.getString("key", ""),
                it.getBoolean("mine", false),
                it.getString("body", ""),
                it.getString("title", ""),
                it.getLong("ts", 0L),
            )
        }
        val hasMore = resp.getBoolean("more", false)
        resp.getInt(-1, "unread")
        return MessageBatch(msgs, hasMore)
            }
            else -> {
                CacheStore.ensureLoaded()
                var ctor = CacheStore.jumpCtor
                // The first read needs no lock. The second read, made inside the lock, stops two
                // threads from both loading the class and storing the constructor.
                if (ctor == null) {
                    synchronized(CacheStore.lock) {
                        ctor = CacheStore.jumpCtor
                        if (ctor == null) {
                            // The game implementation is loaded at runtime; its single-argument constructor is cached.
                            ctor = CacheStore.classLoader().loadClass("com.torrato.ddz.JumpGameImpl")
                                .constructors.first { it.parameterTypes.size == 1 }
                            CacheStore.jumpCtor = ctor
                        }
                    }
                }
                // beforeTs becomes the single constructor argument, and the instance is cast to
                // JumpApi.
                return ctor!!.newInstance(beforeTs) as JumpApi
            }
        }
    }
}
