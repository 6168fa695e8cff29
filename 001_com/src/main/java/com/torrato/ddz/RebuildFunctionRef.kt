/*
 * A zero-argument function reference whose invocation reopens the voice sample menu with the
 * captured menu, model and completion callback; the name and signature strings only describe the
 * reference.
 */
package com.torrato.ddz

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/** Reference to the local `rebuild` function of `openTtsModelDetail`. */
internal class RebuildFunctionRef(
    val menu: MenuView,
    val model: TtsModel,
    val onDone: () -> Unit,
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "rebuild",
    "openTtsModelDetail\$rebuild\$36(Lcom/torrato/ddz/MenuView;Lcom/torrato/ddz/Api\$TtsModel;Lkotlin/jvm/functions/Function0;)V",
    0,
),
    Function0<Any?>
{
    override fun invoke() {
        VoiceLibManager.showVoiceSampleMenu(menu, model, onDone)
    }
}
