package ec

/** The app's file helpers under the package some callers import them from. */
typealias FileUtils = com.torrato.ddz.FileIo.FileUtils
