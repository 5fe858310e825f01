// Stand-in for expo-updates' expo.modules.updates.reloadscreen.ReloadScreenOptions, the options JS
// passes for the reload screen (the real record needs expo-modules-core and React Native's native
// libraries, which the JVM cannot load). Only the fields ReloadScreenConfigs reads.
package expo.modules.updates.reloadscreen

data class ReloadScreenOptions(
    val backgroundColor: String? = null,
    val fade: Boolean? = null,
)
