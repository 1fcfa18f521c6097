package com.zaldarel.app.videocall

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale

/** Incoming-call ringer: alternates a looping ringtone (ALARM stream raised)
 *  with the call's speech line spoken by TTS, until stopped. Every phase change
 *  bumps a generation counter so stale callbacks are ignored. All work runs on
 *  the main looper. */
object CallRinger {
    private const val TAG = "VideoCallRinger"
    // Length of a ringtone phase between spoken lines.
    private const val RING_PHASE_MS = 4000L
    private const val HOLDER = "video_call"

    // Resume ringing if the utterance's completion callback never arrives.
    private const val SPEECH_SAFETY_MS = 7000L

    private var player: MediaPlayer? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false   // set once the TTS engine is initialised and configured
    // Every ring↔speak transition bumps this; onSpeechDone and the safety
    // timeout both require a matching value.
    private var gen = 0
    private var speech = "Doctor is calling!"
    private var wakeLock: PowerManager.WakeLock? = null
    private var vibrator: Vibrator? = null
    private var appCtx: Context? = null
    private var ringing = false
    private var toneGen: ToneGenerator? = null
    private val handler = Handler(Looper.getMainLooper())

    // Fallback when no ringtone could be prepared: an 800 ms tone every 1.2 s.
    private val beep = object : Runnable {
        override fun run() {
            toneGen?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 800)
            handler.postDelayed(this, 1200)
        }
    }

    private val speechAttrs: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()

    fun start(context: Context, call: RingingCall) {
        val app = context.applicationContext
        // Start and stop run on the main looper in posting order, so a stop posted after a start
        // is applied after it.
        handler.post { startOnMain(app, call) }
    }

    fun stop(context: Context) {
        val app = context.applicationContext
        handler.post { stopOnMain(app) }
    }

    private fun startOnMain(ctx: Context, call: RingingCall) {
        // A restart first tears down the previous ring, releasing its player, TTS, wake lock and
        // volume hold.
        if (ringing) stopOnMain(ctx)
        ringing = true
        appCtx = ctx
        speech = call.speech
        val expires = call.ringUntilMs
        // At least 5 s, even if ringUntilMs has already passed. The wake lock's timeout adds
        // another 5 s, so it lapses by itself if stop never comes.
        val remaining = maxOf(5000L, expires - System.currentTimeMillis())
        Log.i(TAG, "start (${remaining / 1000}s)")

        try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zaldarel:videocall")
                .apply { acquire(remaining + 5000) }
        } catch (t: Throwable) {
            Log.w(TAG, "wakelock failed: ${t.message}")
        }

        // The result is ignored. If the raise fails, ringing goes on at the current volume.
        AlarmVolume.raise(ctx, HOLDER)
        // Ringtone first; ToneGenerator is only the fallback.
        if (!preparePlayer(ctx)) {
            try { toneGen = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME) } catch (_: Throwable) {}
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibrator = vm.getDefaultVibrator()
            } else {
                @Suppress("DEPRECATION")
                vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // The pattern is no delay, then 1 s on and 0.8 s off. Repeat index 0 loops it until
            // cancel.
            vibrator?.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 1000, 800), 0),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
        } catch (t: Throwable) {
            Log.w(TAG, "vibrate failed: ${t.message}")
        }

        // The ready flag is set only after a successful init of this engine.
        ttsReady = false
        var ttsRef: TextToSpeech? = null
        // ttsRef lets the init callback tell whether its engine is still the current one. A stop
        // or restart replaces it.
        ttsRef = TextToSpeech(ctx) { status ->
            handler.post {
                val engine = tts
                if (!ringing || engine == null || engine !== ttsRef) return@post
                if (status != TextToSpeech.SUCCESS) {
                    // ttsReady stays false, so speakPhase falls back to ringing.
                    Log.w(TAG, "tts init failed ($status): ring only")
                    return@post
                }
                try {
                    engine.setLanguage(Locale.US)
                    engine.setAudioAttributes(speechAttrs)
                    engine.setSpeechRate(0.95f)
                    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String?) {}
                        override fun onDone(id: String?) = onSpeechDone(id)
                        @Deprecated("Deprecated in Java")
                        override fun onError(id: String?) = onSpeechDone(id)
                        override fun onError(id: String?, code: Int) = onSpeechDone(id)
                    })
                    ttsReady = true
                } catch (t: Throwable) {
                    Log.w(TAG, "tts setup failed: ${t.message}")
                }
            }
        }
        tts = ttsRef
        // The first ring phase is shorter, 2.5 s instead of 4 s.
        ringPhase(2500L)
    }

    // Tries the default ringtone, alarm, fallback ringtone and notification
    // sounds in turn; the first one that prepares is looped.
    private fun preparePlayer(ctx: Context): Boolean {
        val candidates = listOf(
            RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE),
            RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION),
        )
        for (uri in candidates) {
            if (uri == null) continue
            val mp = MediaPlayer()
            try {
                mp.setAudioAttributes(IncomingCall.alarmAttrs)
                mp.setDataSource(ctx, uri)
                mp.isLooping = true
                mp.prepare()
                player = mp
                return true
            } catch (t: Throwable) {
                Log.w(TAG, "player failed for $uri: ${t.message}")
                // A player that failed to prepare is released before the next URI is tried.
                mp.release()
            }
        }
        return false
    }

    /** Plays the ringtone (or the fallback beep), then schedules the speech
     *  phase [phaseMs] later within the current generation. */
    private fun ringPhase(phaseMs: Long = RING_PHASE_MS) {
        if (!ringing) return
        // Each ring phase takes a new generation. The delayed speak runs only if nothing changed
        // phase meanwhile.
        val g = ++gen
        try { player?.start() } catch (_: Throwable) {}
        if (player == null && toneGen != null) {
            // removeCallbacks first, so only one beep loop runs.
            handler.removeCallbacks(beep); handler.post(beep)
        }
        handler.postDelayed({ if (ringing && gen == g) speakPhase() }, phaseMs)
    }

    private fun speakPhase() {
        if (!ringing) return
        val engine = tts
        if (ttsReady && engine != null) {
            gen++        // a fresh utterance id per spoken line
            val g = gen
            try { player?.pause() } catch (_: Throwable) {}
            handler.removeCallbacks(beep)
            val spoke = try {
                // QUEUE_FLUSH drops any earlier line. The id "call<g>" is what onSpeechDone
                // matches against gen.
                engine.speak(speech, TextToSpeech.QUEUE_FLUSH, null, "call$g") == TextToSpeech.SUCCESS
            } catch (_: Throwable) { false }
            if (spoke) {
                // The safety timeout and onDone race. Whichever starts ringPhase first bumps gen,
                // so the other does nothing.
                handler.postDelayed({
                    if (ringing && gen == g) ringPhase()
                }, SPEECH_SAFETY_MS)
                return
            }
        }
        // Reached when TTS is not ready or speak failed. The ringtone was not paused when TTS was
        // not ready.
        ringPhase()
    }

    private fun onSpeechDone(id: String?) {
        // Progress callbacks are posted onto the main looper before touching state. Only the id of
        // the current generation resumes ringing, so late callbacks for older lines are dropped.
        handler.post { if (ringing && id == "call$gen") ringPhase() }
    }

    private fun stopOnMain(ctx: Context) {
        if (!ringing) return
        ringing = false
        gen++            // invalidates onSpeechDone and any pending phase
        Log.i(TAG, "stop")
        handler.removeCallbacks(beep)
        try { player?.stop() } catch (_: Throwable) {}
        player?.release(); player = null
        toneGen?.release(); toneGen = null
        try { tts?.stop(); tts?.shutdown() } catch (_: Throwable) {}
        tts = null; ttsReady = false
        try { vibrator?.cancel() } catch (_: Throwable) {}
        vibrator = null
        // This pairs with the raise in startOnMain. If that raise failed, the holder is unknown
        // and nothing is restored.
        AlarmVolume.release(ctx, HOLDER)
        // A timed acquire can already have lapsed, and releasing a lock that is not held throws.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }
}
