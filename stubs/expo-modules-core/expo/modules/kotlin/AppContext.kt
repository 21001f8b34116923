// Stand-in for Expo's AppContext (expo-modules-core), which can't be built here: only the
// members that this project's modules call, plus the host's receiver of the events they send.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module

class AppContext(
  val reactContext: Context?,
  /** Receives each event a module sends: the module, the event's name and its body. */
  val onEvent: (module: Module, name: String, body: Map<String, Any?>?) -> Unit = { _, _, _ -> },
)
