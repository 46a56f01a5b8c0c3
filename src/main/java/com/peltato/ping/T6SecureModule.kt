package com.peltato.ping

import android.view.WindowManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Toggles Android FLAG_SECURE on the host window.
//
// FLAG_SECURE keeps the window out of screenshots, recent-app thumbnails and
// screen-share/casting.
class T6SecureModule(private val reactCtx: ReactApplicationContext) : ReactContextBaseJavaModule(reactCtx) {
  override fun getName() = "T6Secure"

  @ReactMethod
  fun setSecure(enabled: Boolean, promise: Promise) {
    try {
      val activity = reactCtx.currentActivity
      // Resolves false rather than rejecting when no activity is attached.
      if (activity == null) { promise.resolve(false); return }
      // Window flags are changed on the UI thread. The promise resolves true once the change is
      // queued, before it has run.
      activity.runOnUiThread {
        try {
          // Passing FLAG_SECURE as both value and mask changes only that bit.
          if (enabled) activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
          else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } catch (_: Exception) {
          // Soft failure — a window-flag miss must never crash the bridge.
        }
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("T6_SECURE", "setSecure failed: ${e.message}", e)
    }
  }
}
