package com.torrato.ddz;

public final class ConnectionState {
        public boolean hasMic;
        public boolean ready;
        public SeatState status;
        public String userId;
        public String nickname;
        public String roomId;

        /** Seat lock: a locked empty seat only takes whom the host or an admin arranges there (kept in hasMic). */
        public boolean getLocked() {
                return this.hasMic;
        }

        public void setLocked(boolean locked) {
                this.hasMic = locked;
        }

        /** The seated player's realtime id (pid), kept in roomId. */
        public String getPlayerId() {
                return this.roomId;
        }

        public void setPlayerId(String pid) {
                this.roomId = pid;
        }

        public boolean getReadyToPlay() {
                return this.ready;
        }

        public void setReadyToPlay(boolean ready) {
                this.ready = ready;
        }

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
