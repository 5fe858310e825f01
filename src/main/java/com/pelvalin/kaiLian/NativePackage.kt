package com.pelvalin.kaiLian

import app.proxy.OutboundBuilder
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.pelvalin.kaiLian.timerwin.TimerWindowModule
import com.pelvalin.kaiLian.update.ReliableUpdateModule

/** The app's native modules, as React Native loads them. */
class NativePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // The profile builder reads the Private DNS mode and networks through this context.
    OutboundBuilder.appContext = reactContext.applicationContext
    return listOf(TimerWindowModule(reactContext), ReliableUpdateModule(reactContext))
  }
}
