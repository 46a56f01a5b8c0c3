// Stand-in for React Native's ReactActivityDelegate: loads the app into the application's
// ReactInstanceManager and forwards the activity's lifecycle to it.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
  private val reactNativeHost: ReactNativeHost
    get() = (activity.application as ReactApplication).reactNativeHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactNativeHost.reactInstanceManager.createReactContext()
  }

  open fun onResume() = reactNativeHost.reactInstanceManager.onHostResume(activity)

  open fun onPause() = reactNativeHost.reactInstanceManager.onHostPause()

  open fun onNewIntent(intent: Intent) = reactNativeHost.reactInstanceManager.onNewIntent(intent)

  /** With no JS runtime to keep alive, the React context goes with the activity that loaded it. */
  open fun onDestroy() = reactNativeHost.clear()
}
