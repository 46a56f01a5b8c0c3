// Stand-in for React Native's DefaultNewArchitectureEntryPoint: no new architecture here.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
