// Stand-in for React Native's headless JS tasks (com.facebook.react.jstasks), only the members
// the app calls. The real artifact needs native libraries the JVM cannot load. As in React
// Native: one task context per React context, task ids from 1, each task handed to JS through
// AppRegistry, finished by itself when its timeout passes on the main looper, and listeners told
// of each start and, once, of each finish.
package com.facebook.react.jstasks

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.appregistry.AppRegistry
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

class HeadlessJsTaskConfig(
    val taskKey: String,
    val data: WritableMap,
    val timeout: Long,
    val isAllowedInForeground: Boolean,
)

interface HeadlessJsTaskEventListener {
    fun onHeadlessJsTaskStart(taskId: Int)
    fun onHeadlessJsTaskFinish(taskId: Int)
}

class HeadlessJsTaskContext private constructor(context: ReactApplicationContext) {
    private val reactContext = WeakReference(context)
    private val listeners = CopyOnWriteArraySet<HeadlessJsTaskEventListener>()
    private val lastTaskId = AtomicInteger(0)
    private val handler = Handler(Looper.getMainLooper())
    // Active task ids, each with the runnable that finishes it at its timeout.
    private val activeTasks = ConcurrentHashMap<Int, Runnable>()

    fun addTaskEventListener(listener: HeadlessJsTaskEventListener) {
        listeners.add(listener)
    }

    @Synchronized
    fun startTask(config: HeadlessJsTaskConfig): Int {
        val context = checkNotNull(reactContext.get()) { "Tried to start a task on a React context that has already been destroyed" }
        check(context.getLifecycleState() != LifecycleState.RESUMED || config.isAllowedInForeground) {
            "Tried to start task ${config.taskKey} while in foreground, but this is not allowed."
        }
        val taskId = lastTaskId.incrementAndGet()
        val timeout = Runnable { finishTask(taskId) }
        activeTasks[taskId] = timeout
        if (context.hasActiveReactInstance()) {
            context.getJSModule(AppRegistry::class.java).startHeadlessTask(taskId, config.taskKey, config.data)
        }
        if (config.timeout > 0) handler.postDelayed(timeout, config.timeout)
        for (listener in listeners) listener.onHeadlessJsTaskStart(taskId)
        return taskId
    }

    @Synchronized
    fun finishTask(taskId: Int) {
        val timeout = checkNotNull(activeTasks.remove(taskId)) { "Tried to finish non-existent task with id $taskId." }
        handler.removeCallbacks(timeout)
        UiThreadUtil.runOnUiThread {
            for (listener in listeners) listener.onHeadlessJsTaskFinish(taskId)
        }
    }

    companion object {
        private val instances = WeakHashMap<ReactApplicationContext, HeadlessJsTaskContext>()

        @JvmStatic
        @Synchronized
        fun getInstance(context: ReactApplicationContext): HeadlessJsTaskContext =
            instances.getOrPut(context) { HeadlessJsTaskContext(context) }
    }
}
