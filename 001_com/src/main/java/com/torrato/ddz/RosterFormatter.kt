/*
 * Bundles thirty single-argument functions into one class: each shared instance in the companion
 * object fixes a kind, and that kind picks one branch of invoke. Callers pass an untyped value,
 * and the branch casts it to the type it expects, so giving an instance the wrong type fails with
 * a cast exception. The setter instances either write a boolean under a fixed key or pass a float
 * to AppSettings. The rest turn a PointsRecord, RateEntry, feature key or RosterEntry into text or
 * a single field. No state is held beyond the kind.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

/**
 * One function family selected by [kind]: kinds 0-16 store a boolean
 * preference, 17-20 apply a float setting, 21-23 format or look up values,
 * and 24-29 read or summarise a [RosterEntry].
 */
@Suppress("UNCHECKED_CAST")
class RosterFormatter private constructor(private val kind: Int) : Function1<Any?, Any?> {
    /**
     * Any kind above 28 falls to the else branch, and because the constructor is private only kind
     * 29 reaches it.
     */
    override fun invoke(u: Any?): Any? = when (kind) {
        0 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "skipHome", u as Boolean) }

        1 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "spk_aec_fb", u as Boolean) }

        2 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "autoHand", u as Boolean) }

        3 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "alarm", u as Boolean) }

        4 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "bigEvent", u as Boolean) }

        5 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "recCards", u as Boolean) }

        6 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "turnCue", u as Boolean) }

        7 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "boardSfx", u as Boolean) }

        8 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "focusSfx", u as Boolean) }

        9 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "touchExplore", u as Boolean) }

        10 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "queue", u as Boolean) }

        11 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "syncSr", u as Boolean) }

        12 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "keepLog", u as Boolean)
        // The cast on the line above smart-casts u to Boolean, so it can be assigned to
        // GameLog.enabled directly; the preference is written first and the log flag follows it.
        GameLog.enabled = u }

        13 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "titleEnter", u as Boolean) }

        14 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "itemHint.v2", u as Boolean) }

        15 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "paging", u as Boolean) }

        16 -> { mu3bd_2.putBooleanPref(AppSettings.sp, "tapMove", u as Boolean) }

        // Number is accepted so that Int, Float or Double callers all work, and each value is
        // narrowed with toFloat.
        17 -> { AppSettings.setVoiceVolume((u as Number).toFloat()) }

        18 -> { AppSettings.setVolume((u as Number).toFloat()) }

        19 -> { val v = (u as Number).toFloat()
        AppSettings.setFloatDefault(v)
        // Only a positive value enables the flag: 0.0 turns it off, 0.3 turns it on, and negatives
        // also turn it off.
        AppSettings.setEnabledFlag(v > 0) }

        20 -> { AppSettings.setPendingFloat((u as Number).toFloat()) }

        21 -> { val r = u as PointsRecord
        // Fields go in the order cid, game, delta, jumpBest, win flag, lose flag, note, facts. A
        // win with no loss gives "1" then "0", and a note "a\nb" becomes "a b", so the line keeps
        // eight fields.
        listOf(r.cid, r.game, r.delta.toString(), r.jumpBest.toString(),
            if (r.ddzWin) "1" else "0", if (r.ddzLose) "1" else "0",
            r.note.replace("\n", " ").replace("\r", " ").replace("\u0001", " "),
            r.facts.replace("\n", " ").replace("\r", " ").replace("\u0001", " ")).joinToString("\u0001") }

        // Rate 1.0 and speed 1.25 give "1.00:1.25"; String.format uses the default locale, so the
        // decimal mark can differ.
        22 -> { val data = u as RateEntry
        "%.2f:%.2f".format(data.rate, data.speed) }

        23 -> { val k = u as String
        // An unknown key comes back unchanged, so a non-null key never yields null.
        Constants.featureLabels[k] ?: k }

        24 -> (u as RosterEntry).pid

        25 -> (u as RosterEntry).active

        26 -> (u as RosterEntry).pid

        // Returns true exactly when the entry is not pinned.
        27 -> !(u as RosterEntry).pinned

        28 -> (u as RosterEntry).pid

        else -> { val e = u as RosterEntry
        // An entry with pid "p1" that is active and not pinned gives "p1开·离线", while one that is
        // pinned and inactive gives "p1关".
        concat3(e.pid, if (e.active) "开" else "关",
            if (e.pinned) "" else "·离线") }
    }
    companion object {
        val skipHomeSetter = RosterFormatter(0)
        val aecFbSetter = RosterFormatter(1)
        val autoHandSetter = RosterFormatter(2)
        val alarmSetter = RosterFormatter(3)
        val bigEventSetter = RosterFormatter(4)
        val recCardsSetter = RosterFormatter(5)
        val turnCueSetter = RosterFormatter(6)
        val boardSfxSetter = RosterFormatter(7)
        val focusSfxSetter = RosterFormatter(8)
        val touchExploreSetter = RosterFormatter(9)
        val queueSetter = RosterFormatter(10)
        val syncSrSetter = RosterFormatter(11)
        val keepLogSetter = RosterFormatter(12)
        val titleEnterSetter = RosterFormatter(13)
        val itemHintSetter = RosterFormatter(14)
        val pagingSetter = RosterFormatter(15)
        val tapMoveSetter = RosterFormatter(16)
        /**
         * Kinds 17 to 20 map as follows: fontSizeSetter calls setVoiceVolume, speedSetter calls
         * setVolume, volumeSetter calls setFloatDefault and setEnabledFlag, and brightnessSetter
         * calls setPendingFloat.
         */
        val fontSizeSetter = RosterFormatter(17)
        val speedSetter = RosterFormatter(18)
        val volumeSetter = RosterFormatter(19)
        val brightnessSetter = RosterFormatter(20)
        /** PointsRecord -> one \u0001-separated line; line breaks and \u0001
         *  inside note/facts become spaces. */
        val recordLineFormatter = RosterFormatter(21)
        /** (rate, speed) pair -> "%.2f:%.2f". */
        val pairFormatter = RosterFormatter(22)
        /** feature key -> Constants.featureLabels label, or the key itself. */
        val labelLookup = RosterFormatter(23)
        /**
         * nameGetter, flagGetter and idGetter all return pid, while valueGetter returns active.
         */
        val nameGetter = RosterFormatter(24)
        val valueGetter = RosterFormatter(25)
        val flagGetter = RosterFormatter(26)
        val negatedOnlineGetter = RosterFormatter(27)
        val idGetter = RosterFormatter(28)
        /** RosterEntry status: pid, 开/关 by active, and ·离线 unless pinned. */
        val roomStatusFormatter = RosterFormatter(29)
    }
}

/** The three parts of a roster row, joined. */
internal fun concat3(a: String, b: String, c: String): String = a + b + c
