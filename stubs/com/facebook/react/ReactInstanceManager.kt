// Stand-in for React Native's ReactInstanceManager. There is no JS runtime here: loading the app
// creates the React context with the native modules of every package, and the activity's resume
// and new intents are handed on to that context.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ReactInstanceManager(private val application: Application, private val packages: List<ReactPackage>) {
  /** Null until an activity's delegate has loaded the app, and again once it is torn down. */
  var currentReactContext: ReactContext? = null
    private set

  fun createReactContext() {
    if (currentReactContext != null) return
    val context = ReactApplicationContext(application)
    context.nativeModules = packages.flatMap { it.createNativeModules(context) }
    currentReactContext = context
    context.nativeModules.forEach { it.initialize() }
  }

  fun onHostResume(activity: Activity) {
    currentReactContext?.currentActivity = activity
  }

  fun onHostPause() {}

  fun onNewIntent(intent: Intent) {
    currentReactContext?.onNewIntent(intent)
  }

  fun destroy() {
    val context = currentReactContext ?: return
    currentReactContext = null
    context.currentActivity = null
    context.nativeModules.forEach { it.invalidate() }
  }
}
