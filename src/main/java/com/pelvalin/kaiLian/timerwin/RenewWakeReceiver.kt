/*
 * Forwards a received broadcast to TimerWindow.onRenewWakeFired and discards any Throwable it
 * raises, so onReceive always returns normally.
 */
package com.pelvalin.kaiLian.timerwin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.proxy.TimerWindow

class RenewWakeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            TimerWindow.onRenewWakeFired(context, intent)
        } catch (_: Throwable) {
        }
    }
}
