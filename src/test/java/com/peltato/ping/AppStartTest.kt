/*
 * Checks a cold launch. No React context exists before MainActivity starts from the launcher
 * intent; afterwards the context points at the resumed activity and holds the four native modules
 * in registration order.
 */
package com.peltato.ping

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun launcherStartsMainActivityWithTheAppsModules() {
    assertNull(reactContext())
    val activity = launchMain().get()
    assertEquals("main", activity.mainComponentName)
    // Set by onResume: the activity was resumed.
    assertEquals(activity, reactContext()!!.currentActivity)
    assertEquals(listOf("T6Audio", "T6Secure", "T6BringToFront", "VoicePnBridge"), reactContext()!!.nativeModules.map { it.getName() })
  }
}
