/*
 * Drives runUpdatesCoroutine, which takes an operation number and an argument, against a real
 * UpdatesModule under Robolectric. Operation 1 returns the extra params held by ExpoUpdatesHolder
 * and writes a debug entry as one JSON line to the log in filesDir. Operation 2 stores converted
 * reload screen options in the holder's ReloadScreenState and suspends until that state's done
 * signal completes. Operation 0 purges old log lines. The holder is shared, so the test clears the
 * reload state it set.
 */
package app.proxy

import expo.modules.updates.UpdatesModule
import expo.modules.updates.reloadscreen.ReloadScreenOptions
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdatesCoroutineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = UpdatesModule(app)
    private val logFile = File(app.filesDir, "dev.expo.updates.log")

    @Test
    fun extraParamsAreLoggedAndReturnedAndReloadOptionsStoredAndAwaited() = runBlocking {
        ExpoUpdatesHolder.get().extraParams["channel"] = "beta"
        assertEquals(mapOf("channel" to "beta"), runUpdatesCoroutine(1, module))
        val entry = JSONObject(logFile.readLines().single())
        assertEquals("Called getExtraParamsAsync", entry.getString("message"))
        assertEquals("debug", entry.getString("level"))

        val state = ReloadScreenState()
        ExpoUpdatesHolder.get().reloadScreenState = state
        // Started with async and given one yield so the operation runs until it suspends on
        // state.done; #000000 is stored as the opaque ARGB int 0xff000000, and the call stays
        // incomplete until done is completed.
        val reload = async { runUpdatesCoroutine(2, arrayOf(ReloadScreenOptions("#000000", true))) }
        yield()
        assertEquals(ReloadScreenConfigs(0xff000000.toInt(), true), state.options)
        assertFalse(reload.isCompleted)
        state.done.complete(Unit)
        assertEquals(Unit, reload.await())
        ExpoUpdatesHolder.get().reloadScreenState = null
    }

    @Test
    fun purgeDropsEntriesOlderThanNowAndKeepsNewerOnes() = runBlocking {
        // Entries one minute before and one minute after the current time; purging compares each
        // timestamp with the moment of the call, so only the later entry remains.
        val now = System.currentTimeMillis()
        val old = """{"timestamp":${now - 60_000},"message":"old"}"""
        val newer = """{"timestamp":${now + 60_000},"message":"newer"}"""
        logFile.writeText("$old\n$newer\n")
        runUpdatesCoroutine(0, module)
        assertEquals(listOf(newer), logFile.readLines())
        assertTrue(logFile.delete())
    }
}
