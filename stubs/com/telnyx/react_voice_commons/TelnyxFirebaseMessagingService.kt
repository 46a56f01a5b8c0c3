// Stand-in for the voice-calling SDK's TelnyxFirebaseMessagingService: a push with call metadata
// gets the SDK's incoming-call notification; any other push goes to handleNonTelnyxMessage.
package com.telnyx.react_voice_commons

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

abstract class TelnyxFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val metadata = remoteMessage.data["metadata"]
    if (metadata.isNullOrEmpty()) handleNonTelnyxMessage(remoteMessage)
    else TelnyxNotificationHelper.showIncomingCall(this, metadata)
  }

  open fun handleNonTelnyxMessage(remoteMessage: RemoteMessage) {}
}
