package com.torrato.ddz

/** The same helper as android.gov.nist.core.ChatMessageUtils, for callers in this package. */
typealias ChatMessageUtils = android.gov.nist.core.ChatMessageUtils
