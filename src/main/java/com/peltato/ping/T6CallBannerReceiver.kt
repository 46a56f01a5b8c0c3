package com.peltato.ping

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.telnyx.react_voice_commons.VoicePnBridgeModule
import com.telnyx.react_voice_commons.VoicePnManager

/** Receives the incoming-call banner's Answer / Decline taps and the in-call hang up tap. */
class T6CallBannerReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Unrecognised actions are ignored. Decline is dispatched as "reject", and missing extras
    // default to "" and "{}".
    when (intent.action) {
      "com.peltato.ping.BANNER_ANSWER" ->
        dispatch(context, "answer", intent.getStringExtra("call_id") ?: "", intent.getStringExtra("metadata") ?: "{}")
      "com.peltato.ping.BANNER_DECLINE" ->
        dispatch(context, "reject", intent.getStringExtra("call_id") ?: "", intent.getStringExtra("metadata") ?: "{}")
      // Hang up from the call-in-progress notification: emit a "T6CallHangup"
      // device event for a running app runtime to act on.
      "com.peltato.ping.CALL_HANGUP" -> {
        Log.d("T6CallBanner", "Hang up from the call-in-progress notification")
        try {
          val reactInstanceManager = (context.applicationContext as? ReactApplication)
            ?.reactNativeHost?.reactInstanceManager
          val ctx = reactInstanceManager?.currentReactContext
          if (ctx == null) {
            // No live RN runtime — just dismiss the call notification locally.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(T6BringToFrontModule.SDK_ONGOING_ID)
          } else {
            // The timestamp is epoch milliseconds sent as a double.
            val payload = WritableNativeMap().apply { putDouble("at", System.currentTimeMillis().toDouble()) }
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
              .emit("T6CallHangup", payload)
          }
        } catch (e: Exception) {
          Log.e("T6CallBanner", "Could not emit hangup to JS", e)
        }
      }
    }
  }

  companion object {
    fun dispatch(context: Context, act: String, callId: String, metadata: String) {
      Log.d("T6CallBanner", "$act from banner for $callId")
      // Dismiss the banner right away.
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      nm.cancel(T6BringToFrontModule.BANNER_ID)
      // Persist the action as a pending push action…
      VoicePnManager.setPendingPushAction(context, act, metadata)
      // …and, if a React runtime is running, emit it through the Telnyx bridge module.
      try {
        val rn = (context.applicationContext as? ReactApplication)?.reactNativeHost?.reactInstanceManager
          ?.currentReactContext ?: return
        rn.getNativeModule(VoicePnBridgeModule::class.java)?.emitCallActionEvent(act, callId)
      } catch (e: Exception) {
        Log.e("T6CallBanner", "Could not emit $act to JS", e)
      }
    }
  }
}
