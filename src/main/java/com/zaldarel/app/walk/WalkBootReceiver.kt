/*
 * Re-arms walk tracking after a boot, a locked boot or an app update, but only when the service's
 * enabled flag is set; null intents and other actions are ignored.
 */
package com.zaldarel.app.walk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class WalkBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val action = intent?.action ?: return
    if (action != Intent.ACTION_BOOT_COMPLETED &&
      action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
      action != Intent.ACTION_MY_PACKAGE_REPLACED
    ) return
    if (!ZaldarelWalkService.isEnabledFlag(context)) {
      Log.d(TAG, "boot/upgrade: walk tracking not enabled, skipping")
      return
    }
    Log.i(TAG, "boot/upgrade ($action): re-arming walk tracking service")
    // A start failure is only logged, so the broadcast is not failed by it.
    try {
      ZaldarelWalkService.start(context.applicationContext, ZaldarelWalkService.ACTION_BOOT)
    } catch (e: Throwable) {
      Log.w(TAG, "failed to start service after boot: ${e.message}")
    }
  }

  companion object {
    private const val TAG = "WalkBootReceiver"
  }
}
