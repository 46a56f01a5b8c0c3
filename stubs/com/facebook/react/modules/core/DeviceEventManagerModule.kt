// Stand-in for React Native's DeviceEventManagerModule. RCTDeviceEventEmitter.emit keeps each
// event where the app's JS side (here a test) reads it.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
  class RCTDeviceEventEmitter {
    /** Each emitted event name with its payload, oldest first. */
    val emitted: MutableList<Pair<String, Any?>> = java.util.Collections.synchronizedList(mutableListOf())

    fun emit(eventName: String, data: Any?) {
      emitted.add(eventName to data)
    }
  }
}
