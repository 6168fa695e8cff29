/*
 * Menu item: its label, enabled and primary flags, and the action it runs.
 */
package com.torrato.ddz

class MenuEntry2(val label: String, val enabled: Boolean, val primary: Boolean, val fn: () -> Unit)
