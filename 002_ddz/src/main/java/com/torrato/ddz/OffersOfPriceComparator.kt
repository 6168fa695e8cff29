/*
 * Compares stall items by the price field alone, so items with equal prices compare as equal (0).
 */
package com.torrato.ddz

import kotlin.comparisons.compareValues

// 按价格升序
class OffersOfPriceComparator : Comparator<TaoyuanGame.StallItem> {
    override fun compare(o1: TaoyuanGame.StallItem, o2: TaoyuanGame.StallItem): Int = compareValues(o1.price, o2.price)
}
