/*
 * Binds a row index to a game, so each token string maps to game.guideDetailNameOf(i, tok).
 */
package com.torrato.ddz

internal class GuideDetailSomeFn(private val i: Int, private val game: TaoyuanGame) : (String) -> CharSequence {
    override fun invoke(tok: String): CharSequence = game.guideDetailNameOf(i, tok)
}
