/*
 * Posts one high-priority warning notification that a watch SOS reached no caregivers. It
 * registers its channel, builds the notification with a tap action only when the app has a launch
 * intent, and posts it under a fixed id.
 */
package com.zaldarel.app.wear

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Warns the user that a watch SOS alerted nobody because the account has no
 * caregivers set up.
 */
internal fun notifyNoCaregivers(ctx: Context) {
    // Any exception from the system services or from posting is logged here and never reaches the
    // caller.
    runCatching {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists is allowed, so calling this every time is
        // harmless.
        nm.createNotificationChannel(
            NotificationChannel("zaldarel_watch_sos", "Watch SOS", NotificationManager.IMPORTANCE_HIGH),
        )
        // Tapping opens the app when it has a launch intent.
        val openApp = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let { intent ->
            PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        }
        val builder = NotificationCompat.Builder(ctx, "zaldarel_watch_sos")
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Watch SOS could not alert anyone")
            .setContentText("No caregivers are set up for this account. Open ZaldaRel to add one.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Your watch sent an SOS, but no caregivers are set up for this account, so nobody was alerted. Open ZaldaRel to add one.",
            ))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        if (openApp != null) builder.setContentIntent(openApp)
        // Because the id is fixed, a repeat warning replaces the earlier one instead of stacking.
        nm.notify(47120, builder.build())
    }.onFailure { Log.w("ZaldarelWatchSos", "notifyNoCaregivers failed: ${it.message}") }
}
