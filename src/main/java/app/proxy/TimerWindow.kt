/*
 * Keeps React Native headless JS tasks ("timer windows") running in the background around a
 * scheduled renewal time. scheduleRenewWake sets an idle-allowed alarm up to 15 minutes before the
 * renewal. onRenewWakeFired then opens a window 30 s before it, either at once or through a
 * delayed main-thread task held under a wake lock. openWindow starts a headless task, holds a wake
 * lock for it, and records it in openWindows under the task id. Each entry is removed exactly
 * once, either by closeWindow or by onHeadlessJsTaskFinish, and whichever removes it releases its
 * wake lock and logs.
 */
package app.proxy

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.LifecycleState
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.fssq.vbox.box.service.VPNService
import com.pelvalin.kaiLian.timerwin.RenewWakeReceiver

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

object TimerWindow : HeadlessJsTaskEventListener {
    /**
     * The task context this object was last registered on as a listener, so openWindow registers
     * again only when a different instance appears.
     */
    var taskContextRef: WeakReference<HeadlessJsTaskContext>? = null
    /**
     * Null, cleared, or without an active React instance, this makes openWindow return -2 and
     * makes onRenewWakeFired skip with why=no_js.
     */
    @Volatile
    var reactContextRef: WeakReference<ReactApplicationContext>? = null
    /**
     * Keyed by headless task id. An entry exists only while its window is open and its wake lock
     * is not yet released by this object.
     */
    val openWindows = ConcurrentHashMap<Int, TimerTick>()
    /**
     * The first window gets seq 1, because incrementAndGet runs before use.
     */
    val seqCounter = AtomicInteger(0)
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * 0 means no renewal alarm is recorded. It is cleared by cancelRenewWake, or by
     * onRenewWakeFired when the fired alarm matches.
     */
    var renewFireAtMs = 0L

    // Pending JS opening at the lead point of a near-future renewal in the background.
    var pendingOpenTask: PendingWindowOpen? = null
    /**
     * Held only while pendingOpenTask waits, and released together with it in cancelPendingOpen.
     */
    var pendingWakeLock: WakeLock? = null

    /**
     * Not reference-counted, so a single release frees it. The timeout releases it anyway if
     * nobody does. Returns null if the lock cannot be created.
     */
    fun acquireWakeLock(context: ReactApplicationContext, durationMs: Long): WakeLock? {
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rpvpn:timerwin").also {
                it.setReferenceCounted(false)
                it.acquire(durationMs)
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun releaseWakeLock(lock: WakeLock?) {
        try {
            if (lock != null && lock.isHeld) {
                lock.release()
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns true only when a delayed open was still queued, which cancelRenewWake uses to decide
     * whether to log.
     */
    fun cancelPendingOpen(): Boolean {
        val pending = pendingOpenTask ?: return false
        mainHandler.removeCallbacks(pending)
        pendingOpenTask = null
        releaseWakeLock(pendingWakeLock)
        pendingWakeLock = null
        return true
    }

    fun cancelRenewWake(context: ReactApplicationContext, why: String) {
        // Records whether an alarm was recorded before clearing it, for the log line.
        val hadSet = renewFireAtMs != 0L
        renewFireAtMs = 0L
        val app = context.applicationContext
        try {
            // PendingIntent matching ignores extras, so an intent with zero extras finds the same
            // broadcast that scheduleRenewWake registered (same component, action and request code
            // 0).
            val pi = buildRenewIntent(app, 0L, 0L, false)
            app.getSystemService(android.app.AlarmManager::class.java)?.cancel(pi)
            pi.cancel()
        } catch (_: Throwable) {}
        val hadPending = cancelPendingOpen()
        if (hadSet or hadPending) {
            logInfo("[RENEWWAKE] cancelled why=$why hadAlarm=$hadSet hadPendingOpen=$hadPending")
        }
    }

    fun closeWindow(id: Int, why: String): Boolean {
        // The entry is removed before finishTask, so the finish callback finds nothing and does
        // not release or log a second time.
        val tick = openWindows.remove(id) ?: return false
        releaseWakeLock(tick.wakeLock)
        reactContextRef?.get()?.let { ctx ->
            try {
                HeadlessJsTaskContext.getInstance(ctx).finishTask(id)
            } catch (_: Throwable) {}
        }
        val reason = tick.reason
        val heldMs = System.currentTimeMillis() - tick.startedAtMs
        val tickAckMs = tick.tickAckMs
        val headlessTickAckMs = tick.headlessTickAckMs
        val active = openWindows.size
        logInfo("[TIMERWIN] close reason=$reason id=$id why=$why heldMs=$heldMs tickAckMs=$tickAckMs headlessTickAckMs=$headlessTickAckMs active=$active")
        return true
    }

    fun closeAllWindows(why: String): Int {
        var n = 0
        // Iterates over a snapshot of ids, so the set being closed is fixed even while closeWindow
        // removes entries.
        for (id in openWindows.keys.toList()) {
            if (closeWindow(id, why)) n++
        }
        return n
    }

    fun emitLog(message: String, level: String) {
        // Always goes to Logcat. It is forwarded to JS as a "console.log" device event only when a
        // React instance is active.
        Log.i("TimerWindow", message)
        try {
            val ctx = reactContextRef?.get() ?: return
            if (!ctx.hasActiveReactInstance()) return
            val params = Arguments.createMap().apply {
                putString("message", message)
                putString("level", level)
            }
            ctx
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("console.log", params)
        } catch (_: Throwable) {
        }
    }

    fun logInfo(message: String) = emitLog(message, "info")

    // Platform-scheduled alarm that also fires in Doze, set 15 min ahead of the renewal.

    private const val RENEW_WAKE_ACTION = "rpvpn.timerwin.RENEW_WAKE"

    fun buildRenewIntent(context: Context, fireAtMs: Long, alarmAtMs: Long, exact: Boolean): PendingIntent {
        val intent = Intent(context, RenewWakeReceiver::class.java).apply {
            action = RENEW_WAKE_ACTION
            putExtra("fireAtMs", fireAtMs)
            putExtra("alarmAtMs", alarmAtMs)
            putExtra("exact", exact)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so each
        // schedule overwrites the previous fire and alarm times.
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun scheduleRenewWake(context: ReactApplicationContext, fireAtMs: Long) {
        val app = context.applicationContext
        // A new schedule drops any delayed open left from an earlier alarm.
        cancelPendingOpen()
        val am = app.getSystemService(android.app.AlarmManager::class.java) ?: run {
            emitLog("[RENEWWAKE] skipped why=no_alarm_manager fireAtMs=$fireAtMs", "warn")
            return
        }
        val now = System.currentTimeMillis()
        // Alarm ~15 min BEFORE fire (for the timerWindow), but NOT before now — for a
        // quick renewal the alarm fires immediately, and the window moves to lead separately.
        val alarmAtMs = max(now, fireAtMs - 15L * 60 * 1000L)
        // Below Android S, exact alarms need no permission check.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        val pi = buildRenewIntent(app, fireAtMs, alarmAtMs, canExact)
        var exact = false
        try {
            if (canExact) am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, alarmAtMs, pi)
            else am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, alarmAtMs, pi)
            // Reached only if the set call did not throw, so the log reports exact=true only for
            // an exact alarm that was actually set.
            exact = canExact
        } catch (_: SecurityException) {
            // The fallback builds the intent with exact=false, so the receiver's extras match the
            // kind of alarm that was set.
            am.setAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, alarmAtMs,
                buildRenewIntent(app, fireAtMs, alarmAtMs, false))
        }
        renewFireAtMs = fireAtMs
        logInfo("[RENEWWAKE] scheduled fireAtMs=$fireAtMs alarmAtMs=$alarmAtMs exact=$exact leadMs=${fireAtMs - now}")
    }

    // Handles the renewal alarm: the window opens 30 s before the renewal, right away or
    // after a delay on the main thread under a wake lock.
    fun onRenewWakeFired(context: Context, intent: Intent) {
        val fireAtMs = intent.getLongExtra("fireAtMs", 0L)
        val alarmAtMs = intent.getLongExtra("alarmAtMs", 0L)
        val wasExact = intent.getBooleanExtra("exact", false)
        val now = System.currentTimeMillis()
        // Cleared only when this alarm belongs to the currently recorded renewal, so a newer
        // schedule is not wiped by an older alarm.
        if (renewFireAtMs == fireAtMs) {
            renewFireAtMs = 0L
        }
        // How late the alarm was delivered, for the log. It can be large for inexact or
        // idle-deferred alarms.
        val alarmDelayMs = now - alarmAtMs
        var summary = "fireAtMs=$fireAtMs alarmAtMs=$alarmAtMs exact=$wasExact alarmDelayMs=$alarmDelayMs"
        // The window is opened only while the VPN is still running.
        val vpnWouldExtend = VPNService.isRunning && VPNService.isConnected
        val ctx = reactContextRef?.get()
        if (!vpnWouldExtend) {
            logInfo("[RENEWWAKE] skipped why=vpn_not_running $summary")
        } else if (ctx == null || !ctx.hasActiveReactInstance()) {
            // VPN is running, but JS is not.
            logInfo("[RENEWWAKE] skipped why=no_js $summary")
        } else {
            logInfo("[RENEWWAKE] fired $summary")
            cancelPendingOpen()
            val leadAt = fireAtMs - 30_000L
            // Example: an alarm at fire − 15 min gives a delay of 14.5 min and a wake lock of 14.5
            // min + 10 s. A late alarm gives a delay ≤ 0 and opens at once.
            val delayMs = leadAt - now
            if (delayMs <= 0L) {
                openRenewWindow(fireAtMs)
            } else {
                pendingWakeLock = acquireWakeLock(ctx, delayMs + 10_000L)
                val task = PendingWindowOpen(fireAtMs)
                pendingOpenTask = task
                mainHandler.postDelayed(task, delayMs)
            }
        }
    }

    fun openRenewWindow(fireAtMs: Long) {
        // Requests a 6-minute window, 360 000 ms, which is inside the 10-minute cap.
        val id = openWindow("renew_wake", 360_000L, fireAtMs)
        // Positive when the window opened after the 30 s lead point.
        val openLateMs = System.currentTimeMillis() - (fireAtMs - 30_000L)
        logInfo("[RENEWWAKE] window fireAtMs=$fireAtMs id=$id openLateMs=$openLateMs")
    }

    /**
     * Returns the task id on success, -2 without an active JS instance, -1 while the app is in the
     * foreground, and -3 when the task could not start.
     */
    fun openWindow(reason: String, requestedMs: Long, fireAtMs: Long): Int {
        val ctx = reactContextRef?.get()
        if (ctx == null || !ctx.hasActiveReactInstance()) {
            logInfo("[TIMERWIN] skipped reason=$reason why=no_js")
            return -2
        }
        if (ctx.getLifecycleState() == LifecycleState.RESUMED) {
            logInfo("[TIMERWIN] skipped_foreground reason=$reason source=native active=${openWindows.size}")
            return -1
        }
        // Limits the window to the range from 1 s to 10 min. Example: 360 000 ms stays 360 000 ms,
        // and the wake lock is held for 365 000 ms.
        val maxMs = requestedMs.coerceIn(1000L, 10 * 60 * 1000L)
        val instance = HeadlessJsTaskContext.getInstance(ctx)
        val prevContext = taskContextRef?.get()
        if (prevContext !== instance) {
            instance.addTaskEventListener(this)
            taskContextRef = WeakReference(instance)
        }
        // WakeLock for this window so the JS task runs in the background/Doze.
        // Released when the window closes.
        val wakeLock = acquireWakeLock(ctx, maxMs + 5000L)
        val seq = seqCounter.incrementAndGet()
        val taskId = try {
            instance.startTask(
                HeadlessJsTaskConfig(
                    "RpvpnTimerWindow",
                    Arguments.createMap().apply {
                        putString("reason", reason)
                        putDouble("seq", seq.toDouble())
                        if (fireAtMs > 0L) putDouble("fireAtMs", fireAtMs.toDouble())
                    },
                    maxMs,
                    true,
                )
            )
        } catch (e: Throwable) {
            // Releases the lock at once, because no entry will exist to release it later.
            releaseWakeLock(wakeLock)
            emitLog("[TIMERWIN] open_failed reason=$reason err=${e.javaClass.simpleName}", "warn")
            return -3
        }
        openWindows[taskId] = TimerTick(
            seq = seq,
            reason = reason,
            maxMs = maxMs,
            startedAtMs = System.currentTimeMillis(),
            wakeLock = wakeLock,
        )
        val hasWakeLock = wakeLock != null
        val active = openWindows.size
        logInfo("[TIMERWIN] open reason=$reason id=$taskId seq=$seq maxMs=$maxMs wakelock=$hasWakeLock active=$active")
        return taskId
    }

    override fun onHeadlessJsTaskStart(taskId: Int) {
    }

    override fun onHeadlessJsTaskFinish(taskId: Int) {
        // Entries still present here were not closed through closeWindow, so this path ends them,
        // either by the task's timeout or by a finish from the JS side.
        val tick = openWindows.remove(taskId) ?: return
        releaseWakeLock(tick.wakeLock)
        val heldMs = System.currentTimeMillis() - tick.startedAtMs
        val reason = tick.reason
        val maxMs = tick.maxMs
        // Marks a finish more than 1 s before maxMs. Example: maxMs 360 000 with heldMs 200 000
        // gives early=true.
        val early = heldMs < maxMs - 1000L
        val tickAckMs = tick.tickAckMs
        val headlessTickAckMs = tick.headlessTickAckMs
        val active = openWindows.size
        emitLog("[TIMERWIN] timeout reason=$reason id=$taskId heldMs=$heldMs maxMs=$maxMs early=$early tickAckMs=$tickAckMs headlessTickAckMs=$headlessTickAckMs active=$active", "warn")
    }
}
