package com.peltato.ping

import com.facebook.react.ReactApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app in its host: `mvn -q test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    val context = (app as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext
    println("Started ${activity.javaClass.name} (component \"${activity.mainComponentName}\") in ${app.javaClass.name}")
    println("Native modules: ${context?.nativeModules?.map { it.getName() }}")
  }
}
