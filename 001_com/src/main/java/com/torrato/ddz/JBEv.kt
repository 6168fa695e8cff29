package com.torrato.ddz

// detect() 返回的超车事件。
sealed class JBEv {
    /**
     * Each event names one other player. The local player is implied.
     */
    class Overtook(val name: String) : JBEv()    // 我刚超过它
    class Overtaken(val name: String) : JBEv()   // 它刚超过我
}
