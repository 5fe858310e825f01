// Stand-in for React Native's com.facebook.react.modules.appregistry.AppRegistry JS module, the
// call through which HeadlessJsTaskContext hands a task to JS (the real artifact needs native
// libraries the JVM cannot load). Calls are recorded by ReactApplicationContext.getJSModule.
package com.facebook.react.modules.appregistry

import com.facebook.react.bridge.WritableMap

interface AppRegistry {
    fun startHeadlessTask(taskId: Int, taskKey: String, data: WritableMap)
}
