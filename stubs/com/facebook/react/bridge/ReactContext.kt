// Stand-in for React Native's ReactContext: a ContextWrapper of the application that holds the
// current activity, the native modules, the JS event emitter and the activity event listeners.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    internal set
  var nativeModules: List<ReactContextBaseJavaModule> = emptyList()
    internal set
  private val eventEmitter = DeviceEventManagerModule.RCTDeviceEventEmitter()
  private val activityEventListeners = mutableListOf<ActivityEventListener>()

  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(eventEmitter)

  fun <T : ReactContextBaseJavaModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
    nativeModules.firstOrNull { nativeModuleInterface.isInstance(it) }?.let { nativeModuleInterface.cast(it) }

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  internal fun onNewIntent(intent: Intent) {
    activityEventListeners.toList().forEach { it.onNewIntent(intent) }
  }
}
