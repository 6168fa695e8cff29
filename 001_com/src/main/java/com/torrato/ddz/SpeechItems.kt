package com.torrato.ddz

// Other names the callers give the speech queue items (see ChatItem.kt).

/** The item base type. */
typealias VoiceMessage = ChatItem
typealias SpeechItem = ChatItem
typealias Message = ChatItem
typealias DingTalkMarkdown = ChatItem

/** A line of text to speak. */
typealias TextMessage = TextPayload
typealias SpeechLine = TextPayload
typealias Utterance = TextPayload
typealias ChatText = TextPayload
typealias SpokenLine = TextPayload
typealias BroadcastLine = TextPayload
typealias TipPayload = TextPayload
typealias TextLine = TextPayload
typealias TextEntry = TextPayload

/** A recorded clip, played from its asset path. */
typealias RecordingSpeech = AssetEntry
typealias SpeedLabel = AssetEntry

/** A voice message: its order in the chat, its length in seconds and whether it is played now. */
typealias Task = PlayParams

/** The clip's asset name, shown as 〔label〕 in queue dumps. */
val AssetEntry.label: String get() = asset

/** SpeechItem("...") is a line of text. */
fun SpeechItem(text: String): SpeechItem = TextPayload(text)

/** SpeechItem(order, seconds, now) is a voice message. */
fun SpeechItem(count: Int, ratio: Float, enabled: Boolean): SpeechItem = PlayParams(count, ratio, enabled)
