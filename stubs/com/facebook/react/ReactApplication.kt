// Stand-in for React Native's ReactApplication: the Application that holds the ReactNativeHost.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}
