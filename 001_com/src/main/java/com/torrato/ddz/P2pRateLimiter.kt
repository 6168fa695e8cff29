package com.torrato.ddz

/** TaskRunner's and AccountActionLambda3's name for ServerCallLambda's calls (clearAvatarCall, guestLogin). */
typealias P2pRateLimiter = ServerCallLambda
