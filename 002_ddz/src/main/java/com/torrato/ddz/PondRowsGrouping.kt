/*
 * Groups fish by the string game.locCn returns for each fish's location; elements come straight
 * from src's iterator. Fish whose locations map to the same string land in one group.
 */
package com.torrato.ddz

import kotlin.collections.Grouping

// 鱼塘：按水域名称分组
class PondRowsGrouping(private val src: Iterable<TaoyuanData.Fish>, private val g: TaoyuanGame) : Grouping<TaoyuanData.Fish, String> {
    override fun sourceIterator(): Iterator<TaoyuanData.Fish> = src.iterator()
    override fun keyOf(element: TaoyuanData.Fish): String = g.locCn(element.location)
}
