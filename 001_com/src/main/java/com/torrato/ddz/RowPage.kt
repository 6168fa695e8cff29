package com.torrato.ddz

/**
 * Holds one page of rows with its page number and total, exposed as a read-only List.
 */
class RowPage(rows: ArrayList<out Any?>, val page: Int, val total: Int) {
    val rows: List<Any?> = rows
}
