package com.peltato.ping

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app: Application get() = RuntimeEnvironment.getApplication()

val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

val notifications get() = shadowOf(notificationManager)

/** Launches MainActivity as the host does: with its launcher intent unless another is given. */
fun launchMain(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityController<MainActivity> =
  Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

/** Hands the app a push as the host does: to the manifest's messaging service. */
fun push(vararg data: Pair<String, String>) = Robolectric.setupService(AppFirebaseMessagingService::class.java)
  .onMessageReceived(RemoteMessage.Builder("t6@fcm.googleapis.com").setData(mapOf(*data)).build())

/** The host reports the app's process as in the background. */
fun appInBackground() = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(
  listOf(ActivityManager.RunningAppProcessInfo().apply {
    processName = app.packageName
    importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
  }))

fun reactContext(): ReactContext? = (app as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext

/** What the JS side has received so far. */
fun jsEvents(): List<Pair<String, Any?>> =
  reactContext()!!.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emitted.toList()

inline fun <reified T : com.facebook.react.bridge.ReactContextBaseJavaModule> module(): T =
  reactContext()!!.getNativeModule(T::class.java)!!

/** A JS promise: holds what it was settled with. */
class TestPromise : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  override fun reject(code: String, message: String?) { this.code = code; settled.countDown() }
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

  fun await(ms: Long = 5000): TestPromise = apply { check(settled.await(ms, TimeUnit.MILLISECONDS)) { "not settled" } }
}
