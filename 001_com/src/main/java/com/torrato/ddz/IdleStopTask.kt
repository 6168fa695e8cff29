package com.torrato.ddz

class IdleStopTask(
    val owner: MenuStackView,
    val kind: Int
) : Runnable {
    /**
     * Both kinds act alike: release starts only while owner.closeTime is zero or negative.
     */
    override fun run() {
        if (kind != 0) {
            if (owner.closeTime <= 0L) {
                owner.beginRelease()
            }
            return
        }
        if (owner.closeTime <= 0L) {
            owner.beginRelease()
        }
    }
}
