package com.torrato.ddz

/** One item of the speaker's queue: a line of text, a clip, a recording ... */
abstract class ChatItem
