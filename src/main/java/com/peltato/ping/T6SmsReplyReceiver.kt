package com.peltato.ping

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles the SMS notification's Dismiss tap and inline replies. A reply is sent
 * to the server stored in the "t6_session" prefs with the stored login token.
 */
class T6SmsReplyReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (intent.action == "com.peltato.ping.SMS_DISMISS") {
      // A missing notif_id cancels notification id 0.
      nm.cancel(intent.getIntExtra("notif_id", 0))
      return
    }
    // The reply is trimmed, so a whitespace-only reply counts as empty.
    val reply = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("key_sms_reply")?.toString()?.trim()
    val to = intent.getStringExtra("to") ?: ""
    val from = intent.getStringExtra("from") ?: ""
    // The title falls back to the recipient number.
    val title = intent.getStringExtra("title") ?: to
    val notifId = intent.getIntExtra("notif_id", 0)
    // A blank reply or missing recipient returns without sending or updating the notification.
    if (reply.isNullOrEmpty() || to.isEmpty()) return
    // goAsync() keeps the receiver alive while the reply is sent off the main thread.
    val pending = goAsync()
    Thread {
      val ok = sendReply(context, to, from, reply)
      val text = if (ok) "Replied: $reply" else "Reply failed \u2014 tap to open the app"
      // Reposts under the same id, replacing the original notification with the outcome. Tapping
      // it opens the app and clears it.
      nm.notify(
        notifId,
        NotificationCompat.Builder(context, "t6_messages")
          .setSmallIcon(R.drawable.notification_icon)
          .setContentTitle(title)
          .setContentText(text)
          .setAutoCancel(true)
          .setContentIntent(PendingIntent.getActivity(
            context, notifId, context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
          ))
          .build()
      )
      // finish() ends the goAsync window and runs only after the result notification is posted.
      pending.finish()
    }.start()
  }

  // POSTs the reply as a sendSms call to the stored session's server. Returns
  // true on a 2xx response.
  private fun sendReply(context: Context, to: String, from: String, body: String): Boolean {
    var ok = false
    var conn: HttpURLConnection? = null
    try {
      val prefs = context.getSharedPreferences("t6_session", Context.MODE_PRIVATE)
      val server = prefs.getString("server", "") ?: ""
      val token = prefs.getString("token", "") ?: ""
      if (server.isEmpty() || token.isEmpty()) {
        Log.e("T6SmsReply", "no session stored \u2014 log in first")
        return false
      }
      val payload = JSONObject()
        .put("fn", "sendSms")
        .put("args", JSONArray().put(JSONObject().put("to", to).put("from", from).put("body", body)))
        .toString()
      conn = URL("$server/api/call").openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      // Each of connect and read waits at most 12 seconds on the worker thread.
      conn.connectTimeout = 12000
      conn.readTimeout = 12000
      conn.setRequestProperty("Content-Type", "application/json")
      conn.setRequestProperty("Authorization", "Bearer $token")
      conn.doOutput = true
      conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
      val code = conn.responseCode
      // Only 2xx counts as sent: 204 succeeds, while a 301 or 401 fails.
      if (code in 200..299) ok = true
      Log.d("T6SmsReply", "reply send HTTP $code")
    } catch (e: Exception) {
      Log.e("T6SmsReply", "reply send failed", e)
    } finally {
      // Released on failures too, not only after a response.
      conn?.disconnect()
    }
    // Exceptions and non-2xx responses both leave ok false.
    return ok
  }
}
