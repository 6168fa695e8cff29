package com.torrato.ddz

/** An item with its index, id and display name. */
class IdNameItem(val index: Int, val id: String, val name: String)
