/*
 * Holds the app-wide skin and the per-room background choice, and turns them into two ink flags
 * from which themed colours are resolved. setCacheKey sets the current room. refreshTheme
 * recomputes lightText and darkText from the skin, the image luminance and the room. isDark then
 * picks between the flags according to whether a game or room view is drawing (useImageBg). While
 * isDark is true, resolveColor maps a hex colour through colorPairs or a derived gray, caching
 * results per mode; room background choices are read from and written to prefs under a key per
 * room.
 */
package com.torrato.ddz

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.gov.nist.core.mu3bd_2
import java.util.HashMap

object ThemeConfig {

    val skinIds = listOf("black", "white", "image")
    val roomBgIds = listOf("follow", "black", "image")
    @Volatile var skin = "black"
    @Volatile var roomId = ""
    /**
     * Room id whose background is held in cachedRoomBg. Its start value, a NUL character, can
     * never equal a roomId because setCacheKey keeps only letters and digits, so the first lookup
     * reads prefs.
     */
    var cachedRoomId: String = "\u0000"
    var cachedRoomBg: String = "follow"
    /**
     * Resolved colours are keyed by the hex string exactly as passed, with one map per value of
     * isDark so a mode change needs no clearing.
     */
    val lightColorCache = HashMap<String, Int>(128)
    val darkColorCache = HashMap<String, Int>(128)

    // Hex colors (without '#') and their replacements while isDark is set.
    val colorPairs: Map<String, String> = mapOf(
        "0A0F18" to "FFFFFF", "05080D" to "FFFFFF", "04070B" to "FFFFFF",
        "101418" to "FFFFFF", "101826" to "F6F7F9", "141C2A" to "F6F7F9",
        "152A3E" to "F6F7F9", "191A1D" to "F1F3F5", "1A2230" to "F6F7F9",
        "1F2A3D" to "F1F3F5", "243044" to "F1F3F5", "2A3441" to "EDEFF2",
        "33415A" to "E8EBEF", "F2141C2A" to "F2FFFFFF", "223049" to "E8EBEF",
        "2A3B52" to "E3E6EB", "2E3034" to "E3E6EB", "2E4A63" to "E3E6EB",
        "2B323C" to "E3E6EB", "3A4A61" to "E3E6EB", "3A4A63" to "E3E6EB",
        "37474F" to "E3E6EB", "5B6B7D" to "6B7280", "4E5C6B" to "6B7280",
        "5C6B7A" to "6B7280", "59595F" to "C9CED6", "EAF2FF" to "14161A",
        "E6EDF3" to "14161A", "DCE6F2" to "14161A", "F0F0F0" to "14161A",
        "9FB3C8" to "5F6673", "7A8CA0" to "6B7280", "8FA3BC" to "6B7280",
        "8C9AAE" to "6B7280", "6E7E92" to "5F6673", "80CBC4" to "1D4ED8",
        "7FD1FF" to "1D4ED8", "1F6FEB" to "1D4ED8", "FFC46A" to "1D4ED8",
        "FFF0C46A" to "FF1D4ED8", "24FFC46A" to "241D4ED8", "10FFC46A" to "101D4ED8",
        "B4FFC46A" to "B41D4ED8", "9EFFC46A" to "9E1D4ED8", "5EFFC46A" to "5E1D4ED8",
        "221A05" to "FFFFFF", "2E8B57" to "15803D", "4CAF50" to "15803D",
        "95EC69" to "128A43", "1E4D33" to "DCFCE7", "8A5A2B" to "92400E",
        "3A2E22" to "F3E8DB", "33FFFFFF" to "1A000000", "26FFFFFF" to "14000000",
        "0DFFFFFF" to "0A000000", "B3000000" to "4D000000"
    )

    /**
     * Inputs seen by the last refreshTheme; it returns early while all of them are unchanged.
     */
    var lastImageSlot = -2
    var lastImageLum = -2f
    var lastSecondSlot = -2
    var lastSecondLum = -2f
    var lastTheme = -1
    var lastSkin = ""
    /**
     * Never equals a real roomId, so the first refreshTheme always recomputes; setRoomBackground
     * resets it to force the next call to recompute as well.
     */
    var lastRoomId = "\u0000"
    @Volatile var lightText = true
    @Volatile var darkText = true
    @Volatile var forceDark = false
    @Volatile var lightOverride = false
    @Volatile var useImageBg = false
    @Volatile var onThemeChanged: (() -> Unit)? = null
    @Volatile var ignoreTheme = false
    @Volatile var prefs: SharedPreferences? = null

    fun getEffectiveSkin(): String {
        val bg = getRoomBackground()
        return if (bg == "follow") skin else bg
    }

    fun setCacheKey(rid: String) {
        // Keeps letters and digits, up to 24, so "room-42/A" becomes "room42A"; an unchanged key
        // returns early.
        val key = rid.filter { it.isLetterOrDigit() }.take(24)
        if (key == roomId) return
        roomId = key
        // A new room drops the cached bitmap and alpha in slot 1 under the cache lock, so the
        // previous room's image is not reused.
        if (key != BackgroundCache.roomId) {
            BackgroundCache.roomId = key
            synchronized(BackgroundCache.lock) {
                BackgroundCache.bitmaps[1] = null
                BackgroundCache.alphas[1] = -1f
            }
        }
    }

    fun refreshTheme() {
        val imgSlot = if (skin == "image") Ui.imageSlot(false) else -1
        val imgLum = if (imgSlot >= 0) BackgroundCache.getAlpha(imgSlot) else -1f
        val secSlot = if (roomId.isNotEmpty()) Ui.imageSlot(true) else -1
        val secLum = if (secSlot >= 0) BackgroundCache.getAlpha(secSlot) else -1f
        val theme = AppearancePrefs.getBgTransparency()

        if (imgSlot == lastImageSlot && imgLum == lastImageLum &&
            secSlot == lastSecondSlot && secLum == lastSecondLum &&
            theme == lastTheme && skin == lastSkin && roomId == lastRoomId
        ) return

        val oldLight = lightText
        val oldDark = darkText
        lastImageSlot = imgSlot
        lastImageLum = imgLum
        lastSecondSlot = secSlot
        lastSecondLum = secLum
        lastTheme = theme
        lastSkin = skin
        lastRoomId = roomId
        // With an image slot whose luminance is known, light ink is used below 0.55, so a
        // luminance of 0.7 makes lightText false. Without a slot, or with an unknown luminance,
        // only the white skin turns it off.
        lightText = if (imgSlot < 0) skin != "white"
            else if (imgLum < 0f) skin != "white"
            else !(imgLum >= 0.55f)
        // Outside a room this follows the skin alone. In a room, a black effective background
        // always keeps light ink; otherwise, with a room image slot, an unknown or under-0.55
        // luminance keeps it, and without a slot only the white skin turns it off.
        darkText = if (roomId.isEmpty()) skin != "white"
            else getEffectiveSkin() == "black" || (if (secSlot < 0) skin != "white" else secLum < 0f || !(secLum >= 0.55f))
        // Listeners are told only when a flag actually flips, not on every recomputation.
        if (lightText != oldLight || darkText != oldDark) onThemeChanged?.invoke()
    }

    fun isWhiteSkin(): Boolean = skin == "white"

    val isWhiteSkin: Boolean
        @JvmName("isWhiteSkinValue") get() = isWhiteSkin()

    /** True when the page calls for dark ink, that is a light background. */
    val isDark: Boolean
        @JvmName("isDarkInk") get() {
            if (ignoreTheme) return false
            if (lightOverride) return false
            if (forceDark) return true
            return if (useImageBg) !darkText else !lightText
        }

    fun isDark(): Boolean = isDark

    /** The background is light (dark ink), the same test as isDark. */
    fun isLight(): Boolean = isDark

    /**
     * Set by the game and room views while they draw, so colours follow the room background; the
     * same flag as useImageBg.
     */
    var inGameDraw: Boolean
        get() = useImageBg
        set(value) { useImageBg = value }

    var drawing: Boolean
        get() = useImageBg
        set(value) { useImageBg = value }

    val effectiveSkin: String
        @JvmName("effectiveSkinValue") get() = getEffectiveSkin()

    fun effectiveSkin(): String = getEffectiveSkin()

    /** Changes whenever the resolved colours change, so views know to rebuild cached gradients. */
    val currentTheme: String
        get() = if (isDark) "light" else "dark"

    fun color(hex: String): Int = resolveColor(hex)

    /** The hex colour as written, without the theme mapping. */
    fun parseColor(hex: String): Int = android.graphics.Color.parseColor(hex)

    /** The main text colour. */
    fun textColor(): Int = getBackgroundColor()

    /** Text on highlighted keys and input boxes: near white on the dark skin, ink on a light one. */
    fun getHighlightTextColor(): Int = resolveColor("#EAF2FF")

    /** The app logo for the home screen; null when it cannot be loaded. */
    fun loadLogoVectorDrawable(context: Context): Drawable? = try {
        context.resources.getDrawable(R.drawable.ic_launcher, null)
    } catch (e: Throwable) {
        null
    }

    // Callers read the ink colour under this name.
    fun getBackgroundColor(): Int = if (isDark) 0xFF14161A.toInt() else 0xFFFFFFFF.toInt()

    fun skinLabel(id: String): String = if (id == "image") "上传背景图" else if (id == "white") "纯白" else "纯黑"

    /**
     * Reads the slots stored by the last refreshTheme, so it reflects the state as of that call.
     */
    fun hasImageBg(): Boolean =
        if (ignoreTheme) false
        else if (useImageBg) lastSecondSlot >= 0 else lastImageSlot >= 0

    fun getRoomBackground(): String {
        if (roomId.isEmpty()) return "follow"
        // The choice for the current room is cached so repeated draws do not hit prefs; a stored
        // value outside roomBgIds reads as follow.
        if (roomId == cachedRoomId) return cachedRoomBg
        val v = prefs?.getString("roomBg_$roomId", "follow") ?: "follow"
        val r = if (v in roomBgIds) v else "follow"
        cachedRoomId = roomId
        cachedRoomBg = r
        return r
    }

    fun setRoomBackground(value: String) {
        if (roomId.isEmpty()) return
        val safe = if (value in roomBgIds) value else "follow"
        prefs?.edit()?.putString("roomBg_$roomId", safe)?.apply()
        cachedRoomId = roomId
        cachedRoomBg = safe
        // Forces the next refreshTheme to recompute, since the room's background may have changed
        // the ink.
        lastRoomId = "\u0000"
    }

    fun isBgDark(): Boolean {
        if (roomId.isEmpty()) return false
        if (getEffectiveSkin() == "black") return true
        val slot = Ui.imageSlot(true)
        if (slot < 0) return false
        // An unknown (negative) luminance counts as dark.
        return BackgroundCache.getAlpha(slot).let { if (it < 0f) true else !(it >= 0.55f) }
    }

    fun roomBgLabel(id: String): String =
        when (id) {
            "follow" -> "跟随软件背景"
            "image" -> "上传房间背景图"
            else -> "纯黑"
        }

    fun resolveColor(hex: String): Int {
        val dark = isDark
        val cache = if (dark) darkColorCache else lightColorCache
        val cached = cache[hex]
        if (cached != null) return cached
        val result = if (!dark) {
            android.graphics.Color.parseColor(hex)
        } else {
            // Mapping keys are uppercase without the hash, so "#0a0f18" and "0A0F18" both find an
            // entry, though they are cached separately.
            val normalized = hex.trim().removePrefix("#").uppercase()
            val mapped = colorPairs[normalized]
            if (mapped != null) {
                android.graphics.Color.parseColor("#$mapped")
            } else {
                // No explicit mapping: derive a gray level from the luminance and keep the alpha.
                val src = android.graphics.Color.parseColor(hex)
                val alpha = src ushr 24 and 0xFF
                val r = src shr 16 and 0xFF
                val g = src shr 8 and 0xFF
                val b = src and 0xFF
                // This is luminance with the 0.299/0.587/0.114 weights. For #808080 it is 128,
                // which falls in the middle band: 214 - 38*0.6 = 191.2, giving 0xFFBFBFBF with the
                // source alpha kept.
                val l = b * 0.114f + (g * 0.587f + r * 0.299f)
                    val adjusted = when {
                        // Dark sources, with luminance under 90, all become gray 236.
                        l < 90f -> 236f
                        l < 160f -> 214f - (l - 90f) * 0.6f
                        else -> mu3bd_2.iу(255f, l, 0.3f, 46f)
                    }
                // Clamped to 24..244, so no derived gray is pure black or pure white.
                val value = adjusted.toInt().coerceIn(24, 244)
                (alpha shl 24) or (value shl 16) or (value shl 8) or value
            }
        }
        // Clearing the whole map once it passes 600 entries bounds its memory; later lookups
        // refill it.
        if (cache.size > 600) cache.clear()
        cache[hex] = result
        return result
    }

    @JvmName("setSkinNow")
    fun setSkin(value: String) {
        // Unknown ids fall back to black; an unchanged skin skips the prefs write.
        val safe = if (value in skinIds) value else "black"
        if (safe == skin) return
        skin = safe
        prefs?.edit()?.putString("skin", safe)?.apply()
    }
}

/** The same theme store under the name the game views use. */
typealias SkinStore = ThemeConfig
