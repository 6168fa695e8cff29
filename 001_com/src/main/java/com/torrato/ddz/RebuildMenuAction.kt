/*
 * A no-argument function that hands the menu view and both item lists to
 * ActionLambda4.showMoreVoiceLibraries.
 */
package com.torrato.ddz

internal class RebuildMenuAction(
    private val menuView: MenuView,
    private val items: List<String>,
    private val newItems: ArrayList<String>,
) : () -> Unit {
    override fun invoke() {
        ActionLambda4.showMoreVoiceLibraries(menuView, items, newItems)
    }
}
