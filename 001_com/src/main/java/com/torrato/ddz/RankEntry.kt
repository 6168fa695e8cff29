package com.torrato.ddz

/** A game board of the rank list (id, name): the same role as [IdNameItem]. */
typealias RankEntry = IdNameItem
