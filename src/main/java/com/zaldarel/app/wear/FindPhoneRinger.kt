package com.zaldarel.app.wear

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Wearable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Phone-side ringing for the watch's "find my phone" action: rings loudly on the
 * alarm stream, vibrates and shows a stop notification until stopped or timed out.
 */
object FindPhoneRinger {

    private const val TAG = "ZaldarelFindPhone"
    private const val CHANNEL_ID = "zaldarel_find_phone"
    private const val NOTIF_ID = 47110
    private const val MAX_RING_MS = 60_000L

    /**
     * start and stop post their work to this main-looper handler, so these fields are read and
     * written on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var ringing = false
    private var player: MediaPlayer? = null
    private var toneGen: ToneGenerator? = null
    private var vibrator: Vibrator? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var appContext: Context? = null
    /**
     * -1 means there is no saved volume to restore; stop restores only when this is 0 or more.
     */
    private var savedAlarmVolume = -1
    private var unlockReceiver: BroadcastReceiver? = null
    /**
     * A single worker thread sends the watch messages off the main thread, because Tasks.await
     * blocks. Messages also go out in submit order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun start(context: Context) {
        // The application context is kept so the posted work and autoStop hold no Activity.
        val appCtx = context.applicationContext
        handler.post { startOnMain(appCtx) }
    }

    fun stop(context: Context) {
        val appCtx = context.applicationContext
        handler.post { stopOnMain(appCtx) }
    }

    private fun startOnMain(ctx: Context) {
        appContext = ctx
        // Every start re-arms the 60 s timeout, even while already ringing, so a repeated request
        // extends the ring.
        handler.removeCallbacks(autoStop)
        handler.postDelayed(autoStop, MAX_RING_MS)

        // A repeated start does not stack players, vibration, receivers or wake locks; it only
        // re-arms the wake lock's timeout so the extended ring keeps the CPU awake.
        if (ringing) { wakeLock?.acquire(MAX_RING_MS + 5_000); return }
        ringing = true
        Log.i(TAG, "ringing")

        // Hold the CPU awake: a screen-off ring must keep playing (otherwise Android
        // cuts the MediaPlayer as the CPU sleeps, so the ring "goes away by itself").
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The 65 s timeout is MAX_RING_MS plus 5 s. autoStop fires first at 60 s, and the lock
        // still lapses by itself if stop never runs. Not reference counted, so a re-acquire moves
        // the timeout and one release frees it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zaldarel:findphone")
            .apply { setReferenceCounted(false); acquire(MAX_RING_MS + 5_000) }

        // Deliberately raise the alarm stream to max: an explicit "find my phone"
        // must be heard. The previous volume is restored on stop.
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        runCatching {
            // The volume is read before raising it, so stop can put it back. Any failure resets it
            // to -1 so stop restores nothing.
            savedAlarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
        }.onFailure { Log.w(TAG, "alarm volume not raised: ${it.message}"); savedAlarmVolume = -1 }

        // Play the actual loud ringtone on the ALARM stream (alarm beats silent/DND);
        // fall back to a repeating tone beep if no ringtone can be played.
        if (!startPlayer(ctx)) {
            runCatching {
                toneGen = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME).also {
                    handler.post(beep)
                }
            }.onFailure { Log.w(TAG, "ToneGenerator failed: ${it.message}") }
        }

        // Repeating vibration alongside the sound.
        runCatching {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // The pattern is 0 ms delay, 800 ms on, 400 ms off. Repeat index 0 loops it until
            // cancel().
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 400), 0))
        }.onFailure { Log.w(TAG, "vibrate failed: ${it.message}") }

        // Stop as soon as the phone is unlocked/used: "I'm here" is answered, so the
        // user doesn't have to silence a loud ring with the watch button.
        val receiver = object : BroadcastReceiver() {
            // Stopping here also unregisters this receiver.
            override fun onReceive(c: Context, i: Intent) = stopOnMain(c.applicationContext)
        }
        runCatching {
            ctx.registerReceiver(receiver, IntentFilter(Intent.ACTION_USER_PRESENT))
            // It is stored only after registering succeeds, so stop never unregisters a receiver
            // that was not registered.
            unlockReceiver = receiver
        }.onFailure { Log.w(TAG, "unlock receiver failed: ${it.message}") }

        showNotification(ctx)
    }

    /** Try each default ringtone until one actually starts (some default URIs are
     *  null/unplayable on certain OS builds; fall back instead of ringing silently). */
    private fun startPlayer(ctx: Context): Boolean {
        val candidates = listOf(
            RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM),
            RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE),
            RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION),
        )
        // Alarm sound is tried first, then the ringtone, then the notification sound. The first
        // that prepares and starts is kept.
        for (uri in candidates) {
            if (uri == null) continue
            val mp = MediaPlayer()
            try {
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                mp.setDataSource(ctx, uri)
                mp.isLooping = true
                // prepare() is synchronous, so an unplayable URI throws here and the loop moves on
                // to the next one.
                mp.prepare()
                mp.start()
                player = mp
                return true
            } catch (e: Throwable) {
                Log.w(TAG, "player failed for $uri: ${e.message}")
                // Each failed player is released before the next attempt, so none is left open.
                mp.release()
            }
        }
        return false
    }

    // Auto-stop after MAX_RING_MS so we never ring forever if the watch app died before
    // it could send {"ringing": false}.
    private val autoStop = Runnable { appContext?.let { stopOnMain(it) } }

    fun stopOnMain(ctx: Context) {
        // The timeout is cancelled even when already stopped.
        handler.removeCallbacks(autoStop)
        // A second stop, for example unlock then the watch, returns here, so the watch is told
        // once per ring.
        if (!ringing) return
        ringing = false
        Log.i(TAG, "stopped")

        // Without this, beep keeps re-posting itself every 1.2 s after the ring ends.
        handler.removeCallbacks(beep)
        // stop() can throw in some player states; release() still runs after it.
        runCatching { player?.stop() }
        player?.release(); player = null
        toneGen?.release(); toneGen = null
        vibrator?.cancel(); vibrator = null
        if (savedAlarmVolume >= 0) {
            runCatching {
                (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                    .setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0)
            }
            savedAlarmVolume = -1
        }
        // unregisterReceiver throws for an unregistered receiver; the stop sequence continues past
        // that.
        unlockReceiver?.let { runCatching { ctx.unregisterReceiver(it) } }
        unlockReceiver = null

        // The timed lock may already have lapsed, and releasing an unheld lock throws.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null

        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)

        // Ring stopped on every path (watch, Stop action, phone unlock, auto-stop):
        // tell the watch.
        notifyWatchStopped(ctx)
    }

    /** Fallback beep: an 800 ms tone repeated every 1.2 s. */
    private val beep = object : Runnable {
        override fun run() {
            // An 800 ms tone inside a 1200 ms cycle leaves a 400 ms gap.
            toneGen?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 800)
            // This repeats until stopOnMain removes the callback.
            handler.postDelayed(this, 1200)
        }
    }

    private fun showNotification(ctx: Context) {
        runCatching {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Create the channel lazily on first use.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                // The system keeps an existing channel's importance and sound, so edits here apply
                // only where the channel is not yet created.
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Find my phone", NotificationManager.IMPORTANCE_HIGH)
                        .apply {
                            description = "Shown while the watch is ringing this phone"
                            // The ring itself is the loud part; keep the tap notification quiet.
                            setSound(null, null)
                            enableVibration(false)
                        },
                )
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every show.
            // FLAG_IMMUTABLE is required on Android 12 and later.
            val stopIntent = PendingIntent.getBroadcast(
                ctx,
                0,
                Intent(ctx, FindPhoneStopReceiver::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            // Tapping, dismissing and the Stop action all fire the same stop broadcast.
            val pending = NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(ctx.applicationInfo.icon)
                .setContentTitle("Your watch is ringing this phone")
                .setContentText("Tap to stop")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                // ongoing: cleared by the ring's own stop chain, which cancels it.
                .setOngoing(true)
                .setContentIntent(stopIntent)
                .setDeleteIntent(stopIntent)
                .addAction(0, "Stop", stopIntent)
                .build()
            // The fixed id means a repeat show replaces the notification, and stop cancels it by
            // this id.
            nm.notify(NOTIF_ID, pending)
        }.onFailure { Log.w(TAG, "notification failed: ${it.message}") }
    }

    /** Tell the watch the phone stopped ringing. */
    private fun notifyWatchStopped(ctx: Context) {
        // Tasks.await blocks and throws on the main thread, so this runs on the executor.
        executor.execute {
            try {
                val nodes = Tasks.await(
                    Wearable.getNodeClient(ctx).connectedNodes,
                )
                val payload = "{\"ringing\":false}".toByteArray()
                val messageClient = Wearable.getMessageClient(ctx)
                // Each node has its own try, so one failed send does not skip the rest.
                for (node in nodes) {
                    try {
                        Tasks.await(
                            messageClient.sendMessage(node.id, "/zaldarel/find_phone_state", payload),
                        )
                    } catch (e: Exception) {
                        Log.w(TAG, "state to ${node.id} failed: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "notifyWatchStopped failed: ${e.message}")
            }
        }
    }

    /**
     * This is the action set on the stop PendingIntent in showNotification.
     */
    const val ACTION_STOP = "com.zaldarel.app.wear.FIND_PHONE_STOP"
}
