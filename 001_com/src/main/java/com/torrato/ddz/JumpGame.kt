package com.torrato.ddz

/**「跳一跳」**/
class JumpGame(seed: Long = 0L) : JumpApi by (ImplLoader.load("跳一跳") { seed } as JumpApi)
