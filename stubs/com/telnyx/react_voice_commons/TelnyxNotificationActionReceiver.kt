// Stand-in for the voice-calling SDK's TelnyxNotificationActionReceiver: an action of the SDK's
// incoming-call notification is recorded as the pending push action, and the app is opened.
package com.telnyx.react_voice_commons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class TelnyxNotificationActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = when (intent.action) {
      TelnyxNotificationHelper.ACTION_ANSWER -> "answer"
      TelnyxNotificationHelper.ACTION_REJECT -> "reject"
      else -> return
    }
    VoicePnManager.setPendingPushAction(context, action, intent.getStringExtra("metadata") ?: "{}")
    context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
      context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
  }
}
