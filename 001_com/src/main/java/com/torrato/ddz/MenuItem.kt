package com.torrato.ddz

/**
 * Only onSelect has no default, so every item must be given an action. All other fields fall back
 * to empty text, false, zero or position -1.
 */
class MenuItem(
    val label: String,
    val hint: String,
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
    val selected: Boolean = false,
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
}
