// Stand-in for React Native's WritableNativeMap: a map with the put calls the app uses.
package com.facebook.react.bridge

class WritableNativeMap : HashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }
  fun putDouble(key: String, value: Double) { put(key, value) }
  fun putBoolean(key: String, value: Boolean) { put(key, value) }
}
