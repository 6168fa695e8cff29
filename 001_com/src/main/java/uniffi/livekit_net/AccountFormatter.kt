/*
 * Lifts a RustBuffer into an HttpMessage using HttpMessageConverter.
 */
package uniffi.livekit_net

import network.HttpMessage

internal object AccountFormatter : Function1<RustBuffer.ByValue, HttpMessage> {
    override fun invoke(arg: RustBuffer.ByValue): HttpMessage = FfiConverterHelper.lift(HttpMessageConverter, arg)
}
