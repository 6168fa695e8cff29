/*
 * Function object that calls FilePickerController.rebuild with its stored menu, model and onDone.
 */
package com.torrato.ddz

// 对 openTtsModelDetail 中 rebuild 的函数引用
internal class ChatLambda(
    private val menu: MenuView,
    private val model: TtsModel,
    private val onDone: () -> Unit
) : () -> Unit {

    override fun invoke() {
        FilePickerController.rebuild(menu, model, onDone)
    }
}
