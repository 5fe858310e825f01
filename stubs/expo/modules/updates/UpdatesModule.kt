// Stand-in for expo-updates' expo.modules.updates.UpdatesModule, only its context (the real
// module needs expo-modules-core and React Native's native libraries, which the JVM cannot load).
// The host builds it over its Android context.
package expo.modules.updates

import android.content.Context

class UpdatesModule(val context: Context)
