package app.proxy

import android.graphics.Color
import expo.modules.updates.reloadscreen.ReloadScreenOptions
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.ConcurrentHashMap

/** The process's expo-updates state that the module calls reach. */
class ExpoUpdatesHolder {
    /** Extra params kept with the updates, sent along with update requests. */
    val extraParams = ConcurrentHashMap<String, String>()

    /** Set while a reload is under way, with the screen shown over it. */
    @Volatile
    var reloadScreenState: ReloadScreenState? = null

    fun getExtraParams(): Map<String, String> = HashMap(extraParams)

    /** Suspends until the reload under way, if any, is done and its screen gone. */
    suspend fun awaitReloadScreen() {
        reloadScreenState?.done?.await()
    }

    companion object {
        private val holder = ExpoUpdatesHolder()

        @JvmStatic
        fun get(): ExpoUpdatesHolder = holder
    }
}

class ReloadScreenState {
    @Volatile
    var options: ReloadScreenConfigs? = null

    /** Completed by the host once the reloaded app is up. */
    val done = CompletableDeferred<Unit>()
}

/** The reload screen's settings, JS options filled in with defaults: white, no fade. */
data class ReloadScreenConfigs(val backgroundColor: Int, val fade: Boolean) {
    companion object {
        fun fromOptions(options: ReloadScreenOptions?) = ReloadScreenConfigs(
            backgroundColor = Color.parseColor(options?.backgroundColor ?: "#ffffff"),
            fade = options?.fade ?: false,
        )
    }
}
