/*
 * Deferred callback that, when invoked, passes its panel, names and rows to
 * ActionLambda4.showMoreVoiceLibraries.
 */
package com.torrato.ddz

class MenuRebuildTask(val menuView: MenuPanel, val names: List<String>, val rows: ArrayList<String>) : () -> Unit {

    override fun invoke() {
        ActionLambda4.showMoreVoiceLibraries(menuView, names, rows)
    }
}
