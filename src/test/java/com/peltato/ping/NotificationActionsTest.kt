/*
 * Exercises the app's notifications and the intents behind their action buttons: the ringing call
 * banner, the ongoing-call notification, message replies and dismissals, and the SDK's own call
 * notification. Each action's PendingIntent is opened through its saved Intent and delivered
 * either to the activity with newIntent or as a broadcast to the manifest receivers. Results are
 * read from posted notifications, from VoicePnManager's stored pending action and from events sent
 * to JS. Reply tests start a Python server process that receives the sent message and print what
 * it got, and stop it after each test.
 */
package com.peltato.ping

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import com.telnyx.react_voice_commons.VoicePnBridgeModule
import com.telnyx.react_voice_commons.VoicePnManager
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationActionsTest {
  /**
   * Holds the server process started by startServer; null when a test starts none.
   */
  private var server: Process? = null

  @After
  fun stopServer() { server?.destroy() }

  /**
   * Picks the action by its visible title and returns the Intent stored in its PendingIntent. It
   * throws if no action has that title.
   */
  private fun actionIntent(n: Notification, title: String) = shadowOf(n.actions.first { it.title == title }.actionIntent).savedIntent

  /** Delivers a broadcast as the host does, to the manifest's receivers. */
  private fun broadcast(intent: Intent) {
    app.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Payloads of the events the SDK bridge sent to JS, in order.
   */
  private fun callActions() = jsEvents().filter { it.first == VoicePnBridgeModule.EVENT }.map { it.second }

  private fun postBanner(): Notification {
    // The banner shows the name, the third argument as "your number" and the fourth as the call
    // id. It is read back under id 4101.
    module<T6BringToFrontModule>().showCallBanner("Ann", "+15550101111", "+15550102030", "c9")
    return notifications.getNotification(4101)
  }

  @Test
  fun ringingBannerAnswerAndDecline() {
    val activity = launchMain()
    val banner = postBanner()
    assertEquals(listOf("t6_call_ring", "Incoming call", "Ann"), listOf(banner.channelId, banner.text(Notification.EXTRA_TITLE), banner.text(Notification.EXTRA_TEXT)))
    // Big text is the name, a newline, then "To your number · " followed by the third argument.
    assertEquals("Ann\nTo your number · +15550102030", banner.text(Notification.EXTRA_BIG_TEXT))

    val answer = actionIntent(banner, "Answer")
    // Delivering Answer twice removes the banner, stores an "answer" pending action whose JSON
    // keeps caller_name, and sends exactly one bridge event.
    activity.newIntent(answer)
    activity.newIntent(answer)
    assertNull(notifications.getNotification(4101))
    assertEquals("answer", VoicePnManager.getPendingPushAction(app)!!.first)
    assertEquals("Ann", JSONObject(VoicePnManager.getPendingPushAction(app)!!.second).getString("caller_name"))
    assertEquals(listOf(mapOf("action" to "answer", "callId" to "c9")), callActions())

    // Decline goes to a receiver rather than the activity. It removes the banner and sends a
    // reject for the same call id.
    broadcast(actionIntent(postBanner(), "Decline"))
    assertNull(notifications.getNotification(4101))
    assertEquals(mapOf("action" to "reject", "callId" to "c9"), callActions().last())
  }

  @Test
  fun bannerAnswerBroadcastWithoutExtrasOrAppDefaults() {
    // With no app launched and no extras, the receiver still stores an answer, with "{}" as its
    // metadata.
    broadcast(Intent("com.peltato.ping.BANNER_ANSWER").setClass(app, T6CallBannerReceiver::class.java))
    assertEquals("answer" to "{}", VoicePnManager.getPendingPushAction(app))
  }

  @Test
  fun hideAndDismissCallBanner() {
    launchMain()
    postBanner()
    module<T6BringToFrontModule>().hideCallBanner()
    assertNull(notifications.getNotification(4101))
    postBanner()
    // Posted under 1001 so the dismissal below can be seen to remove it along with the banner,
    // leaving no notifications at all.
    notificationManager.notify(1001, Notification.Builder(app, "x").setSmallIcon(R.drawable.notification_icon).build())
    module<T6BringToFrontModule>().dismissCallBanner()
    assertEquals(0, notifications.size())
  }

  @Test
  fun ongoingCallRepostsWhileLiveAndHangsUp() {
    launchMain()
    val calls = module<T6BringToFrontModule>()
    // A notification under 4102 is removed when the ongoing call is shown.
    notificationManager.notify(4102, Notification.Builder(app, "x").setSmallIcon(R.drawable.notification_icon).build())
    calls.showOngoingCall("Ann", "+15550101111", "+15550102030", "c9")
    val n = notifications.getNotification(1002)
    assertNull(notifications.getNotification(4102))
    // The title is "Call in progress · " plus the name; the text is "On " plus the third argument
    // plus " · Tap to return".
    assertEquals(listOf("Call in progress · Ann", "On +15550102030 · Tap to return"), listOf(n.text(Notification.EXTRA_TITLE), n.text(Notification.EXTRA_TEXT)))
    assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel("t6_call_ongoing").importance)
    // The timestamp is the module's shared ongoingSince and the chronometer is shown, so the
    // elapsed time counts from that moment.
    assertEquals(T6BringToFrontModule.ongoingSince, n.`when`)
    assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))

    // If the notification is cancelled while the call is live, it is posted again within 1500 ms
    // of main-looper time with the same `when`, so the chronometer does not restart.
    notificationManager.cancel(1002)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    assertEquals(n.`when`, notifications.getNotification(1002).`when`)

    // The Hang up broadcast reaches JS as T6CallHangup.
    broadcast(actionIntent(n, "Hang up"))
    assertEquals("T6CallHangup", jsEvents().last().first)

    // After dismissOngoingCall, 5000 ms of looper time brings no repost, and nothing is left.
    calls.dismissOngoingCall()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
    assertEquals(0, notifications.size())
  }

  @Test
  fun hangUpWithoutAppCancelsTheCallNotification() {
    // Built without any launched app and with empty numbers, which the static builder accepts.
    notificationManager.notify(1002, T6BringToFrontModule.buildOngoingNotification(app, "Ann", "", ""))
    // The hangup broadcast alone cancels notification 1002 when no React context exists.
    broadcast(Intent(T6BringToFrontModule.ACTION_CALL_HANGUP).setClass(app, T6CallBannerReceiver::class.java))
    assertNull(notifications.getNotification(1002))
  }

  /** A message notification from a push, as the app posts it with the app in the background. */
  private fun messageNotification(): Notification {
    // Message pushes only post while the process reports background importance.
    appInBackground()
    push("title" to "Bo", "message" to "Lunch?", "contact_phone" to "+15550108888", "our_number" to "+15550102030")
    return notifications.allNotifications.single()
  }

  /** Types [text] into the notification's Reply and sends it; returns the notification that replaces it. */
  private fun reply(text: String): Notification? {
    // Builds fresh RemoteInputs with the action's result keys and attaches the typed text under
    // key_sms_reply, as the system does when the user sends from the shade.
    val n = messageNotification()
    val intent = actionIntent(n, "Reply")
    RemoteInput.addResultsToIntent(n.actions.first { it.title == "Reply" }.remoteInputs.map { RemoteInput.Builder(it.resultKey).build() }.toTypedArray(),
      intent, Bundle().apply { putCharSequence("key_sms_reply", text) })
    broadcast(intent)
    // The action intent carries the notification id under notif_id; a missing extra gives 0.
    val id = intent.getIntExtra("notif_id", 0)
    // Polls every 20 ms for up to 15 s for a t6_messages notification under the same id whose text
    // is no longer the original "Lunch?". It returns null if none appears, so a replacement that
    // arrives after the broadcast returns is still seen.
    val deadline = System.currentTimeMillis() + 15000
    while (System.currentTimeMillis() < deadline) {
      notifications.getNotification(id)?.takeIf { it.channelId == "t6_messages" && it.extras.containsKey(Notification.EXTRA_TEXT) &&
        it.text(Notification.EXTRA_TEXT) != "Lunch?" }?.let { return it }
      Thread.sleep(20)
    }
    return null
  }

  /** Starts the server stand-in on a free port; returns its address. */
  private fun startServer(token: String): String {
    // Port "0" and the token are the script's two arguments. Its first stdout line is "listening
    // on " followed by host:port, which becomes the base address.
    server = ProcessBuilder("python3", "stubs/server/sms_server.py", "0", token).start()
    return "http://" + server!!.inputStream.bufferedReader().readLine().substringAfter("listening on ")
  }

  @Test
  fun inlineReplyIsSentThroughTheServer() {
    launchMain()
    module<T6BringToFrontModule>().setSession(startServer("tok"), "tok")
    // Surrounding spaces are trimmed: "  On my way " is sent and shown as "On my way".
    assertEquals("Replied: On my way", reply("  On my way ")!!.text(Notification.EXTRA_TEXT))
    // The server prints a "SENT " line with the JSON it received; to, from and body map to the
    // contact, our number and the trimmed text.
    val sent = JSONObject(server!!.inputStream.bufferedReader().readLine().substringAfter("SENT "))
    assertEquals(listOf("+15550108888", "+15550102030", "On my way"), listOf("to", "from", "body").map { sent.getString(it) })
  }

  @Test
  fun failedRepliesSayToOpenTheApp() {
    launchMain()
    val calls = module<T6BringToFrontModule>()
    val address = startServer("tok")
    val failed = "Reply failed — tap to open the app"
    // Four failures end in the same text: a wrong token, a wrong path, a stopped server and no
    // session at all.
    calls.setSession(address, "wrong")
    assertEquals(failed, reply("hi")!!.text(Notification.EXTRA_TEXT))
    calls.setSession("$address/elsewhere", "tok")
    assertEquals(failed, reply("hi")!!.text(Notification.EXTRA_TEXT))
    server!!.destroy()
    // Waiting for the process to exit makes sure the address is really unreachable before the next
    // reply.
    server!!.waitFor()
    calls.setSession(address, "tok")
    assertEquals(failed, reply("hi")!!.text(Notification.EXTRA_TEXT))
    calls.clearSession()
    assertEquals(failed, reply("hi")!!.text(Notification.EXTRA_TEXT))
  }

  @Test
  fun blankReplySendsAndPostsNothing() {
    // The Reply intent is broadcast without any RemoteInput result, and the message notification
    // stays as posted.
    val n = messageNotification()
    broadcast(actionIntent(n, "Reply"))
    assertEquals("Lunch?", notifications.allNotifications.single().text(Notification.EXTRA_TEXT))
  }

  @Test
  fun dismissCancelsTheMessage() {
    // Dismiss removes the message notification and leaves nothing posted.
    broadcast(actionIntent(messageNotification(), "Dismiss"))
    assertEquals(0, notifications.size())
  }

  @Test
  fun sdkCallNotificationActionsReachTheApp() {
    val meta = """{"call_id":"c7","caller_name":"Cy","caller_number":"+15550103333"}"""
    // An incoming-call push with no app running makes the SDK post its own notification, 1001,
    // with Answer and Decline actions.
    push("metadata" to meta, "message" to "Incoming call")
    // Discards activities started while handling the push, so the check below sees only the one
    // started by Answer.
    shadowOf(app).clearNextStartedActivities()

    broadcast(actionIntent(notifications.getNotification(1001), "Answer"))
    // The stored pending action keeps the push metadata exactly as sent.
    assertEquals("answer" to meta, VoicePnManager.getPendingPushAction(app))
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    broadcast(actionIntent(notifications.getNotification(1001), "Decline"))
    // Decline replaces the stored action with reject.
    assertEquals("reject" to meta, VoicePnManager.getPendingPushAction(app))
  }
}
