package com.torrato.ddz

/**
 * Only onSelect has no default, so every item must be given an action. All other fields fall back
 * to empty text, false, zero or position -1.
 */
class MenuItem(
    val label: String,
    val hint: String = "",
    val shortcut: Char = ' ',
    val extras: List<String> = emptyList(),
    val value: String = "",
    val valueSupplier: (() -> String)? = null,
    val style: ButtonStyle = ButtonStyle.PLAIN,
    val bubbleText: String = "",
    val weight: Float = 0f,
    val checked: Boolean = false,
    val closeOnSelect: Boolean = false,
    val onDismiss: (() -> Unit)? = null,
    val sendLabel: String = "发送",
    val glyph: String = "",
    val onSend: (() -> Unit)? = null,
    val speak: String = "",
    val section: String = "",
    val icon: String = "",
    val hidden: Boolean = false,
    val disabled: Boolean = false,
    val selected: Boolean? = null,
    val avatar: String = "",
    val collapsed: Boolean = false,
    val avatarKey: String = "",
    val danger: Boolean = false,
    val pinned: Boolean = false,
    val artKey: String = "",
    val note: String = "",
    val count: Int = 0,
    val position: Int = -1,
    val visible: Boolean = false,
    val tag: String? = null,
    val multiline: Boolean = false,
    val actionA: (() -> Unit)? = null,
    val actionB: (() -> Unit)? = null,
    val onStart: ((Any?) -> Unit)? = null,
    val onEnd: ((Any?) -> Unit)? = null,
    val depth: Int = 0,
    val onSelect: () -> Unit
) {
    // 有动态取值时优先用它，取不到再用固定的 value
    val displayValue: String
        get() = valueSupplier?.invoke() ?: value

    val badge: Boolean? = null

    /**
     * The named form the social, settings and account pages use: speakDetail is the spoken hint,
     * keyHint the shortcut, openValue the value, statusText a value too, actionHandler/action the
     * row action, buttonStyle the style and unreadBadge the count.
     */
    constructor(
        label: String = "",
        hint: String = "",
        shortcut: Char = ' ',
        title: String = "",
        desc: String = "",
        statusText: String = "",
        speakDetail: String = "",
        keyHint: Char = ' ',
        openValue: String = "",
        buttonStyle: ButtonStyle = ButtonStyle.PLAIN,
        unreadBadge: Int = 0,
        enabled: Boolean = true,
        closeOnSelect: Boolean = false,
        bubbleText: String = "",
        valueSource: (() -> String)? = null,
        showSendButton: Boolean = false,
        toggleLabel: String? = null,
        voiceMode: Boolean = false,
        editHandler: Any? = null,
        pressActionHandler: Any? = null,
        releaseActionHandler: Any? = null,
        cancelHandler: Any? = null,
        toggleHandler: Any? = null,
        isOnline: Boolean = false,
        rgIconLetter: String = "",
        rgIcon: String = "",
        voiceDurationSec: Int = 0,
        activatable: Boolean = false,
        emoji: String = "",
        avatarUser: String = "",
        showAvatar: Boolean = false,
        roundAvatar: Boolean = false,
        action: (() -> Any?)? = null,
        actionHandler: (() -> Any?)? = null,
    ) : this(
        label = label.ifEmpty { title },
        hint = hint.ifEmpty { speakDetail },
        shortcut = if (shortcut != ' ') shortcut else keyHint,
        value = openValue.ifEmpty { statusText },
        valueSupplier = valueSource,
        style = buttonStyle,
        bubbleText = bubbleText,
        closeOnSelect = closeOnSelect,
        icon = rgIcon,
        glyph = rgIconLetter,
        // The account row's avatar: its letter (emoji) over the image cached under avatarUser ("me").
        avatar = emoji.ifEmpty { avatarUser },
        avatarKey = avatarUser,
        count = unreadBadge,
        tag = toggleLabel,
        // The send button of an input row sends its draft (editHandler).
        onSend = if (showSendButton) { { (editHandler as? Function0<*>)?.invoke(); Unit } } else null,
        onSelect = { (action ?: actionHandler)?.invoke() },
    ) {
        this.desc = desc.ifEmpty { speakDetail }
        this.enabled = enabled
        this.showSendButton = showSendButton
        this.voiceMode = voiceMode
        this.editHandler = editHandler
        this.pressActionHandler = pressActionHandler
        this.releaseActionHandler = releaseActionHandler
        this.cancelHandler = cancelHandler
        this.toggleHandler = toggleHandler
        this.isOnline = isOnline
        this.voiceDurationSec = voiceDurationSec
        this.activatable = activatable
        this.emoji = emoji
        this.showAvatar = showAvatar
        this.roundAvatar = roundAvatar
    }

    /** The positional form of the account pages: label, hint, shortcut, row action, value. */
    constructor(
        label: String,
        hint: String,
        shortcut: Char,
        rowAction: () -> Any?,
        value: String = "",
        buttonStyle: ButtonStyle = ButtonStyle.PLAIN,
        activatable: Boolean = false,
        valueSource: (() -> String)? = null,
        emoji: String = "",
        avatarUser: String = "",
        showAvatar: Boolean = false,
        roundAvatar: Boolean = false,
    ) : this(
        label = label, hint = hint, shortcut = shortcut, openValue = value, buttonStyle = buttonStyle,
        activatable = activatable, valueSource = valueSource, emoji = emoji, avatarUser = avatarUser,
        showAvatar = showAvatar, roundAvatar = roundAvatar, action = rowAction,
    )

    var desc: String = ""
    var enabled: Boolean = true
    var showSendButton: Boolean = false
    var voiceMode: Boolean = false
    var editHandler: Any? = null
    var pressActionHandler: Any? = null
    var releaseActionHandler: Any? = null
    var cancelHandler: Any? = null
    var toggleHandler: Any? = null
    var isOnline: Boolean = false
    var voiceDurationSec: Int = 0
    var activatable: Boolean = false
    var emoji: String = ""
    var showAvatar: Boolean = false
    var roundAvatar: Boolean = false
    /** Rows a long press opens as a submenu. */
    var subItems: List<MenuItem> = emptyList()

    /** The same fields under the names the menu view reads. */
    val type: ButtonStyle get() = style
    val statusText: String get() = displayValue
    /** What is said after the label when the row gets focus: its value (the unread count, a status, a setting). */
    val cursorSpeak: String get() = displayValue
    val switchLabel: String? get() = tag
    // The input row's hold-to-talk and switch, as the chat page hands them over (DebugPages.buildVoiceInputItem):
    // pressActionHandler switches voice / keyboard, releaseActionHandler starts the recording (false = refused),
    // cancelHandler gets the finger's moves and toggleHandler the release (true = cancelled).
    val onSwitch: Any? get() = pressActionHandler
    val voiceEnabled: Boolean get() = voiceMode
    val canStartVoice: (() -> Boolean)? get() = releaseActionHandler?.let { h -> { (h as? Function0<*>)?.invoke() != false } }
    val onVoiceResult: ((Any?) -> Unit)? get() = cancelHandler?.let { h -> { r -> callWith(h, r) } }
    val onVoiceFinish: ((Any?) -> Unit)? get() = toggleHandler?.let { h -> { r -> callWith(h, r) } }

    /** Mode the switch button of an input row switches to, and its action. */
    val switchTarget: String? get() = tag
    val switchAction: (() -> Unit)?
        get() = actionA ?: (pressActionHandler as? Function0<*>)?.let { h -> { h.invoke(); Unit } }
    /** Second line of a tile or card. */
    fun subtitle(): String = desc
    val detail: String get() = desc
    /** Text searched after the label (MenuStackView.indexOfText). */
    val text: String get() = speak.ifEmpty { desc }
    fun statusText(): String = displayValue
    fun displayLabel(): String = label
    /** Block layout: the row belongs to an action bar / starts a new block. */
    var actionBar: Boolean = false
    var breakBefore: Boolean = false
    /** 1-based section number, 0 = not in a numbered section. */
    var sectionNumber: Int = 0

    fun displayValue(): String = displayValue
    fun valueText(): String = displayValue
    fun onActivate() = onSelect()

    @Suppress("UNCHECKED_CAST")
    private fun callWith(h: Any, arg: Any?) {
        when (h) {
            is Function1<*, *> -> (h as (Any?) -> Any?).invoke(arg)
            is Function0<*> -> h.invoke()
        }
    }
}
