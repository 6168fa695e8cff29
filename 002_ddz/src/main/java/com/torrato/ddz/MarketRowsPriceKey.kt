/*
 * Key selector that reads the stall item's price from an indexed value and ignores the index.
 */
package com.torrato.ddz

import kotlin.collections.IndexedValue

internal object MarketRowsPriceKey : (IndexedValue<TaoyuanGame.StallItem>) -> Comparable<*> {
    override fun invoke(it: IndexedValue<TaoyuanGame.StallItem>): Comparable<*> = it.value.price
}
