package com.pelvalin.kaiLian.example

import android.app.AlarmManager
import app.proxy.LogCallback
import app.proxy.OutboundBuilder
import com.pelvalin.kaiLian.Host
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part and no more: loads the package as React Native would, drives the timer window
 * module as JS would, lets the renewal alarm go off, builds the profile a request file asks for
 * as the app does, and prints what came back.
 * Run with: mvn -q -B test -Pexample [-Dexample.request=FILE]
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val host = Host()
        println("loaded modules: ${host.modules.keys}")
        host.background()
        println("React instance active, app in the background")

        val open = host.call { host.timer.openTimerWindow("example", 120_000.0, it) }
        println("openTimerWindow -> $open")
        val id = (open.value as Double).toInt()
        host.timer.ackHeadlessTick(host.seqOf(id).toDouble(), 12.0)
        host.timer.ackTimerWindowTick(id.toDouble(), 8.0)
        println("closeTimerWindow -> ${host.call { host.timer.closeTimerWindow(id.toDouble(), "example_done", it) }}")

        host.vpn(true)
        // A renewal 20 s away: the alarm is due at once and opens the window as it arrives.
        val fireAtMs = System.currentTimeMillis() + 20_000L
        println("scheduleRenewWake -> ${host.call { host.timer.scheduleRenewWake(fireAtMs.toDouble(), it) }}")
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        println("alarm set for ${alarm.triggerAtTime}, sent to RenewWakeReceiver")
        alarms.fireAlarm(alarm)
        host.idle()
        println("closeAllTimerWindows -> ${host.call { host.timer.closeAllTimerWindows("example_end", it) }}")

        println("JS received (besides log lines):")
        host.context.jsCalls.filter { it[1] != "console.log" }.forEach { println("  $it") }
        println("log lines:")
        host.logs().forEach { println("  $it") }
        host.close()

        val request = System.getProperty("example.request").orEmpty()
        if (request.isBlank()) {
            println("no -Dexample.request given: profile part skipped")
            return
        }
        // Loading the package handed the application context to the builder, as the app's start does.
        println("OutboundBuilder.appContext set by NativePackage: ${OutboundBuilder.appContext != null}")
        val sink = mutableListOf<String>()
        val config = OutboundBuilder.INSTANCE.buildProfile(File(request).readText(), LogCallback { sink.add(it) })
        println("config built from $request:")
        println(JSONObject(config).toString(2))
        println("lines handed to the sink:")
        sink.forEach { println("  $it") }
    }
}
