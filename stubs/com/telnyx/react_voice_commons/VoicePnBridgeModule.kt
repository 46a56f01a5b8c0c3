// Stand-in for the voice-calling SDK's VoicePnBridgeModule: the native module that tells JS of a
// call action.
package com.telnyx.react_voice_commons

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class VoicePnBridgeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "VoicePnBridge"

  fun emitCallActionEvent(action: String, callId: String) {
    val payload = WritableNativeMap().apply {
      putString("action", action)
      putString("callId", callId)
    }
    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT, payload)
  }

  companion object {
    const val EVENT = "VoicePnCallAction"
  }
}
