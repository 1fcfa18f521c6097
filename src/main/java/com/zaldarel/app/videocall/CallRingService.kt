package com.zaldarel.app.videocall

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat

/** Foreground service for a ringing call: holds the incoming-call notification
 *  and runs CallRinger. Stops itself at once when there is no current call. */
class CallRingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val call = IncomingCall.current
        // With no current call, stop. START_NOT_STICKY means the system does not restart the
        // service.
        if (call == null) { stopSelf(); return START_NOT_STICKY }
        try {
            val notification = IncomingCall.buildNotification(this, call)
            // From API 29 a foreground service type is passed; this one is a phone call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    IncomingCall.NOTIF_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            } else {
                startForeground(IncomingCall.NOTIF_ID, notification)
            }
        } catch (t: Throwable) {
            // startForeground can be refused; still post the notification.
            Log.w("VideoCall", "startForeground failed: ${t.message}")
            try {
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The fallback uses the same id as the foreground notification, so either form is
                // replaced or cancelled by id IncomingCall.NOTIF_ID.
                nm.notify(IncomingCall.NOTIF_ID, IncomingCall.buildNotification(this, call))
            } catch (_: Throwable) {}
        }
        // The ringer starts even if the foreground start failed.
        CallRinger.start(this, call)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stopping the service is what silences the ringer.
        CallRinger.stop(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Returns false instead of throwing when the system refuses the start.
         */
        fun start(ctx: Context): Boolean = try {
            ContextCompat.startForegroundService(ctx, Intent(ctx, CallRingService::class.java))
            true
        } catch (t: Throwable) {
            // Starting a foreground service can be refused by the system.
            Log.w("VideoCall", "CallRingService start refused: ${t.message}")
            false
        }

        fun stop(ctx: Context) {
            try { ctx.stopService(Intent(ctx, CallRingService::class.java)) } catch (_: Throwable) {}
        }
    }
}
