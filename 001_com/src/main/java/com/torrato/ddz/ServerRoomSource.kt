package com.torrato.ddz

/**
 * The server room as the host sees it, read anew on each access: [hostOf] gives whether this
 * device hosts (MenuActionLambda 1, srvHost), [roomOf] the room (MenuActionLambda 2, srvRoom).
 */
class ServerRoomSource(val hostOf: () -> Any?, val roomOf: () -> Any?)
