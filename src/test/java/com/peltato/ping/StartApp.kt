package com.peltato.ping

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app in its host: `mvn -q test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val activity = launchMain().get()
    println("Started ${activity.javaClass.name} (component \"${activity.mainComponentName}\") in ${app.javaClass.name}")
    println("Native modules: ${reactContext()?.nativeModules?.map { it.getName() }}")
  }
}
