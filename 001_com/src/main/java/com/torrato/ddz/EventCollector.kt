/*
 * Suspends while handing every room event to a RoomEventCollector bound to owner.
 */
package com.torrato.ddz

import io.livekit.android.room.Room

suspend fun Room.collectEvents(owner: RtcClient) { events.events.collect(RoomEventCollector(0, owner)) }
