/*
 * Bridge module for an app update flow in which every promise-taking JavaScript method rejects
 * with FEATURE_DISABLED. The module keeps one volatile UpdateState. The installer listener and
 * private helpers replace it and then push it to JavaScript through emit, which sends only while
 * at least one EVENT subscriber is counted and the React instance is active. Subscriptions are
 * counted through addListener and removeListeners. Invalidate increments operationGeneration, so
 * progress callbacks tagged with an older value are dropped; it also removes the shared install
 * listener and stops the worker thread.
 */
package com.pelvalin.kaiLian.update

import app.proxy.DownloadProgress
import app.proxy.InstallEvent
import app.proxy.InstallListeners
import app.proxy.PackageInstallerHelper
import app.proxy.PermissionRequired
import app.proxy.UnknownSourcesCheck
import app.proxy.UpdateRuntime
import app.proxy.UpdateState
import app.proxy.VerifiedApk
import app.proxy.VerifiedDescriptor
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class ReliableUpdateModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * A single named worker thread; shutdownNow in invalidate interrupts whatever it is running and
   * refuses further tasks.
   */
  private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "reliable-update-owner") }
  private val running = AtomicBoolean(false)
  private val installCommitted = AtomicBoolean(false)
  private val listenerCount = AtomicLong(0)
  private val operationGeneration = AtomicLong(0)
  private val installer = PackageInstallerHelper(reactContext.packageManager.packageInstaller)
  @Volatile private var runtime: UpdateRuntime? = null
  @Volatile private var verifiedApk: VerifiedApk? = null
  @Volatile private var verifiedDescriptor: VerifiedDescriptor? = null
  @Volatile private var lastProgressAt = 0L
  @Volatile private var state = UpdateState("idle")

  /**
   * Held in a field so invalidate can remove the exact lambda instance it added to the shared
   * InstallListeners list. State events copy state, errorCode and detail, while PendingUser maps
   * to awaitingUser.
   */
  private val installListener: (InstallEvent) -> Unit = { event ->
    when (event) {
      is InstallEvent.State -> {
        state = UpdateState(event.state, errorCode = event.errorCode, detail = event.detail)
        emit(state)
      }
      is InstallEvent.PendingUser -> {
        state = UpdateState("awaitingUser")
        emit(state)
      }
    }
  }

  init {
    installCommitted.set(false)
    if (installCommitted.get()) {
      state = UpdateState("awaitingUser")
    }
    InstallListeners.listeners += installListener
  }

  override fun getName(): String = NAME

  override fun invalidate() {
    // Bumping the generation before anything else makes any in-flight onDownloadProgress call
    // carrying the old value return early.
    operationGeneration.incrementAndGet()
    running.set(false)
    InstallListeners.listeners.remove(installListener)
    executor.shutdownNow()
    super.invalidate()
  }

  @ReactMethod
  fun getCurrentState(promise: Promise) {
    promise.reject("FEATURE_DISABLED", "reliable updater is disabled")
  }

  @ReactMethod
  fun addListener(eventName: String) {
    if (eventName == EVENT) {
      listenerCount.incrementAndGet()
    }
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    val delta = count.toLong()
    // Clamped at zero, so removing 3 listeners when 2 are counted leaves 0 rather than -1.
    listenerCount.updateAndGet { prior -> (prior - delta).coerceAtLeast(0) }
  }

  @ReactMethod
  fun startUpdateDownload(signedManifestBase64: String, promise: Promise) {
    promise.reject("FEATURE_DISABLED", "reliable updater is disabled")
  }

  @ReactMethod
  fun installVerifiedUpdate(promise: Promise) {
    promise.reject("FEATURE_DISABLED", "reliable updater is disabled")
  }

  @ReactMethod
  fun cancelUpdate(promise: Promise) {
    promise.reject("FEATURE_DISABLED", "reliable updater is disabled")
  }

  @ReactMethod
  fun applyRootRotation(signedRootEnvelopeBase64: String, promise: Promise) {
    promise.reject("FEATURE_DISABLED", "reliable updater is disabled")
  }

  private fun installVerified(handle: VerifiedApk, descriptor: VerifiedDescriptor, promise: Promise) {
    // The permission check comes first. When it reports PermissionRequired, the state and the
    // rejection carry UNKNOWN_SOURCES_PERMISSION_REQUIRED; otherwise the install ends as failed
    // with FEATURE_DISABLED.
    if (UnknownSourcesCheck() == PermissionRequired) {
      state = UpdateState("permissionRequired", errorCode = "UNKNOWN_SOURCES_PERMISSION_REQUIRED")
      emit(state)
      promise.reject("UNKNOWN_SOURCES_PERMISSION_REQUIRED", "installation permission is required")
      return
    }
    state = UpdateState("failed", errorCode = "FEATURE_DISABLED", detail = "reliable updater is disabled")
    emit(state)
    promise.reject("FEATURE_DISABLED", "reliable updater is disabled")
  }

  private fun onDownloadProgress(generation: Long, fallbackUrl: String?, progress: DownloadProgress) {
    // Ignore progress from an operation that has since been superseded
    if (operationGeneration.get() != generation) {
      return
    }
    lastProgressAt = System.currentTimeMillis()
    // Progress is reported as 1.0 whatever the DownloadProgress holds, with the fallback URL
    // carried along.
    state = UpdateState("verifying", progress = 1.0, fallbackUrl = fallbackUrl)
    emit(state)
  }

  private fun fail(code: String, detail: String, fallback: String? = null) {
    state = UpdateState("failed", errorCode = code, detail = detail, fallbackUrl = fallback)
    emit(state)
  }

  private fun emit(value: UpdateState) {
    // With no subscriber or no active React instance, the state change is kept in the field but
    // not sent.
    if (listenerCount.get() <= 0 || !reactContext.hasActiveReactInstance()) {
      return
    }
    val jsModule = reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    val map = Arguments.createMap()
    map.putString("state", value.state)
    // Optional fields are put only when non-null, so absent values are left out of the map rather
    // than sent as null.
    value.progress?.let { map.putDouble("progress", it.toDouble()) }
    value.errorCode?.let { map.putString("errorCode", it) }
    value.detail?.let { map.putString("detail", it) }
    value.fallbackUrl?.let { map.putString("fallbackUrl", it) }
    jsModule.emit(EVENT, map)
  }

  companion object {
    const val NAME = "ReliableUpdate"
    const val EVENT = "ReliableUpdateState"
    private const val PROGRESS_THROTTLE_MS = 250L
  }
}
