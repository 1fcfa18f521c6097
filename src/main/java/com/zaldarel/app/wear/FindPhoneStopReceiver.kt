package com.zaldarel.app.wear

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The find-my-phone notification's Stop (tap, dismiss or action): stops the ring. */
class FindPhoneStopReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == FindPhoneRinger.ACTION_STOP) FindPhoneRinger.stop(context)
  }
}
