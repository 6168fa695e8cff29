/*
 * Converts a ConnectionHandle to and from an eight-byte handle: reading lifts the handle through
 * FfiObjectFactory and wraps it, while writing puts one long, so the fixed size of 8 matches what
 * write emits.
 */
package uniffi.livekit_net

import coroutines.ConnectionHandle
import java.nio.ByteBuffer

 internal object ConnectionErrorConverter: FfiConverter<ConnectionHandle> {
     override fun lift(value: RustBuffer.ByValue): ConnectionHandle = liftFromRustBuffer(this, value)

     override fun read(buf: ByteBuffer): ConnectionHandle {
         // Consumes the eight bytes that write puts.
         val handle = FfiObjectFactory.lift(buf)
         return ConnectionHandle(handle)
     }

     override fun lowerIntoRustBuffer(value: ConnectionHandle): RustBuffer.ByValue = lowerIntoRustBuffer(this, value)

     override fun allocationSize(value: ConnectionHandle) = 8UL

     override fun write(value: ConnectionHandle, buf: ByteBuffer) {
         val connection = value.connection
         // Native connections supply their own handle; any other implementation is inserted into the handle map
         buf.putLong(if (connection is WsConnection) connection.uniffiCloneHandle() else FfiObjectFactory.handleMap.insert(connection))
     }
}
