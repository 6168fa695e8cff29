package com.torrato.ddz

/** StringUtils.sendMessage, kept apart from StringUtils so the text helpers do not need the voice client. */
fun StringUtils.sendMessage(s: String, s1: String, s2: String, client: RtcClient) {
    val builder = StringBuilder(s)
    builder.append(s1)
    builder.append(s2)
    val str = builder.toString()
    // The three strings go into the voice client's log as one line, concatenated in order.
    client.log(str)
}
