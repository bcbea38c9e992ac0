/*
 * Hands React Native one ChainwayRfidModule per call, built on the given context, and no view
 * managers, so JS sees only bridge methods and events.
 */
package app.fenmedex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registra o ChainwayRfidModule no app React Native; não há views. */
class ChainwayRfidPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ChainwayRfidModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
