package app.proxy

import android.os.PowerManager.WakeLock

/**
 * One open timer window, kept in TimerWindow.openWindows under its headless task id. The two ack
 * fields hold the delays JS last reported for the window's ticks, -1 until the first ack.
 */
class TimerTick(
    val seq: Int,
    val reason: String,
    val maxMs: Long,
    val startedAtMs: Long,
    val wakeLock: WakeLock?,
) {
    @Volatile
    var tickAckMs = -1L
    @Volatile
    var headlessTickAckMs = -1L
}

/**
 * The delayed open that onRenewWakeFired posts at the lead point: it clears the pending open,
 * opens the renew window, then lets go of the wake lock that kept the device awake until now.
 */
class PendingWindowOpen(private val fireAtMs: Long) : Runnable {
    override fun run() {
        val lock = TimerWindow.pendingWakeLock
        TimerWindow.pendingOpenTask = null
        TimerWindow.pendingWakeLock = null
        TimerWindow.openRenewWindow(fireAtMs)
        TimerWindow.releaseWakeLock(lock)
    }
}
