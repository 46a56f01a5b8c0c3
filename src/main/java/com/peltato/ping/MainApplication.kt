/*
 * Supplies the app-wide React host that ReactActivityDelegate and the test helpers reach through
 * the Application. Its single package builds four native modules for whatever React context it is
 * handed.
 */
package com.peltato.ping

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.telnyx.react_voice_commons.VoicePnBridgeModule

/** The app's start: its React host registers the app's native modules and the SDK's bridge. */
class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(object : ReactPackage {
      // AppStartTest compares the registered module names with exactly this order, so adding,
      // removing or reordering an entry must be matched there.
      override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(
        T6AudioModule(reactContext),
        T6SecureModule(reactContext),
        T6BringToFrontModule(reactContext),
        VoicePnBridgeModule(reactContext),
      )
    })
  }
}
