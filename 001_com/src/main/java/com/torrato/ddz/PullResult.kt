package com.torrato.ddz

/** Result pulled from the remote side: code, host, enabled flag, rank, days,
 *  weather line, briefing and save tag. */
class PullResult(val code: Int, val host: String, val enabled: Boolean,
                 val rank: Int, val days: Int,
                 val weather: String, val brief: String,
                 val save: String)
