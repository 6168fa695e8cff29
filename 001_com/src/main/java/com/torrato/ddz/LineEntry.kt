/*
 * Bundles a line of text, an optional ShortArray of PCM and a recs count.
 */
package com.torrato.ddz

class LineEntry(@JvmField val pcm: ShortArray?, @JvmField val recs: Int, @JvmField val line: String)
