package com.torrato.ddz

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

/**
 * The app's one Activity: it builds the screen's views, and the parts of the app are joined to it here.
 */
class MainActivity : Activity() {
    val handler = Handler(Looper.getMainLooper())

    /** The screen's root layout; code posts to it. */
    lateinit var root: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        setContentView(root)
    }
}
