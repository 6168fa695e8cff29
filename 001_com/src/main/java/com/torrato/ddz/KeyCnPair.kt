package com.torrato.ddz

/** 一个键和它对应的中文名。 */
internal class KeyCnPair(val key: String, val cn: String)
