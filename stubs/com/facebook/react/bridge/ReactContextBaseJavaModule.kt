// Stand-in for React Native's ReactContextBaseJavaModule: a native module of a React context.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) {
  abstract fun getName(): String

  /** Called once when the React context has created all its modules. */
  open fun initialize() {}

  /** Called when the React context is torn down. */
  open fun invalidate() {}
}
