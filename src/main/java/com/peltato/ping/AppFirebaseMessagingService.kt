/*
 * Handles every push this app receives and turns it into call setup, a missed-call entry, a stored
 * dialed-line record or a message notification. onMessageReceived picks the path: a non-empty
 * metadata field plus the message text selects the incoming or missed call branch, a type of
 * call_dialed is stored for later, and anything else goes to handleSmsMessage. The call_dialed
 * record, kept in the t6_dialed preferences, is read back by handleMissedCall to label which line
 * a caller rang. Missed-call duplicates are tracked in a process-wide map, while message
 * notifications get one id per contact number so repeats replace each other.
 */
package com.peltato.ping

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.messaging.RemoteMessage
import com.telnyx.react_voice_commons.TelnyxFirebaseMessagingService
import com.telnyx.react_voice_commons.VoicePnBridgeModule
import com.telnyx.react_voice_commons.VoicePnManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * FCM service that routes incoming-call, missed-call, dialed-number and SMS pushes.
 *
 * Incoming-call pushes prepare the call channel, notify JS and try to bring the
 * app to the front before handing off to the Telnyx SDK. Missed-call pushes post
 * a native "Missed call" notification (deduplicated). Everything else without
 * call metadata is shown as an SMS notification.
 */
class AppFirebaseMessagingService : TelnyxFirebaseMessagingService() {

    /**
     * Companion state lives as long as the process, so seenMissedParents is shared by every
     * service instance and starts empty again after the process dies.
     */
    companion object {
        private const val TAG = "AppFcmService"
        // Notification ID checked for an incoming-call notification
        private const val TELNYX_CALL_NOTIFICATION_ID = 1001
        // Notification ID checked for an ongoing call
        private const val TELNYX_ONGOING_NOTIFICATION_ID = 1002
        // Repeated pushes with the SAME parent_call_id must not post a second
        // "Missed call" entry. Tracked per key with a TTL (not one global
        // timestamp, so two separate missed calls both still get posted).
        private val seenMissedParents = LinkedHashMap<String, Long>()
    }

    /**
     * Branch order matters: "Incoming call" is tested before "Missed call", so a text holding both
     * phrases takes the incoming path. Call pushes always return before the data.type check, so a
     * call_dialed payload is only seen when metadata is missing or empty.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val notif = remoteMessage.notification
        // The log line prints "null" for a data-only push, otherwise the title and body of the
        // notification part.
        Log.d(TAG, "FCM message: data=$data notif=${if (notif == null) "null" else "title='${notif.title}' body='${notif.body}'"}")

        val metadataStr = data["metadata"]
        // Defaults to an empty string so both contains checks below are simply false when the
        // message key is absent.
        val messageText = data["message"] ?: ""

        if (metadataStr != null && metadataStr.isNotEmpty()) {
            // Call push carrying metadata.
            if (messageText.contains("Incoming call", ignoreCase = true)) {
                Log.d(TAG, "Storing pending push action for JS (open_call)")
                // Recorded before the activity start below, so whatever reads the pending action
                // when MainActivity comes up already finds open_call set.
                VoicePnManager.setPendingPushAction(this, "open_call", metadataStr)
                // Done before handing off to super, so any notification later posted on
                // telnyx_voice_calls uses the rebuilt channel with the raw ringtone.
                prepareCallChannel()
                kickJs(metadataStr) // app alive → JS gets open_call right away
                bringAppToFront()
                // The Telnyx base class still gets the push after the native steps; the return
                // keeps it out of the message path.
                super.onMessageReceived(remoteMessage)
                return
            }

            // Unlike the other call branches, the missed-call branch never calls super, so the
            // base class does not see these pushes.
            if (messageText.contains("Missed call", ignoreCase = true)) {
                // Missed call: post the native missed-call notification.
                handleMissedCall(metadataStr)
                return
            }

            // Some other push type we don't recognize.
            VoicePnManager.clearPendingPushAction(this)
            // The pending action is cleared first so an earlier open_call is not left behind for a
            // push type that is not handled here.
            super.onMessageReceived(remoteMessage)
            return
        }

        // Non-metadata FCM data payload: dispatch by `data.type`.
        val type = data["type"]
        // Only payloads without call metadata reach this check; any other type value falls through
        // to the message notification.
        if (type == "call_dialed") {
            // Post-call lookup push → persist which line was dialed so the
            // missed-call leg (separate push, different parent_id) can label it.
            val caller = data["caller_number"] ?: ""
            val dialed = data["dialed_number"] ?: ""
            val label = data["dialed_label"] ?: ""
            // Missing keys become empty strings, and storeDialedNumber then drops the record
            // without writing anything.
            storeDialedNumber(caller, dialed, label)
            return
        }

        // Everything else is handled as an SMS push.
        handleSmsMessage(remoteMessage)
    }

    // ---- Dialed-number map (for the missed-call leg) ----
    // Persist "caller X dialed our Y" from the post-call lookup push so a later
    // missed-call push (different parent_call_id) can still label which of our
    // lines they dialed. Survives process death via SharedPreferences.
    private fun storeDialedNumber(caller: String, dialed: String, label: String = "") {
        // Both numbers are required because handleMissedCall matches on the caller and reads back
        // the dialed line; the label is optional.
        if (caller.isEmpty() || dialed.isEmpty()) return
        try {
            // The keys are fixed, so each call_dialed push overwrites the previous one and only
            // the latest caller/line pair is kept. The "at" timestamp feeds the 15-minute
            // freshness check in handleMissedCall, and apply() writes asynchronously.
            getSharedPreferences("t6_dialed", Context.MODE_PRIVATE).edit()
                .putString("caller", caller)
                .putString("dialed", dialed)
                .putString("label", label)
                .putLong("at", System.currentTimeMillis())
                .apply()
            Log.d(TAG, "Stored dialed number $dialed for caller $caller")
            // If a React instance is alive, tell JS right away.
            val reactContext = (application as? ReactApplication)?.reactNativeHost?.reactInstanceManager?.currentReactContext
            // When the push starts a cold process there is no React context yet, so the stored
            // preferences are the only place the pair is kept.
            if (reactContext != null) {
                val emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                if (emitter != null) {
                    val payload = WritableNativeMap().apply {
                        putString("caller", caller)
                        putString("dialed", dialed)
                    }
                    // The JS payload carries caller and dialed only; the label is kept in
                    // preferences but not sent in the event.
                    emitter.emit("T6CallDialed", payload)
                }
            }
        } catch (e: Exception) {
            // Any failure here is only logged, so a bad dialed push never stops the service.
            Log.e(TAG, "storeDialedNumber failed", e)
        }
    }

    // ---- Foreground kick (app alive / backgrounded) ----
    // Fire the open_call event the instant the push arrives.
    // No-op when no React context exists (e.g. the process was killed).
    private fun kickJs(metadataStr: String) {
        try {
            // Returns quietly when the application is not a ReactApplication or no React context
            // is running.
            val reactApp = application as? ReactApplication ?: return
            val reactContext = reactApp.reactNativeHost?.reactInstanceManager?.currentReactContext
                ?: return
            // JSONObject throws on malformed metadata, which lands in the catch below; a missing
            // call_id gives an empty string.
            val callId = JSONObject(metadataStr).optString("call_id")
            // The ?. skips the emit when VoicePnBridgeModule is not registered in the current
            // context.
            reactContext.getNativeModule(VoicePnBridgeModule::class.java)?.emitCallActionEvent("open_call", callId)
            Log.d(TAG, "Kicked JS open_call at push time (app alive)")
        } catch (e: Exception) {
            Log.e(TAG, "JS kick at push time failed", e)
        }
    }

    // ---- Bring app to front on incoming call ----
    // Background activity starts may be blocked by the system. If we're blocked
    // we simply don't start the activity — the heads-up notification stays on
    // screen; we must never crash over it.
    private fun bringAppToFront() {
        try {
            // NEW_TASK is required because a Service has no task of its own; REORDER_TO_FRONT
            // brings an existing MainActivity forward instead of stacking a new one, and
            // SINGLE_TOP routes the intent to the running instance when it is already on top.
            val launch = Intent(this, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                // The t6_call extra lets MainActivity tell this launch apart from a normal start.
                putExtra("t6_call", true)
            }
            // The system may refuse the start from the background; an exception here is caught so
            // the push handling still finishes.
            startActivity(launch)
            Log.d(TAG, "Requested app bring-to-front for incoming call")
        } catch (e: Exception) {
            Log.e(TAG, "Bring-to-front blocked (heads-up notification remains)", e)
        }
    }

    // ---- Make sure the channel exists and plays our raw ringtone ----
    // Channels are immutable: if telnyx_voice_calls was created earlier with
    // another sound, we delete + recreate so our ringtone takes effect.
    private fun prepareCallChannel() {
        try {
            val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Runs on every incoming-call push; deleting a channel that does not exist is a no-op,
            // so the first call also works.
            mgr.deleteNotificationChannel("telnyx_voice_calls")

            // Points at res/raw/ringtone in this package.
            val soundUri = Uri.parse("android.resource://$packageName/raw/ringtone")
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // IMPORTANCE_HIGH lets the call notification show as heads-up; the ringtone usage
            // attributes route the sound like a phone ring.
            val ch = NotificationChannel(
                "telnyx_voice_calls",
                "Voice calls",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                setSound(soundUri, attrs)
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            // Recreates the channel under the same id, now carrying the ringtone, vibration and
            // public lock-screen visibility.
            mgr.createNotificationChannel(ch)
        } catch (e: Exception) {
            Log.e(TAG, "Call channel prep failed", e)
        }
    }

    /**
     * Order of steps: prune old keys, drop the push if the ongoing-call notification is live, parse
     * metadata, fill the dialed line from preferences, build the "via" line, dedupe by key, then
     * record the key, clear pending state, store the JS marker, cancel the incoming notification
     * and post. The ghost check and the dedupe both return before anything is posted.
     */
    private fun handleMissedCall(metadataStr: String) {
        // --- Dedupe by parent_call_id (repeated pushes for the same call
        //     trigger this same branch; without this we'd stack duplicates).
        val now = System.currentTimeMillis()
        // Prune entries older than 2 hours.
        seenMissedParents.entries.removeIf { now - it.value > 2 * 60 * 60 * 1000L }
        // One manager serves the live-call check, both cancels and the final post.
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Ghost check: a push landing on top of an ACTIVE call looks like a miss.
        // If our ongoing notification is currently live, the call is in progress:
        // swallow the push, don't post a missed card, don't let JS log a miss.
        // A still-shown incoming-call notification is the unanswered ring of a
        // real miss; it is cancelled below.
        try {
            // activeNotifications lists only this app's own posted notifications, so only the
            // ongoing-call id is looked for.
            val active = mgr.activeNotifications
            var callInProgress = false
            for (sb in active) {
                if (sb.id == TELNYX_ONGOING_NOTIFICATION_ID) {
                    callInProgress = true
                    break
                }
            }
            // This returns before the key is recorded, so a later push for the same call, after
            // the call notification is gone, is still handled as a miss.
            if (callInProgress) {
                Log.d(TAG, "Call in progress — ghost missed push swallowed")
                VoicePnManager.clearPendingPushAction(this)
                return
            }
        } catch (e: Exception) {
            // If the check throws, the push is handled as a real missed call.
            Log.e(TAG, "Active-notification check failed", e)
        }
        // All fields start empty; a JSONObject parse failure throws before any assignment, so they
        // all stay empty and the notification falls back to "Unknown caller".
        var callerName = ""
        var parentCallId = ""
        var callerNumber = ""
        var ourNumber = ""
        var ourLabel = ""
        try {
            // optString returns an empty string for missing keys, so each field is either the sent
            // text or empty.
            val obj = JSONObject(metadataStr)
            parentCallId = obj.optString("parent_call_id")
            callerName = obj.optString("caller_name")
            callerNumber = obj.optString("caller_number")
            ourNumber = obj.optString("our_number")
            ourLabel = obj.optString("our_label")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse missed-call metadata", e)
        }

        // --- Recover our dialed line from the persisted map when the missed push
        //     didn't carry it. Matches on caller ONLY (last 10 digits) with a SHORT
        //     freshness window, since the two legs may carry different parent_call_ids.
        if (ourNumber.isEmpty() && callerNumber.isNotEmpty()) {
            try {
                val prefs = getSharedPreferences("t6_dialed", Context.MODE_PRIVATE)
                // A missing "at" reads as 0, so age equals now and the record can never count as
                // fresh.
                val age = now - prefs.getLong("at", 0L)
                // Compares the last 10 digits only, so "+1 (555) 010-2030" and "5550102030" both
                // become "5550102030" and match.
                fun lastTenDigits(s: String) = s.filter { it.isDigit() }.takeLast(10)
                // FRESH only (15 min): a stale map never matches.
                val fresh = age < 15L * 60 * 1000 && lastTenDigits(prefs.getString("caller", "") ?: "") == lastTenDigits(callerNumber)
                // Needs both a record under 900,000 ms old and a matching caller; a label sent in
                // the push is never replaced by the stored one.
                if (fresh) {
                    ourNumber = prefs.getString("dialed", "") ?: ""
                    if (ourLabel.isEmpty()) ourLabel = prefs.getString("label", "") ?: ""
                }
            } catch (_: Exception) {}
        }

        // With label "Sales" and number "15550102030" this gives "via Sales · (555) 010-2030";
        // with neither, no sub-text is set.
        var subText = ""
        if (ourLabel.isNotEmpty() && ourNumber.isNotEmpty()) {
            subText = "via $ourLabel · ${fmtUsPhone(ourNumber)}"
        } else if (ourLabel.isNotEmpty()) {
            subText = "via $ourLabel"
        } else if (ourNumber.isNotEmpty()) {
            subText = "via ${fmtUsPhone(ourNumber)}"
        }
        // Key by parent_id when present; fall back to a 2-minute-bucketed
        // caller@bucket. NEVER the bare caller number — a later call from the
        // same number would be wrongly swallowed.
        val key = if (parentCallId.isNotEmpty()) parentCallId else "$callerNumber@${now / 120000}"
        // The bucket is now / 120000, so at now = 240,500 the fallback key is "<caller>@2"; two
        // pushes from one caller in the same two-minute bucket count as one. A duplicate still
        // cancels the incoming notification, but posts nothing and adds no marker.
        if (seenMissedParents.containsKey(key)) {
            Log.d(TAG, "Duplicate missed push swallowed for $key")
            // Still clean up the stale incoming notification if it's around.
            mgr.cancel(TELNYX_CALL_NOTIFICATION_ID)
            return
        }
        // Recorded before posting, so repeats are swallowed until the prune removes the key after
        // 7,200,000 ms.
        seenMissedParents[key] = now
        // Clear stale pending push actions
        VoicePnManager.clearPendingPushAction(this)

        // --- Add missed-call marker to pending VoIP push for JS thread logging ---
        addMissedCallMarker(metadataStr)

        // --- Dismiss the stale incoming-call notification ---
        mgr.cancel(TELNYX_CALL_NOTIFICATION_ID)

        // --- Ensure channel exists ---
        val chanId = "t6_missed_calls"
        // Creating a channel that already exists does not change its importance, so this call is
        // cheap to repeat on every miss.
        val channel = NotificationChannel(chanId, "Missed calls", NotificationManager.IMPORTANCE_HIGH)
        mgr.createNotificationChannel(channel)

        // --- Tap intent: open app ---
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            // CLEAR_TOP finishes activities above an existing instance of the launch activity so
            // the tap lands on it.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // A fixed request code of 1 means every missed-call notification shares one PendingIntent,
        // which UPDATE_CURRENT refreshes each time.
        val contentIntent = PendingIntent.getActivity(
            this, 1, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Fall back to the caller's number when no name was sent.
        if (callerName.isEmpty()) callerName = callerNumber

        // --- Build and show notification ---
        val notif = NotificationCompat.Builder(this, chanId)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle("Missed call")
            .setContentText(if (callerName.isNotEmpty()) callerName else "Unknown caller")
            .apply { if (subText.isNotEmpty()) setSubText(subText) }
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setContentIntent(contentIntent)
            .build()

        // The id comes from the current time: now % 100000 + 2000 lies in 2000..101999, so a time
        // ending in 123456 gives 25456. Separate misses therefore get separate entries instead of
        // replacing one another.
        mgr.notify((now % 100000).toInt() + 2000, notif)
        Log.d(TAG, "Missed call notification posted with app icon for $callerName")
    }

    /**
     * Append a missed-call marker to the pending VoIP push, stored as a JSON
     * array, so JS can recreate the call log entry in the conversation thread.
     */
    private fun addMissedCallMarker(metadataStr: String) {
        // The stored value is read as a JSON array; if it is absent, malformed or not an array, a
        // fresh array replaces it and earlier markers are dropped. Malformed metadata makes
        // JSONObject throw at the put, so nothing is stored.
        try {
            val existing = VoicePnManager.getPendingVoipPush(this)
            val arr = try {
                if (existing != null) JSONArray(existing) else JSONArray()
            } catch (e: Exception) {
                JSONArray()
            }
            arr.put(JSONObject(metadataStr))
            VoicePnManager.setPendingVoipPush(this, arr.toString())
            Log.d(TAG, "Missed call marker stored for JS thread log")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to store missed call marker", e)
        }
    }

    /** Format a phone string to US display format: (XXX) XXX-XXXX */
    private fun fmtUsPhone(p: String): String {
        // Strips everything but digits, so "+1 (202) 555-0143" becomes "12025550143", loses its
        // leading 1 and is shown as "(202) 555-0143".
        var digits = p.filter { it.isDigit() }
        if (digits.length == 11 && digits.startsWith("1")) digits = digits.substring(1)
        if (digits.length == 10)
            return "(${digits.substring(0, 3)}) ${digits.substring(3, 6)}-${digits.substring(6)}"
        // Any other digit count returns the input unchanged, so non-US numbers keep their original
        // text.
        return p
    }

    /**
     * Hook from TelnyxFirebaseMessagingService; here it reuses the same message path that
     * onMessageReceived uses for unrecognized pushes.
     */
    override fun handleNonTelnyxMessage(remoteMessage: RemoteMessage) {
        // Data push from the same Firebase project: route it to the SMS handler.
        handleSmsMessage(remoteMessage)
    }

    // ---- SMS / messaging notification ----
    // Post our own notification so SMS arrivals stay visible to the user.
    private fun handleSmsMessage(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        Log.d(TAG, "SMS push data: $data")

        // Title — any key the backend might send.
        // Falls through to remoteMessage.notification?.title for the
        // notification-payload shape.
        var senderName = data["title"]
            ?: data["sender"]
            ?: data["contact_name"]
            ?: data["from_name"]
            ?: remoteMessage.notification?.title
            ?: ""

        // Body — same pattern, broadest possible key list.
        var messageText = data["message"]
            ?: data["text"]
            ?: data["sms"]
            ?: data["body"]
            ?: remoteMessage.notification?.body
            ?: ""

        // If the body arrived as a JSON object string, try unwrapping it.
        if (messageText.trim().startsWith("{")) {
            // Prefers the inner "body", then "message"; e.g. {"title":"Front desk","body":"hi"}
            // shows "hi" from "Front desk". When both are empty the raw JSON text is kept.
            try {
                val parsed = JSONObject(messageText)
                val inner = parsed.optString("body", parsed.optString("message", ""))
                if (inner.isNotEmpty()) messageText = inner
                // If title was empty, take the JSON's title
                if (senderName.isEmpty()) {
                    senderName = parsed.optString("title", "")
                }
            } catch (e: Exception) {
                // Not JSON — leave messageText as-is
            }
        }

        // Last-ditch: if every key came up empty but the data map has values,
        // use the largest non-blank one, else a generic text.
        if (messageText.isEmpty() && data.isNotEmpty()) {
            // Takes the longest value that is not blank and does not start with "@"; if none
            // qualifies, "New message" is shown.
            val biggest = data.values
                .filter { it.isNotBlank() && !it.startsWith("@") }
                .maxByOrNull { it.length }
            messageText = biggest ?: "New message"
        }

        // The sender falls back to a fixed label so the title and Person name are never empty.
        val from = senderName.ifEmpty { "T6" }
        // Reached only when the data map is empty and there is no notification body either.
        if (messageText.isEmpty()) {
            Log.d(TAG, "SMS push had an empty payload — nothing to show")
            return
        }

        // Suppress native post when the app is in the FOREGROUND, where the
        // in-app banner shows the text. Background / killed: native post
        // covers the OS-level gap.
        try {
            // A foreground match returns before any channel or notification work.
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            @Suppress("DEPRECATION")
            val procs = activityManager.runningAppProcesses
            // A null process list counts as not foreground, so the notification is posted.
            if (procs != null) {
                for (p in procs) {
                    // IMPORTANCE_FOREGROUND = 100. Process name match guards
                    // against another of our processes being foreground.
                    if (p.processName == packageName &&
                        p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Log.d(TAG, "App in foreground — in-app banner owns this text, native post skipped")
                        return
                    }
                }
            }
        } catch (e: Exception) {
            // Process enumeration failed. Fall through to the native post as
            // the safe default — better to duplicate than lose the only
            // visible signal.
        }

        // Sub-text line: shows which T6 line received the text.
        val fromPhone = data["contact_phone"] ?: data["from"] ?: data["phone"] ?: data["number"] ?: data["sender"] ?: ""
        // The contact number chain ends with "sender", the same key tried second for the title, so
        // a bare sender value can serve as both name and number. The line number tries our_number,
        // then to, then our.
        val ourNumber = data["our_number"] ?: data["to"] ?: data["our"] ?: ""
        val ourLabel  = data["our_label"] ?: ""
        // Same three-case "via" format as the missed-call notification.
        var subText = ""
        if (ourLabel.isNotEmpty() && ourNumber.isNotEmpty()) {
            subText = "via $ourLabel · ${fmtUsPhone(ourNumber)}"
        } else if (ourLabel.isNotEmpty()) {
            subText = "via $ourLabel"
        } else if (ourNumber.isNotEmpty()) {
            subText = "via ${fmtUsPhone(ourNumber)}"
        }

        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "t6_messages"
        // No sound is set, so the channel keeps the system default; recreating it on each post
        // leaves its importance unchanged.
        val channel = NotificationChannel(channelId, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        mgr.createNotificationChannel(channel)

        // Stable id per contact number so multiple texts from the same
        // number update one entry.
        // The hash is masked non-negative, taken mod 100000 and shifted by 5000, giving
        // 5000..104999. A hash of -7 masks to 2147483641, giving 83641 + 5000 = 88641. The same
        // contact number always gets the same id.
        val notifId = (fromPhone.hashCode() and 0x7fffffff) % 100000 + 5000

        // Tap → open MainActivity with the conversation pre-targeted.
        val tapIntent = Intent(this, MainActivity::class.java).apply {
            // The custom action and notifId request code give each contact its own tap
            // PendingIntent; UPDATE_CURRENT swaps in the newest extras.
            action = "com.peltato.ping.OPEN_SMS"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("sms_from", fromPhone)
            putExtra("our_number", ourNumber)
            putExtra("contact_name", from)
        }
        // Request codes notifId, notifId + 1 and notifId + 2 keep the tap, reply and dismiss
        // intents of one contact from overwriting each other.
        val tapPi = PendingIntent.getActivity(
            this, notifId, tapIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Reply action — RemoteInput so the heads-up shows a text field
        // inline. Handled in the background by T6SmsReplyReceiver.
        val replyIntent = Intent(this, T6SmsReplyReceiver::class.java).apply {
            action = "com.peltato.ping.SMS_REPLY"
            putExtra("to", fromPhone)       // where to send (contact)
            putExtra("from", ourNumber)     // from which T6 line (may be empty)
            putExtra("title", from)
            // The receiver gets notifId so it can act on this exact notification entry.
            putExtra("notif_id", notifId)
        }
        // FLAG_MUTABLE — RemoteInput splices the user's typed text into
        // the intent read on the receiving side; an immutable PendingIntent
        // would deliver no text.
        val replyPi = PendingIntent.getBroadcast(
            this, notifId + 1, replyIntent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Icon 0 means the action has no icon; the receiver has to read the typed text under the
        // same "key_sms_reply" key.
        val replyAction = NotificationCompat.Action.Builder(0, "Reply", replyPi)
            .addRemoteInput(
                RemoteInput.Builder("key_sms_reply")
                    .setLabel("Reply")
                    .build()
            )
            .build()

        // Dismiss action — clears the notification.
        val dismissIntent = Intent(this, T6SmsReplyReceiver::class.java).apply {
            action = "com.peltato.ping.SMS_DISMISS"
            putExtra("notif_id", notifId)
        }
        val dismissPi = PendingIntent.getBroadcast(
            this, notifId + 2, dismissIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The dismiss intent is immutable because it carries only the notification id and needs no
        // filled-in text.
        val dismissAction = NotificationCompat.Action.Builder(0, "Dismiss", dismissPi).build()

        // Messaging style — gives the heads-up notification a chat-bubble look.
        val sender = Person.Builder().setName(from).build()
        val you    = Person.Builder().setName("You").build()
        // The style holds one message per post, so a new text from the same contact replaces the
        // shown message instead of adding to a thread.
        val msgStyle = NotificationCompat.MessagingStyle(you).addMessage(messageText, System.currentTimeMillis(), sender)

        // Title and text duplicate the style contents for devices or views that do not render
        // MessagingStyle.
        val notif = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(from)
            .setContentText(messageText)
            .setStyle(msgStyle)
            .apply { if (subText.isNotEmpty()) setSubText(subText) }
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(tapPi)
            .addAction(replyAction)
            .addAction(dismissAction)
            .build()

        // Posting under an id already showing replaces that entry, which is what groups texts by
        // contact.
        mgr.notify(notifId, notif)
        Log.d(TAG, "SMS notification posted for $from")
    }
}
