package com.peltato.ping

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.telnyx.react_voice_commons.TelnyxMainActivity
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : TelnyxMainActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme BEFORE onCreate.
    setTheme(R.style.AppTheme)
    // Passes null instead of savedInstanceState, so no saved state is restored into the activity
    // when it is recreated.
    super.onCreate(null)
    // If we were launched onto the Call screen (incoming-call fullscreen intent /
    // tap / direct), let the window show over the keyguard + wake the screen.
    if (isCallIntent(intent)) setCallLockscreen(true)
    handleBannerAnswer(intent)
  }

  /** An already-running activity gets call intents and banner taps via onNewIntent. */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent, so later getIntent() reads see this intent rather than the one
    // that first launched the activity.
    setIntent(intent)
    if (isCallIntent(intent)) setCallLockscreen(true)
    handleBannerAnswer(intent)
  }

  /** Dispatches an Answer tapped on the native incoming-call banner. */
  private fun handleBannerAnswer(intent: Intent?) {
    // Returns early unless the banner flag is set. A missing call id becomes "" and missing
    // metadata becomes "{}".
    if (intent == null || !intent.getBooleanExtra("t6_banner_answer", false)) return
    // Consume it so the same intent can't dispatch the answer again.
    intent.removeExtra("t6_banner_answer")
    val callId = intent.getStringExtra("t6_call_id") ?: ""
    val metadata = intent.getStringExtra("t6_metadata") ?: "{}"
    T6CallBannerReceiver.dispatch(this, "answer", callId, metadata)
  }

  // Let the Call screen show on the lock screen + wake the display. Idempotent.
  fun setCallLockscreen(on: Boolean) {
    try {
      // setShowWhenLocked and setTurnScreenOn exist from API 27 (O_MR1) on. Older releases use the
      // window flags instead, and any exception is swallowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(on)
        setTurnScreenOn(on)
      } else {
        @Suppress("DEPRECATION")
        if (on) window.addFlags(
          android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        ) else window.clearFlags(
          android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
      }
    } catch (_: Exception) {}
  }

  private fun isCallIntent(i: Intent?): Boolean {
    if (i == null) return false
    // A call intent either carries t6_call=true, or has a call_id with one of the three actions
    // below. A call_id with any other action does not count.
    if (i.getBooleanExtra("t6_call", false)) return true
    val action = i.getStringExtra("action")
    val callId = i.getStringExtra("call_id")
    return callId != null && (action == "open_call" || action == "answer" || action == "return_to_call")
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * with the Fabric flag from [DefaultNewArchitectureEntryPoint.fabricEnabled].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          false,
          DefaultReactActivityDelegate(
              this,
              mainComponentName,
              // If you opted-in for the New Architecture, we enable the Fabric Renderer.
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ))
  }

  /**
   * Align the back button behavior with Android S
   * where moving root activities to background instead of finishing activities.
   */
  override fun invokeDefaultOnBackPressed() {
      // On Android R (API 30) and below, Back sends the task to the background instead of
      // finishing. moveTaskToBack returns false for non-root activities, which then finish
      // normally.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S.
      super.invokeDefaultOnBackPressed()
  }
}
