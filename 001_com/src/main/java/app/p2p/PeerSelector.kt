package app.p2p

/** P2pSeeder's name for the running pull session (P2pSeeder.activeSession). */
typealias PeerSelector = com.torrato.ddz.P2pSession
