package com.torrato.ddz

/** 叫分 / 出牌 / 过牌的结果：[ok] 为假时 [msg] 是给玩家的提示；出牌成功时 [pattern] 是识别出的牌型。 */
class MoveResult(val ok: Boolean, val msg: String = "", val pattern: Pattern? = null)
