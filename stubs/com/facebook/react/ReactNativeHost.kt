// Stand-in for React Native's ReactNativeHost: builds the app's one ReactInstanceManager from
// getPackages().
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost(private val application: Application) {
  private var instanceManager: ReactInstanceManager? = null

  val reactInstanceManager: ReactInstanceManager
    get() = instanceManager ?: ReactInstanceManager(application, getPackages()).also { instanceManager = it }

  protected abstract fun getPackages(): List<ReactPackage>

  /** Tears the React context down and drops the instance manager. */
  fun clear() {
    instanceManager?.destroy()
    instanceManager = null
  }
}
