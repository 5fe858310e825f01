/*
 * Runs one of three expo-updates actions, chosen by taskId, and returns its result or Unit.
 */
package app.proxy

import expo.modules.updates.UpdatesModule
import expo.modules.updates.reloadscreen.ReloadScreenOptions

import java.util.Date

/**
 * For 0 and 1, module must be an UpdatesModule. For any other id it must be an array whose first
 * element is ReloadScreenOptions. A mismatched value throws ClassCastException.
 */
suspend fun runUpdatesCoroutine(taskId: Int, module: Any): Any? {
  return when (taskId) {
    0 -> {
      val filesDir = (module as UpdatesModule).context.filesDir
      // Passes the current time as the cutoff.
      FilesDirStore(filesDir).applyUntil(Date(), FilesDirCallback.instance)
      Unit
    }

    1 -> {
      val filesDir = (module as UpdatesModule).context.filesDir
      val handlers = listOf<LogHandler>(DefaultLogHandler("dev.expo.updates"), DefaultLogHandler(filesDir))
      val logger = MultiLogger(handlers)
      val code = LogCode.None
      val level = LogSeverity.Debug
      logger.log(level, LogMessages.format("Called getExtraParamsAsync", code, level, null, null), null)
      ExpoUpdatesHolder.get().getExtraParams()
    }

    else -> {
      // Here the captured value is the call's argument array.
      val options = (module as Array<*>)[0] as ReloadScreenOptions
      // The options are set before awaitReloadScreen, so the awaited reload screen uses them. This
      // applies only when reloadScreenState is non-null.
      ExpoUpdatesHolder.get().reloadScreenState?.options = ReloadScreenConfigs.fromOptions(options)
      ExpoUpdatesHolder.get().awaitReloadScreen()
      Unit
    }
  }
}
