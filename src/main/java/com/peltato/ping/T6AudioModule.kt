package com.peltato.ping

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Audio helpers for the call screen: speakerphone routing, touch-tone DTMF key
// sounds, and the ringback you hear while a call is dialing. All best-effort
// (wrapped so an Android/audio quirk never crashes the app).
class T6AudioModule(private val reactCtx: ReactApplicationContext) : ReactContextBaseJavaModule(reactCtx) {
  override fun getName() = "T6Audio"

  /**
   * Only these twelve characters map to a tone. '*' and '#' use TONE_DTMF_S and TONE_DTMF_P.
   */
  private val dtmfTones = mapOf(
    '0' to ToneGenerator.TONE_DTMF_0, '1' to ToneGenerator.TONE_DTMF_1, '2' to ToneGenerator.TONE_DTMF_2,
    '3' to ToneGenerator.TONE_DTMF_3, '4' to ToneGenerator.TONE_DTMF_4, '5' to ToneGenerator.TONE_DTMF_5,
    '6' to ToneGenerator.TONE_DTMF_6, '7' to ToneGenerator.TONE_DTMF_7, '8' to ToneGenerator.TONE_DTMF_8,
    '9' to ToneGenerator.TONE_DTMF_9, '*' to ToneGenerator.TONE_DTMF_S, '#' to ToneGenerator.TONE_DTMF_P,
  )
  /**
   * Created lazily on the first tap and reused after that. It is dropped by releaseTones or after
   * a failed tap.
   */
  private var toneGen: ToneGenerator? = null
  private var ringback: MediaPlayer? = null

  private fun audioManager(): AudioManager? =
    reactCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

  // Force the communication mode + speakerphone.
  @ReactMethod
  fun setSpeakerOn(on: Boolean, promise: Promise) {
    try {
      // Rejects and returns when there is no AudioManager; no mode change happens.
      val am = audioManager() ?: return promise.reject("no_audio", "AudioManager unavailable")
      // The mode is forced to MODE_IN_COMMUNICATION on every call, even for on=false, and is never
      // restored here.
      am.mode = AudioManager.MODE_IN_COMMUNICATION
      @Suppress("DEPRECATION")
      am.isSpeakerphoneOn = on
      // Log the immediate read-back; routing is best-effort.
      Log.i("T6Audio", "setSpeakerOn($on) requested (immediate read-back=${am.isSpeakerphoneOn})")
      // Resolves with the requested value, not the read-back.
      promise.resolve(on)
    } catch (e: Exception) {
      Log.e("T6Audio", "setSpeakerOn failed", e)
      promise.reject("speaker_error", e.message, e)
    }
  }

  // Play a real DTMF tone for a keypad digit.
  @ReactMethod
  fun playDtmfTone(digit: String, promise: Promise) {
    try {
      // Only the first character counts, so "12" plays '1'. An empty or unmapped digit resolves
      // false before any generator is created.
      val tone = dtmfTones[digit.firstOrNull()] ?: return promise.resolve(false)
      // Volume 70 on ToneGenerator's 0..100 scale; each tone lasts 150 ms.
      if (toneGen == null) toneGen = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
      toneGen?.startTone(tone, 150)
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w("T6Audio", "playDtmfTone failed", e)
      // Drop a wedged ToneGenerator so the NEXT tap retries with a fresh one.
      try { toneGen?.release() } catch (_: Exception) {}
      toneGen = null
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun releaseTones() {
    try { toneGen?.release() } catch (_: Exception) {}
    toneGen = null
  }

  // Loop the bundled ringback tone for the dialing state.
  @ReactMethod
  fun startRingback(promise: Promise) {
    try {
      // Stops any earlier player first, so two ringback loops never overlap.
      stopRingbackInternal()
      // Set the communication mode; speakerphone routing is left untouched here.
      audioManager()?.let { it.mode = AudioManager.MODE_IN_COMMUNICATION }
      val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
      // Falls back to AUDIO_SESSION_ID_GENERATE when there is no AudioManager.
      val sessionId = audioManager()?.generateAudioSessionId() ?: AudioManager.AUDIO_SESSION_ID_GENERATE
      // create returns null on failure, which resolves false instead of throwing.
      val mp = MediaPlayer.create(reactCtx, R.raw.ringback, attrs, sessionId)
        ?: return promise.resolve(false)
      mp.isLooping = true
      mp.start()
      ringback = mp
      promise.resolve(true)
    } catch (e: Exception) {
      Log.w("T6Audio", "startRingback failed", e)
      stopRingbackInternal()
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun stopRingback() = stopRingbackInternal()

  private fun stopRingbackInternal() {
    ringback?.let {
      // The field is cleared first, so a repeated stop is a no-op. stop and release are guarded
      // separately, so a failing stop still releases.
      ringback = null
      try { it.stop() } catch (_: Exception) {}
      try { it.release() } catch (_: Exception) {}
    }
  }

  // A reload tears the context down: no looping ringback or tone generator outlives it.
  override fun invalidate() {
    stopRingbackInternal()
    releaseTones()
    super.invalidate()
  }

  // Diagnostic: is the audio routed to the loudspeaker (true) or not (false)?
  @ReactMethod
  fun isSpeakerOn(promise: Promise) {
    try {
      // Resolves false when AudioManager is unavailable.
      promise.resolve(audioManager()?.isSpeakerphoneOn ?: false)
    } catch (e: Exception) {
      promise.reject("speaker_error", e.message, e)
    }
  }
}
