package com.zaldarel.app.videocall

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Bridge between the native ringing state in [IncomingCall] and JS.
 */
class VideoCallModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "VideoCallNative"

    override fun initialize() {
        super.initialize()
        // Nudge a live JS to drain the pending-action mailbox
        IncomingCall.jsListener = {
            try {
                if (reactContext.hasActiveReactInstance()) {
                    reactContext.getJSModule(
                        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                    ).emit("VideoCallPendingAction", null)
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Cleared so a torn-down context is never used to emit.
     */
    override fun invalidate() {
        IncomingCall.jsListener = null
        super.invalidate()
    }

    /** Drain the button-action mailbox; resolves null when empty. */
    @ReactMethod
    fun takePendingAction(promise: Promise) {
        val pending = IncomingCall.takePending()
        if (pending == null) {
            promise.resolve(null)
            return
        }
        promise.resolve(Arguments.createMap().apply {
            putString("callId", pending.first)
            putString("action", pending.second)
        })
    }

    /** The currently ringing call, for a just-opened JS to render itself into. */
    @ReactMethod
    fun getRingingCall(promise: Promise) {
        val call = IncomingCall.current
        // An expired ring counts as no call, even if current was never cleared.
        if (call == null || call.ringUntilMs <= System.currentTimeMillis()) {
            promise.resolve(null)
            return
        }
        promise.resolve(Arguments.createMap().apply {
            putString("callId", call.callId)
            putString("callerName", call.callerName)
            putString("speech", call.speech)
            // The bridge has no long type; epoch milliseconds stay below 2^53, so the double is
            // exact.
            putDouble("ringUntil", call.ringUntilMs.toDouble())
        })
    }

    /** JS takes over presentation: stop the native ring. */
    @ReactMethod
    fun stopRinging(promise: Promise) {
        IncomingCall.stopRinging(reactContext, "js")
        promise.resolve(true)
    }

    /**
     * Toggles showing the current activity above the lock screen
     * ([IncomingCall.setLockScreenMode]). Resolves false when there is no activity.
     */
    @ReactMethod
    fun setCallMode(on: Boolean, promise: Promise) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.resolve(false)
            return
        }
        // Window and orientation changes must run on the UI thread; the promise resolves only
        // after the change is applied.
        UiThreadUtil.runOnUiThread {
            IncomingCall.setLockScreenMode(activity, on)
            promise.resolve(true)
        }
    }

    /** The saved call-announce volume. */
    @ReactMethod
    fun getAnnounceVolume(promise: Promise) {
        promise.resolve(AnnounceVolume.get(reactContext))
    }

    /** Saves the call-announce volume and resolves the value actually stored. */
    @ReactMethod
    fun setAnnounceVolume(pct: Double, promise: Promise) {
        // Fractions are dropped (49.9 becomes 49). The resolved value is what get reads back, not
        // pct.
        AnnounceVolume.set(reactContext, pct.toInt())
        promise.resolve(AnnounceVolume.get(reactContext))
    }

    /**
     * Plays the reminder chime on the alarm stream at the saved announce volume,
     * so the user can hear the level.
     */
    @ReactMethod
    fun testAnnounceVolume(promise: Promise) {
        // Runs off the calling thread because it blocks for up to 8 seconds while the chime plays.
        Thread {
            // Paired with release in finally under the same "announce-test" tag.
            AlarmVolume.raise(
                reactContext,
                "announce-test",
                AnnounceVolume.get(reactContext),
            )
            try {
                val resId = reactContext.resources.getIdentifier(
                    "reminder_chime", "raw", reactContext.packageName
                )
                // 0 means no such raw resource; nothing plays, but the promise still resolves
                // true.
                if (resId != 0) {
                    val done = CountDownLatch(1)
                    val player = MediaPlayer().apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        // use closes the file descriptor once setDataSource has taken it.
                        reactContext.resources.openRawResourceFd(resId)
                            .use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                        setOnCompletionListener { done.countDown() }
                        prepare()
                        start()
                    }
                    // Bounded wait: a chime that never completes is cut off by release after 8
                    // seconds.
                    done.await(8, TimeUnit.SECONDS)
                    player.release()
                }
                promise.resolve(true)
            } catch (_: Throwable) {
                promise.resolve(false)
            } finally {
                AlarmVolume.release(reactContext, "announce-test")
            }
        }.start()
    }

    /** Whether full-screen intents are allowed; always true before Android 14. */
    @ReactMethod
    fun canUseFullScreenIntent(promise: Promise) {
        val nm = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // canUseFullScreenIntent exists only from API 34.
        promise.resolve(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) nm.canUseFullScreenIntent() else true)
    }

    /**
     * Opens this app's full-screen-intent permission screen, or its notification
     * settings before Android 14.
     */
    @ReactMethod
    fun openFullScreenIntentSettings(promise: Promise) {
        try {
            val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + reactContext.packageName)
                )
            } else {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
            }
            // Required when starting an activity from a non-activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(i)
            promise.resolve(true)
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

    /** Lets the current activity follow the sensor, or pins it to portrait. */
    @ReactMethod
    fun setRotationAllowed(on: Boolean, promise: Promise) {
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.resolve(false)
            return
        }
        UiThreadUtil.runOnUiThread {
            activity.requestedOrientation = if (on)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            promise.resolve(true)
        }
    }

    // NativeEventEmitter bookkeeping; nothing is emitted over these
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Double) {}
}
