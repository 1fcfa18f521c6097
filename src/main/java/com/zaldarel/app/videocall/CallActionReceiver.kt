package com.zaldarel.app.videocall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/** Handles the decline action of the incoming-call notification. goAsync keeps
 *  the receiver alive for 3 s after the decline has been handed off. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_DECLINE -> {
                // With no call id the broadcast is ignored and goAsync is never called.
                val callId = intent.getStringExtra(IncomingCall.EXTRA_CALL) ?: return
                val pending = goAsync()
                try {
                    IncomingCall.decline(context, callId)
                } finally {
                    // The finish runs in finally, so the pending result is finished even if
                    // decline throws. It is held 3 s longer to keep the receiver alive.
                    Handler(Looper.getMainLooper()).postDelayed({ pending.finish() }, 3000)
                }
            }
        }
    }

    companion object {
        const val ACTION_DECLINE = "com.zaldarel.app.videocall.DECLINE"
    }
}
