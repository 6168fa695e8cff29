package com.torrato.ddz

/**
 * 桃园清城的逻辑模块（002_ddz 的 TaoyuanImpl，按类名载入；联网时由 TaoyuanSyncClient 包一层）。
 * 每个界面是「标题 + 行」；动作返回要念的一句，语音、音效、命令和社交请求各有一个待取队列。
 */
interface TaoyuanApi {
    fun getVersion(): String
    fun setWorldMode(on: Boolean)
    fun visitAs(hostName: String)
    fun start(uid: Int, name: String, content: String, save: String): String
    fun tick(dtMs: Long)
    fun screenTitle(): String
    fun rowCount(): Int
    fun rowLabel(i: Int): String
    fun rowIndex(): Int
    fun focusText(): String
    fun hasPending(): Boolean
    fun pendingWhat(): String
    fun step(delta: Int): String
    fun page(delta: Int): String
    fun act(): String
    fun actAlt(): String
    fun back(): String
    fun hereText(): String
    fun day(): Int
    fun projectClock(day: Int, minutes: Int, weather: String)
    fun tap(index: Int): String
    fun takeSpeech(): String
    fun takeSound(): String
    fun takeCommand(): String
    fun takeSocial(): String
    fun saveText(): String
    fun dumpState(): String
    fun socialLoad(tsv: String): String
    fun openFriend(i: Int): String
    fun waterFriend(): String
    fun leaveFriend(): String
    fun snapshotText(): String
    fun socialResult(tsv: String): String
    fun receiveGift(itemId: String, qty: Int): String
    fun setYardName(name: String): String
    fun marketLoad(tsv: String): String
    fun pointsLoad(n: Int): String
    fun setCustomPrice(price: Int): String
    fun setCustomWen(wen: Int): String
}
