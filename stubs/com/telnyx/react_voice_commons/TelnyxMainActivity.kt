// Stand-in for the voice-calling SDK's TelnyxMainActivity: the ReactActivity the app's activity
// extends.
package com.telnyx.react_voice_commons

import com.facebook.react.ReactActivity

abstract class TelnyxMainActivity : ReactActivity()
