/*
 * Returns either an update-check status string (kind 0) or the current SharedState value (any
 * other kind); instance is a shared kind-1 object.
 */
package com.torrato.ddz

class UpdateStatusLambda(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
      when (kind) {
        0 -> {
          val pub = UpdateSignatureVerifier.cachedPubKeyInfo

          // With no cached key info, the pending string is reported when non-blank, otherwise a
          // not-yet-asked note.
          if (pub == null) {
            return if (AppSettings.getPendingString().isBlank()) "还没问过" else "上次问到 " + AppSettings.getPendingString()
          }

          if (!pub.enabled) return "服务器关掉了更新检查"
          if (!pub.hasUpdate) return "服务器上还没有发布版本"
          return if (pub.isAboveBaseCode) "有新版本 ${pub.latest}" else "已经是最新版"
        }
        else -> return SharedState.value
      }
    }

    companion object {
        @JvmField
        val instance = UpdateStatusLambda(1)
    }
}
