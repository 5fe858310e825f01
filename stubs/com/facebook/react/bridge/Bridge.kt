// Stand-in for React Native's bridge classes (com.facebook.react.bridge), only the members the
// native modules call. The real react-android artifact needs its native libraries (libreactnativejni
// and Hermes), which the JVM cannot load, so this host does their work in plain Kotlin: the
// context is a real Android Context, JS-bound calls are recorded for the host to read, and UI
// thread work is posted to the main looper.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.common.LifecycleState
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext) {
    @Volatile private var active = false
    @Volatile private var state = LifecycleState.BEFORE_CREATE

    /** Every call JS received through a JS module: the method name, then its arguments. */
    val jsCalls: MutableList<List<Any?>> = CopyOnWriteArrayList()

    fun hasActiveReactInstance(): Boolean = active

    /** Set by the host when the React instance comes up (true) or is torn down (false). */
    fun setActiveReactInstance(value: Boolean) {
        active = value
    }

    fun getLifecycleState(): LifecycleState = state

    /** Set by the host as its activity resumes, pauses or goes. */
    fun setLifecycleState(value: LifecycleState) {
        state = value
    }

    /** As in React Native, a proxy for the JS module; each call is recorded in jsCalls. */
    fun <T> getJSModule(jsInterface: Class<T>): T {
        check(active) { "Tried to access a JS module before the React instance was fully set up" }
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
            jsCalls.add(listOf(method.name) + (args?.toList() ?: emptyList()))
            null
        })
    }
}

interface NativeModule {
    fun getName(): String
    fun invalidate()
}

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) : NativeModule {
    val reactApplicationContext: ReactApplicationContext get() = context

    override fun invalidate() {}
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** Settles a JS promise; the host supplies the implementation. */
interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

object UiThreadUtil {
    /** Always posted to the main looper, even when already on it, as React Native does. */
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableMap()
}

/** React Native's is an interface over a native map; this one is a plain ordered map. */
class WritableMap {
    private val map = LinkedHashMap<String, Any?>()

    fun putString(key: String, value: String?) {
        map[key] = value
    }

    fun putDouble(key: String, value: Double) {
        map[key] = value
    }

    fun toHashMap(): HashMap<String, Any?> = HashMap(map)

    override fun toString(): String = map.toString()
}
