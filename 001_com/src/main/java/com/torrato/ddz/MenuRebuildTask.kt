package com.torrato.ddz

/**
 * Holds a deferred showMoreVoiceLibraries call so it can run later as a plain function.
 */
class MenuRebuildTask(val menuView: MenuPanel, val names: List<Any>, val rows: ArrayList<Any>) : () -> Unit {

    override fun invoke() {
        showMoreVoiceLibraries(menuView, names, rows)
    }
}
