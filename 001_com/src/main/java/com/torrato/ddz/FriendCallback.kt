/*
 * Handles the result of a friend-page action on host, branching on kind. Kind 0 deletes a friend,
 * kinds 1 and 2 dismiss a friend request with different sounds, kind 3 drops the user's requests
 * locally and reloads, and any other kind teleports to the friend's room. Every failure plays the
 * error sound and speaks a prefixed error text.
 */
package com.torrato.ddz

/** 好友页动作的结果回调，按 kind 分派。 */
internal class FriendCallback(
    private val host: AccountScreen,
    private val meta: AdminHit,
    private val kind: Int,
) : (Result<Any?>) -> Unit {

    override fun invoke(result: Result<Any?>) {
        // On success error is null and value holds the result, which may itself be null; on
        // failure value is null.
        val value = result.getOrNull()
        val error = result.exceptionOrNull()
        when (kind) {
            0 /* 删除好友 */ ->
                if (error == null) {
                    // Success results for kinds 0 to 3 must be Strings, the message spoken to the
                    // user; any other type makes this cast throw.
                    val msg = value as String
                    host.acctSfx("cd"); Feedback.playConfirm()
                    android.gov.nist.core.mu3bd_2.flowLog3(
                        StringBuilder("好友 | 已删除 ").append(meta.nick).append("（"), meta.uid, "）", AppLog)
                    host.acctSpeak(msg)
                    // The selection is cleared before the friends list reloads and the main page
                    // shows, so the deleted friend does not stay selected.
                    DebugPages.selectedFriend = null
                    DebugPages.loadFriends(host, false, true)
                    DebugPages.showPage(host, FriendState.MAIN)
                } else {
                    host.acctSfx("error")
                    android.gov.nist.core.mu3bd_2.speakWithPrefix(host, "没删掉：", ErrorText.of(error))
                }

            1 ->
                if (error == null) {
                    val msg = value as String
                    host.acctSfx("enter"); Feedback.playBack()
                    host.acctSpeak(msg)
                    DebugPages.dismissRequest(host, meta.uid)
                } else {
                    host.acctSfx("error")
                    android.gov.nist.core.mu3bd_2.speakWithPrefix(host, "没成功：", ErrorText.of(error))
                }

            2 ->
                if (error == null) {
                    val msg = value as String
                    host.acctSfx("cd"); Feedback.playConfirm()
                    host.acctSpeak(msg)
                    DebugPages.dismissRequest(host, meta.uid)
                } else {
                    host.acctSfx("error")
                    android.gov.nist.core.mu3bd_2.speakWithPrefix(host, "没成功：", ErrorText.of(error))
                }

            3 /* 从本地列表移除这个用户 */ ->
                if (error == null) {
                    val msg = value as String
                    host.acctSfx("enter"); host.acctSpeak(msg)
                    // Keeps only requests whose user uid differs from meta.uid, so every request
                    // from this user goes, not just the first.
                    DebugPages.friendRequests =
                        DebugPages.friendRequests.filter { it.user.uid != meta.uid }
                    DebugPages.loadFriends(host, false, true)
                    DebugPages.showPage(host, FriendState.MAIN)
                } else {
                    host.acctSfx("error")
                    android.gov.nist.core.mu3bd_2.speakWithPrefix(host, "没成功：", ErrorText.of(error))
                }

            else /* 传送到好友所在房间 */ ->
                if (error == null) {
                    // A null room means the friend is in no room, and that is spoken instead of
                    // teleporting.
                    val room = value as RoomInfo?
                    if (room != null) {
                        host.acctTeleport(room.id, room.name)
                    } else {
                        host.acctSpeak("${meta.nick} 现在没在房间里，等一会儿再试。")
                    }
                } else {
                    host.acctSfx("error")
                    android.gov.nist.core.mu3bd_2.speakWithPrefix(host, "没传送：", ErrorText.of(error))
                }
        }
    }
}
