package com.torrato.ddz

/**
 * A guard window during which MenuStackView keeps its previous accessibility description instead
 * of rebuilding it (the menu is changing under a running action).
 */
object ActionGuard {
    @Volatile @JvmField var inGuard: Boolean = false
}
