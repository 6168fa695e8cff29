package com.torrato.ddz;

public final class ConnectionState {
        public boolean hasMic;
        public boolean ready;
        public SeatState status;
        public String userId;
        public String nickname;
        public String roomId;

        /**
         * Puts the seat back to EMPTY with blank ids. hasMic keeps its value.
         */
        public final void reset() {
                this.status = SeatState.EMPTY;
                this.roomId = "";
                this.userId = "";
                this.nickname = "";
                this.ready = false;
        }
}
