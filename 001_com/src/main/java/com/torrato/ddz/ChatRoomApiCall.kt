/*
 * Wraps room and DM server calls in one callable whose mode picks the request; invoke blocks on
 * ApiClient.request and returns either a ChatMessage2 list or a message for the user.
 */
package com.torrato.ddz

// mode 0 loads the DM history with targetId, mode 1 kicks from the room, any other mode changes a seat
class ChatRoomApiCall(val seat: Int, val mode: Int, val targetId: String) : () -> Any {
    /**
     * Mode is fixed to 0, so seat acts as the history paging cursor.
     */
    constructor(targetId: String, seat: Int): this(seat, 0, targetId)
    override fun invoke(): Any { 
        when (mode) {
            0 -> {
                val seat = this.seat
                // Only a positive seat adds before; 0 or less fetches the newest 50 messages.
                val before = if (seat > 0) "&before=$seat" else "";
                val encPeer = this.targetId;
                val resp = ApiClient.request("GET", ("/api/dm/history?peer=" + encPeer) + "&limit=50" + before, null);
                val msgs = resp.getArray("msgs");
                val r = ArrayList<ChatMessage2>(); 
                for (hashMap in msgs) {
                    // Missing fields get defaults: id and mid become -1, and kind becomes text.
                    r.add(ChatMessage2(hashMap.optInt(-1, "id"), hashMap.optBoolean("mine", false), hashMap.optString("kind", "text"), hashMap.optString("body", ""), hashMap.optInt(-1, "mid"), hashMap.optFloat("dur", 0f), hashMap.optLong("ts", 0L)));
                }
                return r;
            } 
            1 -> {
                val body: LinkedHashMap<String, Any> = linkedMapOf()
                val seat = this.seat
                // Seat 0 or more kicks whoever sits there; a negative seat kicks by uid.
                if (seat >= 0) {
                    body.put("seat", seat);
                } else {
                    body.put("uid", targetId);
                }
                val r = ApiClient.request("POST", "/api/rooms/kick", body);
                var why = r.optString("why", "已经请他离开了房间");
                val banText = r.optString("ban_text", "");
                if (banText.isNotBlank()) {
                    why += ("，他 " + banText + " 之内进不来");
                }
                return why;
            } 
            else -> {
                val setSeat = this.seat;
                val body2: LinkedHashMap<String, Any> = linkedMapOf(Pair("seat", setSeat), Pair("uid", targetId))
                // A negative seat stands the user up, and it also picks which fallback message is
                // shown.
                return ApiClient.request("POST", "/api/rooms/seat", body2).optString("why", if (setSeat < 0) "已经请他站起来了" else "已经把他请到位子上了");
            } 
        } 
    } 

}
