// Stand-in for React Native's com.facebook.react.common.LifecycleState (the real artifact needs
// native libraries the JVM cannot load): where the host activity is.
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
