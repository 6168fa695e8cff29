/*
 * Handles a friend-list load. On success it passes the list to FriendRequestHandler and starts the
 * friend-requests call through ApiClient.runAsync.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

class FriendListResultHandler(
    private val listener: AccountView,
    private val flag: Boolean,
    private val show: Boolean
) : (Result<List<Friend>>) -> Unit {
    override fun invoke(result: Result<List<Friend>>) {
        val data = result.getOrNull(); val error = result.exceptionOrNull(); val listener = listener; val show = show
        // A failure plays the error sound and speaks the described error only when show is true;
        // otherwise it has no effect.
        if (error == null) { val list = data as List<*>; val handler = FriendRequestHandler(list, listener, flag, show); val call = ServerCallLambda.friendRequests; ApiClient.runAsync(call, handler) } else { if (show) { listener.acctSfx("GiveError"); mu3bd_2.speakWithPrefix(listener, "读好友列表失败：", AccessibilityHelper.describeError(error)) } }
    }
}
