package com.torrato.ddz

/** 转交给 [ApiClient.postState] */
fun sendState(state: NetState, desc: String) = ApiClient.postState(state, desc)
