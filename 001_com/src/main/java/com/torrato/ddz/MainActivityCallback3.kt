package com.torrato.ddz

class MainActivityCallback3(val kind: Int, val owner: MainActivity, val f: Function1<Any?, Any?>) : Function1<Any?, Any?> {
    override fun invoke(msgObj: Any?): Any? {
        if (kind != 0) {
            // Kinds 1 and 2 behave the same: null text means the pad was dismissed, so the typed
            // text is kept and f is not called.
            if (kind != 1) {
                val text = msgObj as String?
                owner.closePadOverlay()
                if (text == null) {
                    val activity = owner
                    activity.refreshAfterTyping()
                    owner.speak("收起来了，字还留着。")
                } else {
                    f.invoke(text)
                }
                return kotlin.Unit
            }
            val str = msgObj as String?
            owner.closePadOverlay()
            if (str == null) {
                val activity = owner
                activity.refreshAfterTyping()
                owner.speak("收起来了，字还留着。")
            } else {
                f.invoke(str)
            }
            return kotlin.Unit
        }
        // Null means the server could not be reached; f still gets null so the caller can finish.
        val updateInfo = msgObj as UpdateInfo?
        if (updateInfo == null) {
            owner.menuSfx("error")
            f.invoke(null)
            owner.speak("没能连上服务器。看一下手机的网络，过一会儿再试。")
        } else {
            val latest = updateInfo.latest
            // A blank version is not stored, so the previous updSeen value stays.
            if (!latest.isBlank()) {
                AppSettings.sp.edit().putString("updSeen", latest).apply()
            }
            // Old APKs are deleted only when an update exists and the build is not above the base
            // code.
            if (updateInfo.hasUpdate && !updateInfo.isAboveBaseCode) {
                val cleaned = ApkInstallHelper.deleteOldApks(owner)
                if (cleaned > 0) {
                    GameLog.update("安装包 | 清理了 " + cleaned + " 个已经用不上的旧包")
                }
            }
            f.invoke(updateInfo)
            owner.speak(owner.checkUpdateLine(updateInfo))
        }
        return kotlin.Unit
    }
}
