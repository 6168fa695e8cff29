package com.torrato.ddz;

public final class ConnectionState {
        public boolean seatLocked;
        public boolean ready;
        public SeatState status;
        public String userId;
        public String nickname;
        public String pid;

        /** Seat lock: a locked empty seat only takes whom the host or an admin arranges there (kept in seatLocked). */
        public boolean getLocked() {
                return this.seatLocked;
        }

        public void setLocked(boolean locked) {
                this.seatLocked = locked;
        }

        /** The seated player's realtime id, kept in pid. */
        public String getPlayerId() {
                return this.pid;
        }

        public void setPlayerId(String pid) {
                this.pid = pid;
        }

        public boolean getReadyToPlay() {
                return this.ready;
        }

        public void setReadyToPlay(boolean ready) {
                this.ready = ready;
        }

        /**
         * Puts the seat back to EMPTY with blank ids. seatLocked keeps its value.
         */
        public final void reset() {
                this.status = SeatState.EMPTY;
                this.pid = "";
                this.userId = "";
                this.nickname = "";
                this.ready = false;
        }
}
