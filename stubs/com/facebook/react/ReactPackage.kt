// Stand-in for React Native's com.facebook.react.ReactPackage: the interface through which the
// host loads the app's native modules. The real artifact needs native libraries the JVM cannot
// load. View managers are left out: the app has none.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
