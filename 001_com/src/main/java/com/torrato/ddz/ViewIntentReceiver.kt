package com.torrato.ddz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View

/**
 * Runtime-only receiver (registered exported by NotificationHelper.registerActivityReceiver): each
 * broadcast is handed to DebugInject.inject on the view's thread.
 */
class ViewIntentReceiver(private val view: View) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        view.post { DebugInject.inject(view, intent) }
    }
}
