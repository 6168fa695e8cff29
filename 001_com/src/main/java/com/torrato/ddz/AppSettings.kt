package com.torrato.ddz

import android.content.Context
import android.content.SharedPreferences

/** The app's settings and account store, over SharedPreferences. */
object AppSettings {
    lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        if (!::sp.isInitialized) sp = ctx.applicationContext.getSharedPreferences("ddz", Context.MODE_PRIVATE)
    }
}
