package com.torrato.ddz

/** Per-block layout data: pill flags, first rows, row counts, headers and
 *  row tops, plus a trailing offset. */
class BlockData(val blkPill: BooleanArray, val blkFrom: IntArray,
                val blkRows: IntArray, val blkHead: Array<String?>,
                val top: FloatArray, val bottom: Float)
