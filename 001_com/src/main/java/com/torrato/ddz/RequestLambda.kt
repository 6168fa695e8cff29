/*
 * Defers an action on a panel and a TtsModel. Branch 0 opens the record menu for the model's id.
 * Any other branch shows a page titled with the display label, listing voice item actions that
 * wrap the callback in a ChatLambda.
 */
package com.torrato.ddz

internal class RequestLambda(
    private val panel: MenuPanel,
    private val room: TtsModel,
    private val callback: () -> Unit,
    private val branch: Int
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() {
        when (branch) {
            0 -> FilePickerController.showRecordMenu(panel, room.modelId, callback)
            else -> panel.showPage(
                room.displayLabel,
                FilePickerController.buildVoiceItemActions(panel, room, ChatLambda(panel, room, callback), callback)
            )
        }
    }
}
