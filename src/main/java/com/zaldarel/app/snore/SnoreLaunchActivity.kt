/*
 * Comes up even over the lock screen, passes the intent's reason extra, or "launcher", to
 * SnoreMonitorService.start and logs any failure instead of crashing.
 */
package com.zaldarel.app.snore

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager

/**
 * Short-lived activity that starts the monitoring service and finishes itself after two seconds.
 */
class SnoreLaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // show over the lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setShowWhenLocked(true)
        else @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        val reason = intent?.getStringExtra("reason") ?: "launcher"
        // A failure is only logged, so the delayed finish still runs.
        try { SnoreMonitorService.start(this, reason) }
        catch (t: Throwable) { SnoreConfig.logEvent(this, "launcher: start failed: ${t.javaClass.simpleName}: ${t.message}") }
        // Posted to the main looper, so the activity closes whether or not the start succeeded.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 2000)
    }
}
