/*
 * Bridges JavaScript calls to TimerWindow for scheduling or cancelling a renew wake and for
 * opening, closing and acknowledging timer windows. Schedule, cancel, open and close run on the UI
 * thread and settle their promise there. The ack calls run on the caller's thread and only write a
 * delay into a matching TimerWindow.openWindows entry. Construction gives TimerWindow a weak
 * reference to the React context, and invalidation closes every window.
 */
package com.pelvalin.kaiLian.timerwin

import app.proxy.TimerWindow
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.lang.ref.WeakReference

class TimerWindowModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun scheduleRenewWake(fireAtMs: Double, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        TimerWindow.scheduleRenewWake(reactApplicationContext, fireAtMs.toLong())
        promise.resolve(true)
      } catch (t: Throwable) {
        promise.reject("RENEWWAKE_SCHEDULE_FAIL", t.message, t)
      }
    }
  }

  @ReactMethod
  fun cancelRenewWake(why: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        TimerWindow.cancelRenewWake(reactApplicationContext, why)
        promise.resolve(true)
      } catch (t: Throwable) {
        promise.reject("RENEWWAKE_CANCEL_FAIL", t.message, t)
      }
    }
  }

  @ReactMethod
  fun openTimerWindow(reason: String, maxMs: Double, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        val id = TimerWindow.openWindow(reason, maxMs.toLong(), 0L)
        promise.resolve(id.toDouble())
      } catch (t: Throwable) {
        promise.reject("TIMERWIN_OPEN_FAIL", t.message, t)
      }
    }
  }

  @ReactMethod
  fun closeTimerWindow(id: Double, why: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // The id is truncated with toInt, so 4.9 selects window 4, and the promise resolves with
      // closeWindow's result as is.
      promise.resolve(TimerWindow.closeWindow(id.toInt(), why))
    }
  }

  @ReactMethod
  fun closeAllTimerWindows(why: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      promise.resolve(TimerWindow.closeAllWindows(why).toDouble())
    }
  }

  @ReactMethod
  fun ackHeadlessTick(seq: Double, delayMs: Double) {
    val tickSeq = seq.toInt()
    val ackMs = delayMs.toLong()
    // This matches on the tick's seq field rather than the map key. The first window with that seq
    // wins, and if nothing matches the call does nothing.
    val hit = TimerWindow.openWindows.values.firstOrNull { tick -> tick.seq == tickSeq }
    hit?.headlessTickAckMs = ackMs
  }

  @ReactMethod
  fun ackTimerWindowTick(id: Double, delayMs: Double) {
    val ackMs = delayMs.toLong()
    TimerWindow.openWindows[id.toInt()]?.tickAckMs = ackMs
  }

  override fun invalidate() {
    // The close is queued on the UI thread, so it may run after super.invalidate returns.
    UiThreadUtil.runOnUiThread {
      TimerWindow.closeAllWindows("module_invalidate")
    }
    super.invalidate()
  }

  companion object {
    const val MODULE_NAME = "RpvpnTimerWindow"
  }

  init {
    TimerWindow.reactContextRef = WeakReference(reactContext)
  }
}
