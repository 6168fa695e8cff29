/*
 * Exposes a Kotlin OutgoingDataStreamManagerDelegate to Rust, where its single method is
 * asynchronous. The entry looks up the delegate by handle, starts the suspend call in a
 * GlobalScope coroutine and returns to Rust at once. The outcome is reported later through the
 * completion callback that Rust supplied. The launched job is stored in
 * uniffiForeignFutureHandleMap, and its handle goes back to Rust together with a dropped callback.
 * Free and clone manage entries in the delegate's handle map, and register hands the vtable to the
 * library.
 */
package io.livekit.uniffi

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Suppress("UNUSED_PARAMETER", "RedundantUnitReturnType", "RedundantSuspendModifier")
public object uniffiCallbackInterfaceOutgoingDataStreamManagerDelegate {
    internal object onPacketsAvailable : UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 {
        @Suppress("NAME_SHADOWING") override fun callback(
            uniffiHandle: Long,
            packets: RustBuffer.ByValue,
            uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
            uniffiCallbackData: Long,
            uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
        ) {
            val uniffiObj = FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.get(uniffiHandle) as OutgoingDataStreamManagerDelegate
            // Kept as a lambda so that lifting packets and calling the delegate both run inside
            // the coroutine and its try.
            val callbackCall: suspend () -> Unit = {
                uniffiObj.onPacketsAvailable(
                    FfiConverterSequenceTypeBytes.lift(packets),
                )
            }
            // On success the future is completed with a fresh default call status and no value.
            val uniffiHandleSuccess = { _: Unit ->
                val uniffiResult = UniffiForeignFutureStructVoid.UniffiByValue(
                    UniffiRustCallStatus.ByValue(),
                )
                uniffiFutureCallback.callback(uniffiCallbackData, uniffiResult)
            }
            val uniffiHandleError = { callStatus: UniffiRustCallStatus.ByValue ->
                uniffiFutureCallback.callback(
                    uniffiCallbackData,
                    UniffiForeignFutureStructVoid.UniffiByValue(callStatus),
                )
            }

            // The work is not awaited here, and Rust sees the result only when uniffiHandleSuccess
            // or uniffiHandleError runs. Unlike the synchronous path, code 2 carries e.toString()
            // instead of a stack trace.
            val uniffiForeignFuture = GlobalScope.launch {
                val result = try {
                    callbackCall()
                } catch (e: Exception) {
                    // Code 1 carries a declared PacketDeliveryError, code 2 any other failure
                    uniffiHandleError(
                        when (e) {
                            is PacketDeliveryException ->
                                UniffiRustCallStatus.create(1, FfiConverterTypePacketDeliveryError.lower(e))
                            else ->
                                UniffiRustCallStatus.create(2, FfiConverterString.lower(e.toString()))
                        }
                    )
                    // Skips the success report, so each run completes the future exactly once.
                    return@launch
                }
                uniffiHandleSuccess(result)
            }

            val uniffiForeignFutureHandle = uniffiForeignFutureHandleMap.insert(uniffiForeignFuture)
            // Passes the job's handle and uniffiForeignFutureDroppedCallbackImpl back through the
            // out-parameter, which ties the Rust future to this job.
            uniffiOutDroppedCallback.uniffiSetValue(UniffiForeignFutureDroppedCallbackStruct(uniffiForeignFutureHandle, uniffiForeignFutureDroppedCallbackImpl))

        }
    }
    
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.remove(handle)
        }
    }
    
    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long = FfiConverterTypeOutgoingDataStreamManagerDelegate.handleMap.clone(handle)
    }
    
    /**
     * Only one method slot follows free and clone.
     */
    internal var vtable = UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onPacketsAvailable,
    )

    // Registers the foreign callback with the Rust side.
    // This method is generated for each callback interface.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_outgoingdatastreammanagerdelegate(vtable)
    }
}
