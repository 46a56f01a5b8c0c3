// Stand-in for the voice-calling SDK's VoicePnManager: keeps the pending push action with its
// metadata, and the pending VoIP push text, in SharedPreferences for the JS side to pick up.
package com.telnyx.react_voice_commons

import android.content.Context

object VoicePnManager {
  private const val PREFS = "voice_pn"

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun setPendingPushAction(context: Context, action: String, metadata: String) {
    prefs(context).edit().putString("action", action).putString("metadata", metadata).apply()
  }

  /** The pending action and its metadata, or null when none is pending. */
  fun getPendingPushAction(context: Context): Pair<String, String>? {
    val action = prefs(context).getString("action", null) ?: return null
    return action to (prefs(context).getString("metadata", null) ?: "")
  }

  fun clearPendingPushAction(context: Context) {
    prefs(context).edit().remove("action").remove("metadata").apply()
  }

  fun getPendingVoipPush(context: Context): String? = prefs(context).getString("voip_push", null)

  fun setPendingVoipPush(context: Context, push: String) {
    prefs(context).edit().putString("voip_push", push).apply()
  }
}
