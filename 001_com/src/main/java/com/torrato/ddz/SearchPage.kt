/*
 * Pairs a list of game record rows with a total count.
 */
package com.torrato.ddz

internal class SearchPage(val total: Int, val rows: List<GameRecord>)
