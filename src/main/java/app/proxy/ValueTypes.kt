package app.proxy

import kotlinx.coroutines.flow.MutableStateFlow

/** KeyedFlag's key: a config key, equal by its name. */
data class ConfigValue(val name: String)

enum class ReadyState { READY, PENDING, FAILED, CLOSED }

/**
 * StateBundle's two lazy flows, chosen by the index it is built with: 0 the pending items, 1 the
 * archived items, each read from the bundle when the flow is first asked for.
 */
class BundleInitializer(private val bundle: StateBundle, private val index: Int) : () -> Any? {
    override fun invoke(): Any? = when (index) {
        0 -> MutableStateFlow(bundle.pendingItems)
        else -> MutableStateFlow(bundle.archivedItems)
    }
}
