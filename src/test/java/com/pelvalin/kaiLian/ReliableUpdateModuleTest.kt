/*
 * Checks ReliableUpdateModule as Host loads it, with the React instance active and the app in the
 * background. Each promise call rejects as disabled, and invalidate drops the module's installer
 * listener. Install states reach JS only while at least one listener for the module's event is
 * registered and the instance is active. install() feeds a State event to every InstallListeners
 * callback and returns what JS received.
 */
package com.pelvalin.kaiLian

import app.proxy.InstallEvent
import app.proxy.InstallListeners
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.pelvalin.kaiLian.update.ReliableUpdateModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReliableUpdateModuleTest {
    private val host = Host().background()
    private val update = host.update

    @After
    fun tearDown() = host.close()

    /** An install result as the installer reports it, and the states JS was sent for it. */
    private fun install(state: String): List<Any?> {
        // Cleared first so the result holds only this event's emissions.
        host.context.jsCalls.clear()
        InstallListeners.listeners.forEach { it(InstallEvent.State(state, "E1", null)) }
        return host.context.jsCalls.filter { it[1] == ReliableUpdateModule.EVENT }
            .map { (it[2] as WritableMap).toHashMap() }
    }

    @Test
    fun callsRejectAsDisabledAndInvalidateUnregisters() {
        val calls = listOf<(Promise) -> Unit>(
            { update.getCurrentState(it) },
            { update.startUpdateDownload("", it) },
            { update.installVerifiedUpdate(it) },
            { update.cancelUpdate(it) },
            { update.applyRootRotation("", it) },
        )
        for (call in calls) {
            assertEquals("FEATURE_DISABLED: reliable updater is disabled", host.call(call).rejected)
        }
        val before = InstallListeners.listeners.size
        update.invalidate()
        // invalidate removes exactly one installer listener.
        assertEquals(before - 1, InstallListeners.listeners.size)
    }

    @Test
    fun emitsOnlyWhileListenedToWithTheCountClampedAtZero() {
        assertTrue(install("installing").isEmpty())
        // A listener for another event name does not turn emission on.
        update.addListener("other")
        assertTrue(install("installing").isEmpty())
        update.addListener(ReliableUpdateModule.EVENT)
        assertEquals(listOf(mapOf("state" to "installing", "errorCode" to "E1")), install("installing"))
        // Three removals against the one listener added would leave the count at -2 without the
        // clamp.
        update.removeListeners(3.0)
        assertTrue(install("installing").isEmpty())
        // Clamped at 0, so one listener is enough again.
        update.addListener(ReliableUpdateModule.EVENT)
        assertEquals(1, install("failed").size)
        // With the instance down, nothing is emitted even though a listener is registered.
        host.context.setActiveReactInstance(false)
        assertTrue(install("failed").isEmpty())
    }
}
