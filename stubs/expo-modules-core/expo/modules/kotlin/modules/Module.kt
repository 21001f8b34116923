// Stand-in for Expo's Module base class (expo-modules-core), which can't be built here: the host
// sets appContext, reads definition() and receives what sendEvent sends.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(this, name, body)
}
