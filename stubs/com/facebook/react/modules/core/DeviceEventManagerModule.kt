// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule, only its
// JS event emitter interface (the real artifact needs native libraries the JVM cannot load).
// ReactApplicationContext.getJSModule hands out a proxy that records each emit.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
