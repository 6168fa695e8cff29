/*
 * Lifts a failed call's error buffer into a ChannelException.
 */
package uniffi.livekit_net

import coroutines.ChannelException

 internal object ErrorLifter: CallStatusErrorHandler<ChannelException> {
     override fun lift(errorBuf: RustBuffer.ByValue): ChannelException = ErrorEnumConverter.lift(errorBuf)
}
