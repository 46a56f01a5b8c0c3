package com.peltato.ping

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import androidx.core.app.NotificationCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket

import org.json.JSONObject

/**
 * Native call helpers for T6: brings the app to the foreground for a call,
 * posts the ringing banner and the ongoing-call notification, reports the
 * lock state to JS, and catches OAuth redirects on a loopback port.
 *
 * Also exposes setCallLockscreen so JS can toggle the lock-screen call mode
 * on MainActivity during an active or ringing call.
 */
class T6BringToFrontModule(private val reactCtx: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactCtx) {

    override fun getName(): String = "T6BringToFront"

    @ReactMethod
    fun setCallLockscreen(on: Boolean) {
        // Does nothing unless the current activity is MainActivity. The change runs on the UI
        // thread because React methods are called off it.
        val activity = reactCtx.currentActivity as? MainActivity ?: return
        activity.runOnUiThread { activity.setCallLockscreen(on) }
    }

    /**
     * Bring the existing T6 task to the foreground.
     */
    @ReactMethod
    fun bringToFront() {
        try {
            val intent = Intent(reactCtx, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                // Hint so JS can recognise it as a call launch.
                putExtra("t6_call", true)
            }
            // NEW_TASK is needed to start an activity from a non-activity context.
            reactCtx.startActivity(intent)
            Log.d("T6BringToFront", "App brought to front for incoming call")
        } catch (e: Exception) {
            // The activity start can be blocked; log and move on.
            Log.e("T6BringToFront", "Bring-to-front blocked", e)
        }
    }

    /**
     * Cancel both the Telnyx built-in notification and the T6 ringing banner.
     */
    @ReactMethod
    fun dismissCallBanner() {
        try {
            com.telnyx.react_voice_commons.TelnyxNotificationHelper.hideNotificationFromContext(reactCtx)
            val nm = reactCtx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            nm.cancel(BANNER_ID)
        } catch (e: Exception) {
            Log.e("T6BringToFront", "dismissCallBanner failed", e)
        }
    }

    /**
     * Call-ended reconcile: clears the ongoing-call state and cancels the
     * ringing banner, the Telnyx SDK notifications and the T6 ongoing banner.
     */
    @ReactMethod
    fun dismissOngoingCall() {
        // Cleared before cancelling so the delayed re-posts from showOngoingCall find it false and
        // do not bring the notification back.
        ongoingLive = false
        ongoingSince = 0L
        try {
            com.telnyx.react_voice_commons.TelnyxNotificationHelper.hideNotificationFromContext(reactCtx)
            val nm = reactCtx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            nm.cancel(BANNER_ID)             // incoming-call banner
            nm.cancel(SDK_RINGING_ID)        // Telnyx SDK call notification
            nm.cancel(SDK_ONGOING_ID)        // Telnyx SDK ongoing-call slot (also used by showOngoingCall)
            nm.cancel(ONGOING_ID)            // T6 ongoing banner
        } catch (e: Exception) {
            Log.e("T6BringToFront", "dismissOngoingCall failed", e)
        }
    }

    /**
     * USER_PRESENT means unlocked and SCREEN_OFF means locked. SCREEN_ON asks the keyguard,
     * because the screen can turn on while still locked.
     */
    private val lockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val locked = when (intent.action) {
                Intent.ACTION_USER_PRESENT -> false
                Intent.ACTION_SCREEN_OFF -> true
                else -> try {
                    (context.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager).isKeyguardLocked
                } catch (e: Exception) {
                    // When the state can't be read, it is reported as locked, the same default
                    // isDeviceLocked uses.
                    true
                }
            }
            try {
                val p = WritableNativeMap()
                p.putBoolean("locked", locked)
                reactCtx.getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("T6LockState", p)
            } catch (e: Exception) {}
        }
    }

    /**
     * Posts the high-importance ringing banner with Answer and Decline
     * actions.
     */
    @ReactMethod
    fun showCallBanner(callerName: String, callerNumber: String, ourNumber: String, callId: String) {
        try {
            val nm = reactCtx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

            // Custom ringtone from res/raw, applied through the channel sound.
            val ringtoneUri = android.net.Uri.parse(
                "android.resource://" + reactCtx.packageName + "/raw/ringtone"
            )
            val ringAttrs = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Android keeps the sound, vibration and importance of an existing channel ID.
            // Changing the ringtone therefore only affects installs where this channel does not
            // exist yet.
            val ch = android.app.NotificationChannel(BANNER_CHANNEL, "Incoming calls", android.app.NotificationManager.IMPORTANCE_HIGH)
            ch.setSound(ringtoneUri, ringAttrs)
            ch.enableVibration(true)
            ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(ch)

            // Content tap → open the call UI.
            val contentIntent = Intent(reactCtx, MainActivity::class.java).apply {
                // REORDER_TO_FRONT with SINGLE_TOP reuses the running MainActivity, which then
                // gets these extras through onNewIntent.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("call_id", callId)
                putExtra("action", "open_call")
            }
            // Request codes 11–15 are kept distinct. Extras don't count in Intent matching, so the
            // content and Answer intents to MainActivity would otherwise share one PendingIntent.
            // FLAG_UPDATE_CURRENT makes the newest call's extras replace the older ones.
            val contentPI = PendingIntent.getActivity(
                reactCtx, 11, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Payload for the action receivers.
            val payload = JSONObject()
            payload.put("call_id", callId)
            payload.put("caller_name", callerName)
            payload.put("caller_number", callerNumber)
            val metaStr = payload.toString()

            // ANSWER — launch MainActivity flagged as a banner answer, carrying
            // the call id and metadata.
            val answerIntent = Intent(reactCtx, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("t6_call", true)
                putExtra("t6_banner_answer", true)
                putExtra("t6_call_id", callId)
                putExtra("t6_metadata", metaStr)
            }
            val answerPI = PendingIntent.getActivity(
                reactCtx, 12, answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // DECLINE — broadcast to the banner receiver.
            val declineIntent = Intent(reactCtx, T6CallBannerReceiver::class.java).apply {
                action = "com.peltato.ping.BANNER_DECLINE"
                putExtra("call_id", callId)
                putExtra("metadata", metaStr)
            }
            val declinePI = PendingIntent.getBroadcast(
                reactCtx, 13, declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Title/body: the name (falling back to the number) and, when
            // known, the number that was called, on separate lines in BigText.
            val displayName = when {
                callerName.isNotEmpty() -> callerName
                callerNumber.isNotEmpty() -> callerNumber
                else -> ""
            }
            // ourNumber "+15550100" gives the body "Alice\nTo your number · +15550100".
            val toLine = if (ourNumber.isNotEmpty()) "To your number · $ourNumber" else ""
            val body = if (toLine.isNotEmpty()) "$displayName\n$toLine" else displayName

            // ongoing(true) + autoCancel(false): it can't be swipe-dismissed.
            val notif = NotificationCompat.Builder(reactCtx, BANNER_CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Incoming call")
                .setContentText(displayName)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(contentPI)
                .addAction(0, "Answer", answerPI)
                .addAction(0, "Decline", declinePI)
                .build()

            // Fixed ID, so a new ringing banner replaces the previous one instead of stacking.
            nm.notify(BANNER_ID, notif)
            Log.d("T6BringToFront", "Ringing banner posted for $displayName")
        } catch (e: Exception) {
            Log.e("T6BringToFront", "showCallBanner failed", e)
        }
    }

    /**
     * Sticky "call in progress" notification with a Hang up action and the
     * line the call is on. ongoing=true so it can't be swiped away.
     */
    @ReactMethod
    fun showOngoingCall(callerName: String, callerNumber: String, ourNumber: String, callId: String) {
        try {
            val nm = reactCtx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // Start the call-window timer only when a new call goes live.
            if (!ongoingLive) {
                ongoingSince = System.currentTimeMillis()
            }
            ongoingLive = true
            // Posts into the SDK's ongoing slot, and only while the call is live.
            val post = {
                if (ongoingLive) {
                    // Posting under SDK_ONGOING_ID replaces whatever notification this app already
                    // has in that slot.
                    nm.notify(SDK_ONGOING_ID, buildOngoingNotification(reactCtx, callerName, callerNumber, ourNumber))
                }
            }
            // Keeps a single ongoing notification: the T6 slot is cleared in favour of the SDK
            // slot.
            nm.cancel(ONGOING_ID)
            post()
            // Re-assert the notification across a settle window; each re-post
            // rechecks ongoingLive.
            val h = android.os.Handler(android.os.Looper.getMainLooper())
            // These run outside the try, so their own catch keeps an exception from reaching the
            // main looper. They post nothing once dismissOngoingCall has cleared ongoingLive.
            h.postDelayed({ try { post() } catch (e: Exception) {} }, 1500)
            h.postDelayed({ try { post() } catch (e: Exception) {} }, 5000)
            Log.d("T6BringToFront", "Ongoing-call notification posted (slot $SDK_ONGOING_ID)")
        } catch (e: Exception) {
            Log.e("T6BringToFront", "showOngoingCall failed", e)
        }
    }

    /** JS-readable record of the most recent outbound dial. */
    @ReactMethod
    fun getDialedNumber(promise: Promise) {
        try {
            val prefs = reactCtx.getSharedPreferences("t6_dialed", Context.MODE_PRIVATE)
            val out = WritableNativeMap()
            out.putString("caller", prefs.getString("caller", "") ?: "")
            out.putString("dialed", prefs.getString("dialed", "") ?: "")
            // ms timestamp sent as a double because the bridge map has no long type; 0 means
            // nothing was recorded.
            out.putDouble("at", prefs.getLong("at", 0L).toDouble())
            promise.resolve(out)
        } catch (e: Exception) {
            // Failures resolve null rather than rejecting, so JS needs no error path.
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun hideCallBanner() {
        try {
            val nm = reactCtx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            nm.cancel(BANNER_ID)
        } catch (e: Exception) { }
    }

    /** Store the session server and token in shared preferences. */
    @ReactMethod
    fun setSession(serverUrl: String, token: String) {
        try {
            // apply() writes in the background; a read right after this in the same process still
            // sees the new values.
            reactCtx.getSharedPreferences("t6_session", Context.MODE_PRIVATE)
                .edit().putString("server", serverUrl).putString("token", token).apply()
        } catch (e: Exception) { }
    }

    @ReactMethod
    fun clearSession() {
        try {
            reactCtx.getSharedPreferences("t6_session", Context.MODE_PRIVATE).edit().clear().apply()
        } catch (e: Exception) { }
    }

    // ── OAuth loopback catcher (native) ──
    // Listens on a 127.0.0.1 port; the browser is redirected back to
    // localhost with ?code=… — we catch it here, answer with a "Return to T6"
    // page, and hand the code back to JS.
    @Volatile private var oauthServer: ServerSocket? = null

    @ReactMethod
    fun startOAuthCatcher(port: Int, timeoutMs: Int, label: String, promise: Promise) {
        // Closing an earlier catcher makes its blocked accept throw, so that attempt rejects with
        // OAUTH_CLOSED before this one starts listening on the port.
        try { oauthServer?.close() } catch (e: Exception) {}
        val server = try {
            ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"))
        } catch (e: Exception) {
            promise.reject("OAUTH_LISTEN", "Could not listen on port $port: ${e.message}")
            return
        }
        oauthServer = server
        // Zero or negative means the 600000 ms default (10 minutes). soTimeout applies to each
        // accept, so every stray request restarts the wait.
        val waitMs = if (timeoutMs > 0) timeoutMs else 600000
        server.soTimeout = waitMs
        Thread {
            var done = false
            try {
                while (!done) {
                    var sock: java.net.Socket? = null
                    try {
                        sock = server.accept()
                        // A browser connection that sends nothing for 10 s (an idle speculative
                        // one) is dropped alone; the loop goes back to accept the real request.
                        sock.soTimeout = 10000
                        val reader = BufferedReader(InputStreamReader(sock.getInputStream()))
                        val requestLine = try { reader.readLine() ?: "" } catch (e: java.net.SocketTimeoutException) { continue }
                        // drain the rest of the headers
                        while (true) { val h = reader.readLine() ?: break; if (h.isEmpty()) break }
                        // A closed stream gives an empty request line, which falls back to "/"
                        // with no query and is answered as a stray request.
                        val pathPart = requestLine.split(" ").getOrNull(1) ?: "/"
                        // "GET /cb?code=abc&state=xyz HTTP/1.1" gives pathPart
                        // "/cb?code=abc&state=xyz" and query "code=abc&state=xyz".
                        val query = if (pathPart.contains("?")) pathPart.substringAfter("?") else ""
                        val params = HashMap<String, String>()
                        for (pair in query.split("&")) {
                            val eq = pair.indexOf('=')
                            // Pairs with no '=' or an empty key are skipped. An empty value is
                            // kept. For a repeated key the last one wins. A pair that fails to
                            // decode is dropped alone.
                            if (eq > 0) {
                                try {
                                    params[java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8")] =
                                        java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
                                } catch (e: Exception) {}
                            }
                        }
                        val code = params["code"]
                        val error = params["error"]
                        val out = sock.getOutputStream()
                        // Either key ends the attempt. When both are present, the page shows the
                        // error, but JS still receives both values.
                        if (code != null || error != null) {
                            // A callback has landed — this attempt is finished.
                            if (error != null) writeOAuthPage(out, "$label: not connected", "Google said: $error", true)
                            else writeOAuthPage(out, "Signed in with Google", "Return to T6 to finish connecting $label.", true)
                            // Set before the promise settles so the catch blocks below never
                            // settle it a second time.
                            done = true
                            val result = WritableNativeMap()
                            // Absent keys come back as empty strings, so JS always sees code,
                            // state and error.
                            result.putString("code", code ?: "")
                            result.putString("state", params["state"] ?: "")
                            result.putString("error", error ?: "")
                            promise.resolve(result)
                            // Best-effort: bring T6 forward.
                            try {
                                val intent = Intent(reactCtx, MainActivity::class.java).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                }
                                reactCtx.startActivity(intent)
                            } catch (e: Exception) {}
                        } else {
                            // Stray request (favicon, prefetch) — keep waiting.
                            writeOAuthPage(out, "Waiting for Google…", "This page is T6 waiting for the Google sign-in to finish.", false)
                        }
                    } catch (e: java.net.SocketTimeoutException) {
                        // done guards against rejecting a promise that has already resolved.
                        if (!done) promise.reject("OAUTH_TIMEOUT", "Timed out waiting for the Google sign-in.")
                        return@Thread
                    } catch (e: Exception) {
                        // Socket closed or stray accept error — anything other
                        // than a timeout counts as a cancelled attempt.
                        if (!done) promise.reject("OAUTH_CLOSED", "The sign-in was cancelled.")
                        return@Thread
                    } finally {
                        try { sock?.close() } catch (e: Exception) {}
                    }
                }
            } finally {
                try { server.close() } catch (e: Exception) {}
                // Identity check: a newer catcher may already be stored here, and this thread must
                // not clear it.
                if (oauthServer === server) oauthServer = null
            }
        }.start()
    }

    @ReactMethod
    fun stopOAuthCatcher() {
        // The accept in the worker thread then throws, and that thread rejects its promise with
        // OAUTH_CLOSED.
        try { oauthServer?.close() } catch (e: Exception) {}
        oauthServer = null
    }

    private fun writeOAuthPage(out: java.io.OutputStream, title: String, body: String, showReturn: Boolean) {
        // & is replaced first so the entities added after it are not escaped twice. Quotes are
        // left as they are because the text only goes into element content.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        // Naming the package in the intent: URI limits the return link to this app's t6ping
        // scheme.
        val returnIntent = "intent://oauth-done#Intent;scheme=t6ping;package=${reactCtx.packageName};end"
        val returnLink = if (showReturn) {
            "<a href=\"$returnIntent\" style=\"display:inline-block;margin-top:26px;padding:14px 28px;" +
                "border-radius:14px;background:#d4a574;color:#0a0e13;font-weight:800;text-decoration:none\">" +
                "Return to T6</a>" +
                "<script>setTimeout(function(){location.href='$returnIntent'},400)</script>"
        } else ""
        val html = "<!doctype html><html><head><meta name=viewport content=\"width=device-width,initial-scale=1\">" +
            "<title>T6</title></head><body style=\"margin:0;min-height:100vh;display:flex;align-items:center;" +
            "justify-content:center;background:#0a0e13;color:#f5f1ea;font-family:system-ui,-apple-system,sans-serif\">" +
            "<div style=\"text-align:center;padding:28px;max-width:340px\">" +
            "<div style=\"font-size:20px;font-weight:700\">${esc(title)}</div>" +
            "<div style=\"font-size:14px;opacity:.7;margin-top:10px;line-height:1.45\">${esc(body)}</div>" +
            returnLink + "</div></body></html>"
        val bytes = html.toByteArray(Charsets.UTF_8)
        // Content-Length counts UTF-8 bytes, not characters. "…" is one character but three bytes.
        // Connection: close matches closing the socket after each reply.
        val head = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: ${bytes.size}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.UTF_8))
        out.write(bytes)
        out.flush()
    }

    /** True when the device keyguard is locked. */
    @ReactMethod
    fun isDeviceLocked(promise: Promise) {
        try {
            val km = reactCtx.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager
            promise.resolve(km.isKeyguardLocked)
        } catch (e: Exception) {
            promise.resolve(true)
        }
    }

    override fun invalidate() {
        try {
            // Throws if registration failed in initialize; that case is ignored.
            reactCtx.unregisterReceiver(lockReceiver)
        } catch (e: Exception) { }
        // A reload must not leave the loopback port bound by a listening catcher.
        stopOAuthCatcher()
        super.invalidate()
    }

    override fun initialize() {
        super.initialize()
        try {
            val f = IntentFilter()
            f.addAction(Intent.ACTION_USER_PRESENT)
            f.addAction(Intent.ACTION_SCREEN_OFF)
            f.addAction(Intent.ACTION_SCREEN_ON)
            // SCREEN_ON/SCREEN_OFF reach only receivers registered at runtime. NOT_EXPORTED still
            // receives these system broadcasts.
            androidx.core.content.ContextCompat.registerReceiver(
                reactCtx, lockReceiver, f,
                androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (e: Exception) {
            Log.e("T6BringToFront", "lock receiver registration failed", e)
        }
        // A notification tap on the running activity re-enters onNewIntent.
        reactCtx.addActivityEventListener(object : com.facebook.react.bridge.ActivityEventListener {
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
            override fun onNewIntent(intent: Intent) {
                // Return-to-call: consume the flag so JS navigates back to
                // the live call.
                if (intent.getBooleanExtra("t6_open_call", false)) {
                    // Removing the extra stops consumeOpenCall from firing again for the same
                    // intent. Return-to-call takes precedence over an SMS open in the same intent.
                    intent.removeExtra("t6_open_call")
                    emitSimple("T6OpenCall")
                    return
                }
                // Only sms_from is required; the other two extras fall back to empty strings.
                val phone = intent.getStringExtra("sms_from") ?: return
                intent.removeExtra("sms_from")
                val ourNumber = intent.getStringExtra("our_number") ?: ""
                val name = intent.getStringExtra("contact_name") ?: ""
                emitSmsOpen(phone, ourNumber, name)
            }
        })
    }

    // Small event emits with a timestamp payload.
    private fun emitSimple(event: String) {
        try {
            val p = WritableNativeMap()
            p.putDouble("at", System.currentTimeMillis().toDouble())
            reactCtx.getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(event, p)
        } catch (e: Exception) {
            Log.e("T6BringToFront", "$event emit failed", e)
        }
    }

    private fun emitSmsOpen(phone: String, ourNumber: String, name: String) {
        try {
            val p = WritableNativeMap()
            p.putString("phone", phone)
            p.putString("ourNumber", ourNumber)
            p.putString("name", name)
            p.putDouble("at", System.currentTimeMillis().toDouble())
            reactCtx.getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("T6SmsOpen", p)
            Log.d("T6BringToFront", "SMS open emitted for $phone")
        } catch (e: Exception) {
            Log.e("T6BringToFront", "SMS open emit failed", e)
        }
    }

    // consumeOpenCall/consumeSmsOpen read a pending launch from the current
    // activity's intent. They CLEAR the extras so repeated polls don't re-fire.
    @ReactMethod
    fun consumeOpenCall(promise: Promise) {
        try {
            val intent = reactCtx.currentActivity?.intent
            val fire = intent != null && intent.getBooleanExtra("t6_open_call", false)
            // Cleared only when set, so the poll reports true once per launch.
            if (fire) intent.removeExtra("t6_open_call")
            promise.resolve(fire)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun consumeSmsOpen(promise: Promise) {
        try {
            val intent = reactCtx.currentActivity?.intent
            val phone = intent?.getStringExtra("sms_from") ?: ""
            if (intent == null || phone.isEmpty()) {
                promise.resolve(null)
                return
            }
            val ourNumber = intent.getStringExtra("our_number") ?: ""
            val name = intent.getStringExtra("contact_name") ?: ""
            val out = WritableNativeMap()
            out.putString("phone", phone)
            out.putString("ourNumber", ourNumber)
            out.putString("name", name)
            out.putDouble("at", System.currentTimeMillis().toDouble())
            // Only sms_from is removed. The leftover our_number and contact_name are ignored once
            // it is gone.
            intent.removeExtra("sms_from")
            promise.resolve(out)
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    // Required by RN's NativeEventEmitter (addListener / removeListeners).
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Int) {}

    companion object {
        const val BANNER_ID = 4101
        const val BANNER_CHANNEL = "t6_call_ring"
        const val ONGOING_ID = 4102
        const val ONGOING_CHANNEL = "t6_call_ongoing"
        const val ACTION_CALL_HANGUP = "com.peltato.ping.CALL_HANGUP"

        // Notification IDs used by the Telnyx SDK.
        const val SDK_RINGING_ID = 1001
        const val SDK_ONGOING_ID = 1002

        // Whether the ongoing-call notification may be posted (set by
        // showOngoingCall/dismissOngoingCall). Delayed re-posts recheck it.
        @Volatile var ongoingLive: Boolean = false

        // Start of the current call window (ms, set when ongoingLive flips
        // on); used as the chronometer base.
        @Volatile var ongoingSince: Long = 0L

        fun buildOngoingNotification(
            ctx: Context,
            callerName: String,
            callerNumber: String,
            ourNumber: String
        ): Notification {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // Quiet ongoing-call channel: no sound, no vibration, no badge.
            val ch = android.app.NotificationChannel(
                ONGOING_CHANNEL, "Call in progress",
                android.app.NotificationManager.IMPORTANCE_LOW
            )
            // Low importance with no sound or vibration keeps each re-post silent on top of
            // setOnlyAlertOnce.
            ch.setShowBadge(false)
            ch.setSound(null, null)
            ch.enableVibration(false)
            ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            nm.createNotificationChannel(ch)
            val contentIntent = Intent(ctx, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // Return-to-call: a tap routes to the live call screen.
                putExtra("t6_call", true)
                putExtra("t6_open_call", true)
            }
            val contentPI = PendingIntent.getActivity(
                ctx, 14, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // No call id is attached; the receiver gets only the action.
            val hangupIntent = Intent(ctx, T6CallBannerReceiver::class.java).apply {
                action = ACTION_CALL_HANGUP
            }
            val hangupPI = PendingIntent.getBroadcast(
                ctx, 15, hangupIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Unlike the ringing banner, this falls back to "Call" so the title never ends in an
            // empty name.
            val displayName = when {
                callerName.isNotEmpty() -> callerName
                callerNumber.isNotEmpty() -> callerNumber
                else -> "Call"
            }
            // ourNumber "+15550100" gives "On +15550100 · Tap to return".
            val lineText = if (ourNumber.isNotEmpty()) "On $ourNumber · Tap to return" else "Tap to return to the call"
            // The built-in chronometer keeps the call timer running without
            // per-second re-posts.
            return NotificationCompat.Builder(ctx, ONGOING_CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Call in progress · $displayName")
                .setContentText(lineText)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setWhen(ongoingSince.takeIf { it > 0 } ?: System.currentTimeMillis())
                .setUsesChronometer(true)
                .setContentIntent(contentPI)
                .addAction(0, "Hang up", hangupPI)
                .build()
        }
    }
}
