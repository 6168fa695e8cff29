package com.torrato.ddz

/** Fresh rows of the page [title], built off the main thread and shown there (MultiTaskRunnable 10 → MainActivity.onUiUpdate). */
class UiUpdate(val title: String, val items: List<MenuItem>)

/** A line for the screen to say, with an optional cue [sfx] (MultiTaskRunnable 12 → MainActivity.onUiNotice). */
class UiNotice(val text: String, val sfx: String = "")

/** The outcome of a background job: [ok] picks the cue, [text] is said (MultiTaskRunnable 13 → MainActivity.onUiResult). */
class UiResult(val ok: Boolean, val text: String)
