// Stand-in for the voice-calling SDK's TelnyxNotificationHelper: the SDK's incoming-call
// notification (id 1001 on channel telnyx_voice_calls).
package com.telnyx.react_voice_commons

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.json.JSONObject

object TelnyxNotificationHelper {
  const val NOTIFICATION_ID = 1001
  const val CHANNEL_ID = "telnyx_voice_calls"
  const val ACTION_ANSWER = "com.telnyx.react_voice_commons.ANSWER"
  const val ACTION_REJECT = "com.telnyx.react_voice_commons.REJECT"

  /** Posts the incoming-call notification whose Answer and Decline reach the app's action receiver. */
  internal fun showIncomingCall(context: Context, metadata: String) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Keeps an existing channel (and the sound the app gave it) as it is.
    nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Voice calls", NotificationManager.IMPORTANCE_HIGH))
    val meta = runCatching { JSONObject(metadata) }.getOrDefault(JSONObject())
    fun action(action: String, requestCode: Int) = PendingIntent.getBroadcast(
      context, requestCode,
      Intent(action).setPackage(context.packageName).putExtra("metadata", metadata),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle("Incoming call")
      .setContentText(meta.optString("caller_name").ifEmpty { meta.optString("caller_number") })
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setOngoing(true)
      .addAction(0, "Answer", action(ACTION_ANSWER, 1))
      .addAction(0, "Decline", action(ACTION_REJECT, 2))
      .build()
    nm.notify(NOTIFICATION_ID, notification)
  }

  fun hideNotificationFromContext(context: Context) {
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
  }
}
