/*
 * Builds the server address list once from configuredUrls and transportMode, then returns the
 * cached copy on every later read. Configured addresses go through EndpointUtils.filterHttpUrls,
 * and built-in defaults replace them if none survive. The list is then narrowed by scheme for the
 * normalized mode, and EntryComparator(11) sorts the result.
 */
package com.torrato.ddz

// 服务器节点列表：以本地配置的地址为准，未配置任何节点时使用默认地址兜底。
object ServerEndpoints {

    // 传输模式：决定按协议过滤节点
    @Volatile
    var transportMode: String = "dual"   // dual / tls / plain

    // 本地配置的节点地址
    @Volatile
    var configuredUrls: List<String> = emptyList()

    // 缓存的节点列表
    @Volatile
    var cachedUrls: List<String>? = null

    // 获取可用节点地址（HTTP URL 列表），结果会缓存
    val endpoints: List<String>
        get() {
            // Changes to transportMode or configuredUrls have no effect until cachedUrls is set
            // back to null. Concurrent first reads may each build and store a list.
            val cached = cachedUrls
            if (cached != null) return cached

            // Each volatile field is read once into a local, so every step works from the same
            // snapshot.
            val currentMode = transportMode
            val configured = configuredUrls
            val normalized = EndpointUtils.normalizeProtocol(currentMode)

            var httpConfigured = EndpointUtils.filterHttpUrls(configured)
            if (httpConfigured.isEmpty()) {
                // 本地配置为空时使用默认节点
                httpConfigured = EndpointUtils.filterHttpUrls(
                    listOf("http://server.example:8080", "https://server.example")
                )
            }

            // 根据协议模式过滤，同时定义默认节点兜底
            val filtered: List<String>
            val fallback: List<String>
            // Example: mode tls with only http addresses configured leaves filtered empty, so the
            // https default is used instead.
            when (normalized) {
                "tls" -> {
                    filtered = httpConfigured.filter { it.startsWith("https://") }
                    fallback = listOf("https://server.example")
                }
                "plain" -> {
                    filtered = httpConfigured.filter { !it.startsWith("https://") }
                    fallback = listOf("http://server.example:8080")
                }
                else -> {
                    filtered = httpConfigured
                    fallback = listOf("http://server.example:8080", "https://server.example")
                }
            }

            // If filterHttpUrls also rejects the fallback, the single plain default is used, so
            // the list is never empty.
            val result = (if (filtered.isEmpty()) EndpointUtils.filterHttpUrls(fallback) else filtered)
                    .ifEmpty { listOf("http://server.example:8080") }
                    .sortedWith(EntryComparator(11))

            // The list is stored before it is returned, so later reads skip filtering and sorting.
            cachedUrls = result
            return result
        }
}
