/*
 * Orders items ascending by TaoyuanRules.buyPrice, which is called again for both items on each
 * comparison.
 */
package com.torrato.ddz

import kotlin.comparisons.compareValues

class ShopListBuyPriceComparator : Comparator<TaoyuanData.Item> {
    override fun compare(
        o1: TaoyuanData.Item,
        o2: TaoyuanData.Item
    ): Int =
        compareValues(TaoyuanRules.buyPrice(o1), TaoyuanRules.buyPrice(o2))
}
