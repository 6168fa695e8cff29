/*
 * In-memory short texts per key, with a set of keys touched by put. Empty keys are ignored, empty
 * text deletes the entry but still marks the key, and longer text is cut to 500 chars. remove also
 * drops the mark. scopedTitle returns the title unchanged, since its scope is always empty.
 */
package com.torrato.ddz

// 按 key 存的短文本，并记下动过的 key。
internal object TextPrefs {

    val values: HashMap<String, String> = HashMap()
    val dirtyKeys: HashSet<String> = HashSet()

    fun get(k: String): String { return values.get(k) ?: "" }

    fun put(k: String, text: String) { if (k.isEmpty()) return; dirtyKeys.add(k); if (text.isEmpty()) values.remove(k) else { var vv = text; if (vv.length > 500) vv = vv.substring(0, 500); values.put(k, vv) } }

    fun remove(k: String) {
        values.remove(k)
        dirtyKeys.remove(k)
    }

    fun getOrDefault(s: String?, initial: String): String {
        return if (s == null || get(s).isEmpty()) initial else get(s)
    }

    val instance: TextPrefs get() = this

    fun hasValue(k: String): Boolean = values.containsKey(k)

    fun clear(k: String) = remove(k)

    /** The key a page title's text is kept under. */
    fun scopedTitle(title: String): String = scopedTitle(this, title)

    fun entry(prefs: TextPrefs, title: String): String = scopedTitle(prefs, title)

    fun scopedTitle(prefs: TextPrefs, title: String): String {
        val scope = ""
        return if (scope.isNotEmpty()) title + "\u0001" + scope else title
    }
}
