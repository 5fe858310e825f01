/*
 * Drives TimerWindowModule through Host as JS would, covering opening, acking and closing windows,
 * refusals, the task timeout, and the renewal alarm set in Robolectric's AlarmManager shadow.
 * Windows run as headless tasks whose ids restart at 1 for each React context, so each new Host
 * numbers its windows 1, 2, 3. Results are read from the console.log lines sent to JS, and
 * wake-lock state from ShadowPowerManager's latest lock.
 */
package com.pelvalin.kaiLian

import android.app.AlarmManager
import android.os.PowerManager
import com.facebook.react.common.LifecycleState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TimerWindowTest {
    private val host = Host().background()
    private val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))

    @After
    fun tearDown() = host.close()

    /**
     * Resolves with the window id, or with a negative code when the open is refused.
     */
    private fun open(maxMs: Double) = host.call { host.timer.openTimerWindow("t", maxMs, it) }.value as Double

    private fun lock(): PowerManager.WakeLock = ShadowPowerManager.getLatestWakeLock()

    @Test
    fun windowOpensTakesAcksAndCloses() {
        val id = open(20 * 60_000.0).toInt()
        assertEquals(1, id)
        // 20 minutes are asked for but maxMs=600000 is logged, so the window is capped at 10
        // minutes.
        assertTrue(host.logs().last(), host.logs().last().contains("open reason=t id=1 seq=") && host.logs().last().contains("maxMs=600000 wakelock=true"))
        // Each ack's duration reappears in the close line, 7 as headlessTickAckMs and 5 as
        // tickAckMs.
        host.timer.ackHeadlessTick(host.seqOf(id).toDouble(), 7.0)
        host.timer.ackTimerWindowTick(id.toDouble(), 5.0)
        assertEquals(true, host.call { host.timer.closeTimerWindow(1.0, "done", it) }.value)
        assertTrue(host.logs().last(), host.logs().last().contains("close reason=t id=1 why=done") && host.logs().last().contains("tickAckMs=5 headlessTickAckMs=7 active=0"))
        assertFalse(lock().isHeld)
        assertEquals(false, host.call { host.timer.closeTimerWindow(1.0, "again", it) }.value)

        // Ids 2 and 3 are open, so closing all resolves with 2, and the next open gets id 4.
        open(60_000.0); open(60_000.0)
        assertEquals(2.0, host.call { host.timer.closeAllTimerWindows("all", it) }.value)
        open(60_000.0)
        host.timer.invalidate()
        host.idle()
        assertTrue(host.logs().last(), host.logs().last().contains("id=4 why=module_invalidate"))
    }

    @Test
    fun refusedInForegroundAndWithoutJs() {
        host.context.setLifecycleState(LifecycleState.RESUMED)
        // Foreground gives -1, and with JS down as well the result is -2.
        assertEquals(-1.0, open(60_000.0), 0.0)
        host.context.setActiveReactInstance(false)
        assertEquals(-2.0, open(60_000.0), 0.0)
    }

    @Test
    fun taskTimeoutReleasesLockAndIsLogged() {
        open(0.0)
        // A maxMs of 0 is raised to 1000, so idling 1000 ms reaches the task timeout.
        assertTrue(host.logs().last().contains("maxMs=1000"))
        host.idle(1000)
        assertTrue(host.logs().last(), host.logs().last().contains("timeout reason=t id=1 ") && host.logs().last().contains("maxMs=1000"))
        assertFalse(lock().isHeld)
    }

    private fun schedule(leadMs: Long): Long {
        val fireAtMs = System.currentTimeMillis() + leadMs
        assertEquals(true, host.call { host.timer.scheduleRenewWake(fireAtMs.toDouble(), it) }.value)
        return fireAtMs
    }

    private fun fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        host.idle()
    }

    @Test
    fun renewAlarmReachesReceiverAndOpensWindowAtLeadPoint() {
        host.vpn(true)
        val fireAtMs = schedule(20 * 60_000L)
        // The alarm is set 15 minutes before the renewal, here 5 minutes from now.
        assertEquals(fireAtMs - 15 * 60_000L, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        fire()
        assertTrue(host.logs().last(), host.logs().last().startsWith("[RENEWWAKE] fired fireAtMs=$fireAtMs"))
        val pendingLock = lock()
        assertTrue(pendingLock.isHeld)
        // The open waits for the lead point, 30 s before the renewal.
        host.idle(19 * 60_000L)
        // The lead point is 19.5 minutes away, so after 19 minutes the fired line is still last,
        // and one more minute opens window 1 and frees the pending lock.
        assertTrue(host.logs().last().startsWith("[RENEWWAKE] fired"))
        host.idle(60_000L)
        assertTrue(host.logs().last(), host.logs().last().startsWith("[RENEWWAKE] window fireAtMs=$fireAtMs id=1 "))
        assertFalse(pendingLock.isHeld)

        schedule(20 * 60_000L)
        assertEquals(true, host.call { host.timer.cancelRenewWake("stop", it) }.value)
        // Cancelling removes the alarm and reports that one was set.
        assertNull(alarms.peekNextScheduledAlarm())
        assertTrue(host.logs().last(), host.logs().last().startsWith("[RENEWWAKE] cancelled why=stop hadAlarm=true"))
    }

    @Test
    fun renewAlarmOpensAtOnceWhenLateAndSkipsWhenVpnOrJsIsDown() {
        host.vpn(true)
        // 10 s ahead is already inside the 30 s lead.
        schedule(10_000L)
        fire()
        // Past the lead point already: fired and opened in the same delivery.
        assertTrue(host.logs().takeLast(3)[0].startsWith("[RENEWWAKE] fired"))
        assertTrue(host.logs().last(), host.logs().last().startsWith("[RENEWWAKE] window") && host.logs().last().contains(" id=1 "))

        host.vpn(false)
        schedule(10_000L)
        fire()
        // With the VPN flags down, the alarm fires but no window opens.
        assertTrue(host.logs().last(), host.logs().last().startsWith("[RENEWWAKE] skipped why=vpn_not_running"))

        host.vpn(true)
        schedule(10_000L)
        host.context.setActiveReactInstance(false)
        fire()
        // Without JS nothing reaches JS, so the skip is read from logcat.
        assertTrue(ShadowLog.getLogsForTag("TimerWindow").last().msg.startsWith("[RENEWWAKE] skipped why=no_js"))
    }
}
