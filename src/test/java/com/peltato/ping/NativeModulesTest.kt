/*
 * Drives each native module through a MainActivity running under Robolectric, calling module
 * methods directly and reading what they settle through TestPromise. The tests cover speaker
 * routing, DTMF tones, ringback, the secure window flag, lock-screen display for call intents, tap
 * events sent to JS, lock-state broadcasts and the local OAuth redirect catcher. Each test starts
 * MainActivity first, because module() needs the React context that the activity's onCreate
 * creates. Destroying the activity clears that context again.
 */
package com.peltato.ping

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Looper
import android.view.WindowManager
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
  /**
   * Hands a fresh TestPromise to the module method and waits up to 5000 ms for it to settle. It
   * returns the resolved value, or null when the promise was rejected, since only resolve sets
   * value.
   */
  private fun call(method: (TestPromise) -> Unit) = TestPromise().also(method).await().value

  @Test
  fun speakerphone() {
    launchMain()
    val audio = module<T6AudioModule>()
    val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // setSpeakerOn resolves with the state it just set, and turning the speaker on also switches
    // AudioManager into MODE_IN_COMMUNICATION.
    assertEquals(true, call { audio.setSpeakerOn(true, it) })
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    assertEquals(true, call { audio.isSpeakerOn(it) })
    assertEquals(false, call { audio.setSpeakerOn(false, it) })
    assertEquals(false, call { audio.isSpeakerOn(it) })
  }

  @Test
  fun dtmfTonesMapTheFirstKeyOnly() {
    launchMain()
    val audio = module<T6AudioModule>()
    // Only the first character of the string counts: "*1" plays just '*'. An empty string or a
    // non-key character such as "a" resolves false.
    assertEquals(listOf(true, true, true, false, false), listOf("5", "*1", "#", "", "a").map { d -> call { audio.playDtmfTone(d, it) } })
    // Three accepted inputs give exactly three tones, 5 → TONE_DTMF_5, * → TONE_DTMF_S and # →
    // TONE_DTMF_P, so the rejected inputs played nothing.
    assertEquals(listOf(ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P),
      ShadowToneGenerator.getPlayedTones().map { it.type() })
    // A tone requested after releaseTones still resolves true.
    audio.releaseTones()
    assertEquals(true, call { audio.playDtmfTone("0", it) })
  }

  @Test
  fun ringbackLoopsUntilStoppedAndARestartReplacesIt() {
    val controller = launchMain()
    val audio = module<T6AudioModule>()
    val players = mutableListOf<MediaPlayer>()
    // Records every MediaPlayer in creation order, so players[0], players[1] and players[2] belong
    // to the three startRingback calls.
    ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    // Gives each shadow player a 1000 ms duration and no preparation delay, so ringback media can
    // be prepared and started.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    assertEquals(true, call { audio.startRingback(it) })
    assertEquals(true, call { audio.startRingback(it) })
    val (first, second) = players.map { shadowOf(it) }
    // A second startRingback ends the player the first call left running instead of stacking a
    // second sound on it.
    assertEquals(ShadowMediaPlayer.State.END, first.state)
    assertTrue(players[1].isLooping)
    assertEquals(ShadowMediaPlayer.State.STARTED, second.state)
    audio.stopRingback()
    assertEquals(ShadowMediaPlayer.State.END, second.state)
    assertEquals(true, call { audio.startRingback(it) })
    // Destroying the activity clears the React host through ReactActivityDelegate.onDestroy. The
    // assertion below shows that this also ends a ringback that is still playing.
    controller.pause().stop().destroy()
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[2]).state)
  }

  @Test
  fun secureWindow() {
    // Created but not resumed. The context's current activity is only set by onResume, so
    // setSecure resolves false here and true once the activity is resumed.
    val controller = Robolectric.buildActivity(MainActivity::class.java).create()
    val secure = module<T6SecureModule>()
    assertEquals(false, call { secure.setSecure(true, it) })
    val window = controller.resume().get().window
    assertEquals(true, call { secure.setSecure(true, it) })
    assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    call { secure.setSecure(false, it) }
    assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0)
  }

  private fun callIntent(vararg extras: Pair<String, String>) = Intent(app, MainActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }

  /**
   * True only when both the show-when-locked flag and the turn-screen-on flag are set on the
   * activity.
   */
  private fun showsOverLockScreen(activity: MainActivity) = shadowOf(activity).let { it.showWhenLocked && it.turnScreenOn }

  @Test
  fun callIntentsShowOverTheLockScreen() {
    // A bare t6_call extra is enough to show over the lock screen.
    assertTrue(showsOverLockScreen(launchMain(Intent(app, MainActivity::class.java).putExtra("t6_call", true)).get()))
    // With call_id present, open_call, answer and return_to_call show over the lock screen and
    // reject does not. An answer without a call_id does not either, so both extras are needed.
    assertEquals(listOf(true, true, true, false, false),
      listOf("open_call", "answer", "return_to_call", "reject").map { showsOverLockScreen(launchMain(callIntent("call_id" to "c1", "action" to it)).get()) } +
        showsOverLockScreen(launchMain(callIntent("action" to "answer")).get()))

    // The same rule applies to intents delivered to an activity that is already running, not only
    // to launch intents.
    val controller = launchMain()
    controller.newIntent(callIntent("call_id" to "c1", "action" to "answer"))
    assertTrue(showsOverLockScreen(controller.get()))
    // setCallLockscreen toggles both flags on the current activity directly, without a new intent.
    module<T6BringToFrontModule>().setCallLockscreen(false)
    assertFalse(showsOverLockScreen(controller.get()))
    module<T6BringToFrontModule>().setCallLockscreen(true)
    assertTrue(showsOverLockScreen(controller.get()))
  }

  @Test
  fun bringToFrontStartsTheCallScreen() {
    launchMain()
    // bringToFront launches MainActivity with t6_call set, which by the test above puts it over
    // the lock screen.
    module<T6BringToFrontModule>().bringToFront()
    val started = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, started.component!!.className)
    assertTrue(started.getBooleanExtra("t6_call", false))
  }

  @Test
  fun newIntentsFromNotificationTapsReachJsOnce() {
    val controller = launchMain()
    // This intent carries both an SMS sender and the open-call flag. The expected events show that
    // only T6OpenCall is sent for it.
    val both = callIntent("sms_from" to "+15550108888").putExtra("t6_open_call", true)
    controller.newIntent(both)
    controller.newIntent(callIntent("sms_from" to "+15550109999", "our_number" to "+15550102030", "contact_name" to "Bo"))
    // T6SmsOpen payloads are reduced to phone, ourNumber and name, and any other event's payload
    // to null. The first pair therefore only checks that a T6OpenCall was sent.
    assertEquals(listOf("T6OpenCall" to null, "T6SmsOpen" to listOf("+15550109999", "+15550102030", "Bo")), jsEvents().map { (name, p) ->
      name to (p as Map<*, *>).let { if (name == "T6SmsOpen") listOf(it["phone"], it["ourNumber"], it["name"]) else null } })
    // The flag is removed from the handled intent itself, and only one T6OpenCall reached JS.
    assertFalse(both.hasExtra("t6_open_call"))
  }

  @Test
  fun consumeReadsTheLaunchOnce() {
    launchMain(callIntent("sms_from" to "+15550108888", "contact_name" to "Bo").putExtra("t6_open_call", true))
    val calls = module<T6BringToFrontModule>()
    // consumeOpenCall resolves true once for the launch intent's flag, then false: reading it
    // clears it.
    assertEquals(listOf(true, false), List(2) { call { calls.consumeOpenCall(it) } })
    val sms = call { calls.consumeSmsOpen(it) } as Map<*, *>
    // The absent our_number comes back as an empty string, not null.
    assertEquals(listOf("+15550108888", "", "Bo"), listOf(sms["phone"], sms["ourNumber"], sms["name"]))
    // A second read finds nothing, so the SMS request is also consumed on the first read.
    assertNull(call { calls.consumeSmsOpen(it) })
  }

  @Test
  fun lockStateEventsUntilTheContextIsTornDown() {
    val controller = launchMain()
    val calls = module<T6BringToFrontModule>()
    // The keyguard reports locked for the whole test.
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    // Idling the main looper delivers the three broadcasts before the events are read.
    // USER_PRESENT yields locked=false even though the keyguard reports locked, while SCREEN_OFF
    // and SCREEN_ON yield true.
    listOf(Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON).forEach { app.sendBroadcast(Intent(it)) }
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(listOf(false, true, true), jsEvents().filter { it.first == "T6LockState" }.map { (it.second as Map<*, *>)["locked"] })
    // isDeviceLocked answers from the keyguard state, which is locked.
    assertEquals(true, call { calls.isDeviceLocked(it) })

    // Counting receivers before teardown shows that clearing the context unregisters exactly one
    // receiver, the one that produced the T6LockState events.
    val receivers = shadowOf(app).registeredReceivers.size
    controller.pause().stop().destroy()
    assertNull(reactContext())
    assertEquals(receivers - 1, shadowOf(app).registeredReceivers.size)
  }

  /**
   * Binds port 0 to get an unused port number, then closes the socket so the catcher can bind that
   * port itself.
   */
  private fun freePort() = ServerSocket(0).use { it.localPort }

  /**
   * HttpURLConnection.inputStream throws on an error status, so every page read through here must
   * come back with a success status.
   */
  private fun get(port: Int, path: String) =
    (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).inputStream.bufferedReader().readText()

  @Test
  fun oauthCatcherHandsTheCodeToJs() {
    launchMain()
    val port = freePort()
    // The second argument bounds the wait. The next test shows 200 ending in OAUTH_TIMEOUT while
    // 10000 leaves time for the requests.
    val promise = TestPromise().also { module<T6BringToFrontModule>().startOAuthCatcher(port, 10000, "Calendar", it) }
    // A browser's idle speculative connection, accepted first, times out alone.
    Socket("127.0.0.1", port).use {
      // A request with neither code nor error gets the waiting page and leaves the promise
      // pending.
      assertTrue(get(port, "/favicon.ico").contains("Waiting for Google"))
      // The query is URL-decoded: a%2Fb arrives as a/b.
      assertTrue(get(port, "/cb?code=a%2Fb&state=s1").contains("Signed in with Google"))
    }
    // The promise resolves with all three keys, and a missing error becomes an empty string.
    assertEquals(mapOf("code" to "a/b", "state" to "s1", "error" to ""), promise.await().value)
  }

  @Test
  fun oauthCatcherErrorsTimeoutsAndCancels() {
    launchMain()
    val calls = module<T6BringToFrontModule>()
    val port = freePort()
    val denied = TestPromise().also { calls.startOAuthCatcher(port, 10000, "Calendar", it) }
    // An error redirect still resolves, not rejects, and its page names the label passed in
    // ("Calendar").
    assertTrue(get(port, "/cb?error=access_denied").contains("Calendar: not connected"))
    assertEquals("access_denied", (denied.await().value as Map<*, *>)["error"])

    // Starting again on the same port succeeds, so the finished catcher released it. With a 200
    // limit and no request, the promise rejects with OAUTH_TIMEOUT.
    assertEquals("OAUTH_TIMEOUT", TestPromise().also { calls.startOAuthCatcher(port, 200, "Calendar", it) }.await().code)
    val closed = TestPromise().also { calls.startOAuthCatcher(port, 10000, "Calendar", it) }
    // stopOAuthCatcher rejects the pending promise with OAUTH_CLOSED.
    calls.stopOAuthCatcher()
    assertEquals("OAUTH_CLOSED", closed.await().code)
    // While another socket holds the port, binding fails and the promise rejects with
    // OAUTH_LISTEN.
    ServerSocket(port).use {
      assertEquals("OAUTH_LISTEN", TestPromise().also { p -> calls.startOAuthCatcher(port, 10000, "Calendar", p) }.await().code)
    }
  }

  @Test
  fun backButtonFinishes() {
    val activity = launchMain().get()
    // ReactActivity sends the back press straight to the default handling, which finishes the
    // activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
