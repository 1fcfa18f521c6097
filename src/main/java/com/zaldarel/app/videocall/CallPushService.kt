package com.zaldarel.app.videocall

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Push messages: a data message of kind `video_call` rings the call it describes (`call_id`,
 * `caller_name`, `caller_channel`, `speech`, `title`, `message`, `ring_until` in epoch ms). Other
 * kinds are left to the JS side.
 */
class CallPushService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    if (data["kind"] != "video_call") return
    val callId = data["call_id"] ?: return
    val callerName = data["caller_name"] ?: ""
    val call = RingingCall(
      callId = callId,
      callerName = callerName,
      callerChannel = data["caller_channel"] ?: "",
      speech = data["speech"] ?: "$callerName is calling!",
      title = data["title"] ?: "Incoming video call",
      message = data["message"] ?: callerName,
      ringUntilMs = data["ring_until"]?.toLongOrNull() ?: (System.currentTimeMillis() + DEFAULT_RING_MS),
    )
    Log.i("VideoCall", "push: incoming call $callId")
    IncomingCall.ring(applicationContext, call)
  }

  companion object {
    private const val DEFAULT_RING_MS = 60_000L
  }
}
