package uniffi.livekit_net

import coroutines.Handle
import runtime.HandleMap
import java.nio.ByteBuffer

abstract class FfiObjectFactory : HandleConverter {
    companion object {
        val handleMap = HandleMap<Any>(1)
        fun lift(buf: ByteBuffer): Handle
        {
            // Even handles become a new connection, odd ones come from the handle map.
            val handle = buf.getLong();
            if ((handle and 1L) == 0L)
                return WsConnection(handle);
            // This throws ClassCastException if the stored object is not a Handle.
            return handleMap.get(handle) as Handle;
        }
    }
}
