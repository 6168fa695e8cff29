/*
 * Callback contract for connection state changes, incoming messages and loss of authentication.
 */
package com.torrato.ddz;

public interface NetListener {
    /** 连接状态变化。 */
    void onNetState(NetState state, String detail);

    /** 收到一条消息。 */
    void onNetMsg(NetMessage msg);

    /**
     * 鉴权失效。
     */
    void onAuthLost(String reason);
}
