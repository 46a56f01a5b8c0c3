// Stand-in for React Native's ReactApplicationContext: the React context of the application.
package com.facebook.react.bridge

import android.content.Context

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
