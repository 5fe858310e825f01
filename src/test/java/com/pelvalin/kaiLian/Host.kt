package com.pelvalin.kaiLian

import android.os.Looper
import app.proxy.TimerWindow
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import com.fssq.vbox.box.service.VPNService
import com.pelvalin.kaiLian.timerwin.TimerWindowModule
import com.pelvalin.kaiLian.update.ReliableUpdateModule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The host's part, as React Native plays it: loads the package, settles promises, runs the main looper. */
class Host {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val modules = NativePackage().createNativeModules(context).associateBy { it.getName() }
    val timer = modules[TimerWindowModule.MODULE_NAME] as TimerWindowModule
    val update = modules[ReliableUpdateModule.NAME] as ReliableUpdateModule

    /** A promise as JS holds it: what it settled with, or "CODE: message" when rejected. */
    class Settled : Promise {
        var value: Any? = null
        var rejected: String? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String, message: String?) { rejected = "$code: $message" }
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        override fun toString() = rejected?.let { "rejected $it" } ?: "resolved $value"
    }

    /** Makes a module call as JS would and lets the main looper settle it. */
    fun call(block: (Promise) -> Unit): Settled = Settled().also { block(it); idle() }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The React instance is up and the app is in the background. */
    fun background() = apply {
        context.setActiveReactInstance(true)
        context.setLifecycleState(LifecycleState.BEFORE_RESUME)
    }

    fun vpn(up: Boolean) {
        VPNService.isRunning = up
        VPNService.isConnected = up
    }

    /** The messages of the console.log events TimerWindow emitted. */
    fun logs(): List<String> = context.jsCalls.filter { it[1] == "console.log" }
        .map { (it[2] as WritableMap).toHashMap()["message"] as String }

    /** The seq JS was handed with the headless task of window [id]. */
    fun seqOf(id: Int): Int = context.jsCalls.first { it[0] == "startHeadlessTask" && it[1] == id }
        .let { ((it[3] as WritableMap).toHashMap()["seq"] as Double).toInt() }

    /** React Native's teardown; leaves no window, pending open or VPN flag for the next test. */
    fun close() {
        modules.values.forEach { it.invalidate() }
        idle()
        TimerWindow.cancelPendingOpen()
        vpn(false)
    }
}
