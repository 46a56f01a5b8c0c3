/*
 * Feeds pushes to the app's Firebase messaging service and checks what each kind produces:
 * incoming and missed calls, dialed-line records and text messages. Results are read from posted
 * notifications by channel, from VoicePnManager's stored push state, from JS events and from the
 * t6_dialed shared preferences. Message tests first report the process as in the background, and
 * missed-call tests combine several pushes to show deduplication and how missing fields fall back.
 */
package com.peltato.ping

import android.app.Notification
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import com.telnyx.react_voice_commons.VoicePnBridgeModule
import com.telnyx.react_voice_commons.VoicePnManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
  /**
   * A missed-call push: the metadata JSON with "Missed call" as its message.
   */
  private fun missed(meta: String) = push("metadata" to meta, "message" to "Missed call")

  /**
   * All posted notifications on one channel.
   */
  private fun posted(channel: String) = notifications.allNotifications.filter { it.channelId == channel }

  @Test
  fun incomingCallPushOpensTheCall() {
    launchMain()
    val meta = """{"call_id":"c1","caller_name":"Ann","caller_number":"+15550102030"}"""
    push("metadata" to meta, "message" to "Incoming call from Ann")

    // The pending action keeps the raw metadata. The channel's sound is the app's raw ringtone
    // resource.
    assertEquals("open_call" to meta, VoicePnManager.getPendingPushAction(app))
    assertEquals(Uri.parse("android.resource://com.peltato.ping/raw/ringtone"),
      notificationManager.getNotificationChannel("telnyx_voice_calls").sound)
    assertEquals(mapOf("action" to "open_call", "callId" to "c1"), jsEvents().last { it.first == VoicePnBridgeModule.EVENT }.second)
    // The push itself starts MainActivity with t6_call set, which puts it over the lock screen.
    val started = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    assertTrue(started.getBooleanExtra("t6_call", false))
    assertEquals("Ann", notifications.getNotification(1001).text(Notification.EXTRA_TEXT))
  }

  @Test
  fun missedCallPushPostsOnceAndKeepsTheMarker() {
    // our_number has no plus sign, yet the sub text shows "via Sales · (555) 010-2030": the label
    // first, then the number in national format.
    val meta = """{"parent_call_id":"p1","caller_name":"Ann","caller_number":"+15550109999","our_number":"15550102030","our_label":"Sales"}"""
    push("metadata" to meta, "message" to "Incoming call from Ann")
    // Two missed pushes with the same parent_call_id post one notification. They also clear the
    // stored pending action and notification 1001, while the stored VoIP push list keeps the p1
    // payload.
    missed(meta)
    missed(meta)

    val n = posted("t6_missed_calls").single()
    assertEquals("Missed call", n.text(Notification.EXTRA_TITLE))
    assertEquals("Ann", n.text(Notification.EXTRA_TEXT))
    assertEquals("via Sales · (555) 010-2030", n.text(Notification.EXTRA_SUB_TEXT))
    assertEquals("p1", JSONArray(VoicePnManager.getPendingVoipPush(app)).getJSONObject(0).getString("parent_call_id"))
    assertNull(VoicePnManager.getPendingPushAction(app))
    assertNull(notifications.getNotification(1001))
  }

  @Test
  fun missedCallsWithoutParentIdDedupeByCallerAndFallBackInTheirText() {
    // Without parent_call_id, duplicates are matched by caller number, so these two pushes post
    // once.
    missed("""{"caller_number":"+15550100001"}""")
    missed("""{"caller_number":"+15550100001"}""")
    missed("""{"caller_number":"+15550100002","our_label":"Sales"}""")
    // With no caller_name or caller_number the text is "Unknown caller". A label alone gives "via
    // Sales"; a number alone gives "via " plus the number.
    missed("""{"parent_call_id":"p2","our_number":"+44 20 7946 0000"}""")
    // "+1 (555) 010-2030" is shown as "(555) 010-2030", while "+44 20 7946 0000" is shown as
    // given.
    missed("""{"parent_call_id":"p3","our_number":"+1 (555) 010-2030"}""")

    assertEquals(listOf("+15550100001" to null, "+15550100002" to "via Sales", "Unknown caller" to "via +44 20 7946 0000",
      "Unknown caller" to "via (555) 010-2030"),
      posted("t6_missed_calls").sortedBy { it.`when` }.map { it.text(Notification.EXTRA_TEXT) to it.text(Notification.EXTRA_SUB_TEXT) })
  }

  @Test
  fun missedPushDuringACallIsSwallowed() {
    // While notification 1002 is showing, a missed push posts nothing.
    notificationManager.notify(1002, Notification.Builder(app, "x").setSmallIcon(R.drawable.notification_icon).build())
    missed("""{"parent_call_id":"p4","caller_number":"+15550100003"}""")
    assertTrue(posted("t6_missed_calls").isEmpty())
    // The cancel runs before missed() is called. The same p4 then posts, so the suppressed push
    // was not remembered as already shown.
    missed("""{"parent_call_id":"p4","caller_number":"+15550100003"}""".also { notificationManager.cancel(1002) })
    assertEquals(1, posted("t6_missed_calls").size)
  }

  @Test
  fun dialedLinePushIsKeptAndToldToJs() {
    launchMain()
    // A call_dialed push sends T6CallDialed with the caller and the dialed number, and
    // getDialedNumber returns the same pair.
    push("type" to "call_dialed", "caller_number" to "+15550104444", "dialed_number" to "+15550102030", "dialed_label" to "Sales")

    assertEquals(mapOf("caller" to "+15550104444", "dialed" to "+15550102030"), jsEvents().last { it.first == "T6CallDialed" }.second)
    val stored = TestPromise().also { module<T6BringToFrontModule>().getDialedNumber(it) }.await().value as Map<*, *>
    assertEquals(listOf("+15550104444", "+15550102030"), listOf(stored["caller"], stored["dialed"]))

    // A second call_dialed push without dialed_number leaves the stored caller unchanged.
    push("type" to "call_dialed", "caller_number" to "+15550105555")
    assertEquals("+15550104444", app.getSharedPreferences("t6_dialed", 0).getString("caller", null))
  }

  @Test
  fun missedCallTakesTheDialedLineOnlyFromAFreshRecordOfTheSameCaller() {
    // The stored "+1 555 010 6666" matches the missed caller "5550106666", so numbers are compared
    // without formatting or the +1 prefix.
    push("type" to "call_dialed", "caller_number" to "+1 555 010 6666", "dialed_number" to "+15550102030", "dialed_label" to "Sales")
    missed("""{"parent_call_id":"p5","caller_number":"5550106666"}""")
    missed("""{"parent_call_id":"p6","caller_number":"5550107777"}""")
    // Ages the dialed record by 16 minutes; the third missed call then gets no sub text even
    // though its caller matches.
    app.getSharedPreferences("t6_dialed", 0).edit().putLong("at", System.currentTimeMillis() - 16 * 60 * 1000).commit()
    missed("""{"parent_call_id":"p7","caller_number":"5550106666"}""")

    // Only p5 takes the dialed line. p6 has a different caller and p7 a record that is too old.
    assertEquals(listOf("via Sales · (555) 010-2030", null, null),
      posted("t6_missed_calls").sortedBy { it.`when` }.map { it.text(Notification.EXTRA_SUB_TEXT) })
  }

  @Test
  fun messagePushPostsAReplyableConversation() {
    appInBackground()
    // In the background a message push posts a MessagingStyle notification on t6_messages with a
    // "via label · number" sub text.
    push("title" to "Bo", "message" to "See you at 5", "contact_phone" to "+15550108888", "our_number" to "+15550102030", "our_label" to "Sales")

    val n = posted("t6_messages").single()
    val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!
    assertEquals("See you at 5" to "Bo", style.messages.single().let { it.text.toString() to it.person!!.name.toString() })
    assertEquals("via Sales · (555) 010-2030", n.text(Notification.EXTRA_SUB_TEXT))
    // Tapping opens MainActivity with sms_from, our_number and contact_name, the extras that
    // consumeSmsOpen reads.
    val tap = shadowOf(n.contentIntent).savedIntent
    assertEquals(listOf(MainActivity::class.java.name, "+15550108888", "+15550102030", "Bo"),
      listOf(tap.component!!.className, tap.getStringExtra("sms_from"), tap.getStringExtra("our_number"), tap.getStringExtra("contact_name")))
    // Exactly two actions: Reply, with the key_sms_reply remote input, and Dismiss. Both are
    // explicit broadcasts to T6SmsReplyReceiver.
    val (reply, dismiss) = n.actions.toList()
    assertEquals("key_sms_reply", reply.remoteInputs.single().resultKey)
    assertEquals(listOf("com.peltato.ping.SMS_REPLY", "com.peltato.ping.SMS_DISMISS"), listOf(reply, dismiss).map {
      shadowOf(it.actionIntent).savedIntent.also { i -> assertEquals(T6SmsReplyReceiver::class.java.name, i.component!!.className) }.action
    })
  }

  @Test
  fun messageTitleAndBodyFallBack() {
    appInBackground()
    // A JSON body supplies the title and body; a JSON body with only "message" gets the title
    // "T6".
    push("phone" to "1", "body" to """{"title":"Front desk","body":"hi"}""")
    push("phone" to "2", "body" to """{"message":"yo"}""")
    // With no message fields, the longest plain value is shown. Values starting with "@" are
    // passed over, so "@4" alone falls back to "New message".
    push("phone" to "3", "note" to "longest plain value", "tag" to "@a much longer tagged value here")
    push("phone" to "@4")
    // A notification payload's title and body (gcm.n.*) are used as they are.
    Robolectric.setupService(AppFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
      putString("phone", "5"); putString("gcm.n.e", "1"); putString("gcm.n.title", "Cy"); putString("gcm.n.body", "ping")
    }))

    assertEquals(listOf("Front desk" to "hi", "T6" to "yo", "T6" to "longest plain value", "T6" to "New message", "Cy" to "ping"),
      listOf("1", "2", "3", "@4", "5").map { key ->
        notifications.getNotification((key.hashCode() and 0x7fffffff) % 100000 + 5000)
          .let { it.text(Notification.EXTRA_TITLE) to it.text(Notification.EXTRA_TEXT) }
      })
  }

  @Test
  fun messagePushPostsNothingInTheForegroundOrWhenEmpty() {
    // In the foreground a message push posts nothing, and in the background a push with no data
    // posts nothing either.
    push("title" to "Bo", "message" to "hi", "contact_phone" to "+15550108888")
    appInBackground()
    push()
    assertTrue(posted("t6_messages").isEmpty())
  }
}
