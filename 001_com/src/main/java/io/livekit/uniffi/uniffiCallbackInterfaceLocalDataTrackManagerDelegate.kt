/*
 * Exposes a Kotlin LocalDataTrackManagerDelegate to Rust as a table of native callbacks. Rust
 * passes a handle, and each method entry uses
 * FfiConverterTypeLocalDataTrackManagerDelegate.handleMap to resolve it to the delegate. The entry
 * then lifts the raw buffer argument into a Kotlin value and calls the delegate synchronously.
 * Neither method returns a value, so a failure can only come back as call status code 2 carrying
 * the stack trace. The free and clone entries let Rust release or duplicate handles in that same
 * map, and register must run before Rust can reach any of these entries.
 */
package io.livekit.uniffi

import com.sun.jna.Pointer

@Suppress("UNUSED_PARAMETER", "RedundantUnitReturnType", "RedundantSuspendModifier")
public object uniffiCallbackInterfaceLocalDataTrackManagerDelegate {
    /**
     * Bound to the vtable's Method1 slot, which is the fourth entry after free, clone and
     * onSignalRequest.
     */
    internal object onPacketsAvailable : UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1 {
        @Suppress("NAME_SHADOWING") override fun callback(
            uniffiHandle: Long,
            packets: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeLocalDataTrackManagerDelegate.handleMap.get(uniffiHandle) as LocalDataTrackManagerDelegate
            fun makeCall() =
                uniffiObj.onPacketsAvailable(
                    FfiConverterSequenceTypeBytes.lift(packets),
                )
            
            // The delegate returns Unit, so nothing is written to uniffiOutReturn, and on success
            // the status is left as it came in.
            fun writeReturn(uniffiOut: Unit) {}
            
                // Only Exception is caught, so any other Throwable escapes the callback.
                try {
                    writeReturn(makeCall())
                } catch(e: Exception) {
                    // Unexpected error: report its stack trace through the call status (code 2)
                    val uniffiErrorMessage = try {
                        e.stackTraceToString()
                    } catch (ignored: Throwable) {
                        ""
                    }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(uniffiErrorMessage)
                }
            
        }
    }
    
    /**
     * Follows the same pattern as onPacketsAvailable, but is bound to the Method0 slot and lifts a
     * SignalRequest.
     */
    internal object onSignalRequest : UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0 {
        @Suppress("NAME_SHADOWING") override fun callback(
            uniffiHandle: Long,
            request: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeLocalDataTrackManagerDelegate.handleMap.get(uniffiHandle) as LocalDataTrackManagerDelegate
            fun makeCall() =
                uniffiObj.onSignalRequest(
                    FfiConverterTypeSignalRequest.lift(request),
                )
            
            fun writeReturn(uniffiOut: Unit) {}
            
                try {
                    writeReturn(makeCall())
                } catch(e: Exception) {
                    // Unexpected error: report its stack trace through the call status (code 2)
                    val uniffiErrorMessage = try {
                        e.stackTraceToString()
                    } catch (ignored: Throwable) {
                        ""
                    }
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(uniffiErrorMessage)
                }
            
        }
    }
    
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeLocalDataTrackManagerDelegate.handleMap.remove(handle)
        }
    }
    
    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long = FfiConverterTypeLocalDataTrackManagerDelegate.handleMap.clone(handle)
    }
    
    /**
     * Entries must follow the Rust vtable layout: free and clone first, then the methods by index,
     * which is why onSignalRequest (Method0) comes before onPacketsAvailable.
     */
    internal var vtable = UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onSignalRequest,
        onPacketsAvailable,
    )

    // Registers the foreign callback with the Rust side.
    // This method is generated for each callback interface.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_livekit_uniffi_fn_init_callback_vtable_localdatatrackmanagerdelegate(vtable)
    }
}
