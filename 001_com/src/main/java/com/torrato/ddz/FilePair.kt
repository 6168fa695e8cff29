/*
 * Event carrying a file, an optional cache file and an overwrite flag.
 */
package com.torrato.ddz

import java.io.File

class FilePair(val file: File, val cacheFile: File?, val overwrite: Boolean) : BaseEvent()
