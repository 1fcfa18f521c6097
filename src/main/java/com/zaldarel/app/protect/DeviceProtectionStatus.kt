package com.zaldarel.app.protect

import android.Manifest
import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zaldarel.app.walk.ZaldarelWalkService

/**
 * Snapshot of everything that decides whether Zaldarel's background collection
 * is reliable on this device. Consumed by [DeviceProtectionModule] (RN bridge).
 *
 * Most checks are wrapped defensively (Throwable catch + sane default) so a
 * vendor-specific quirk in one probe can't make the whole snapshot fail.
 */
object DeviceProtectionStatus {

    /**
     * This must equal the service's fully qualified class name. A rename that misses this string
     * makes walkServiceRunning report false.
     */
    const val WALK_SERVICE_CLASS = "com.zaldarel.app.walk.ZaldarelWalkService"

    /** Collect a status snapshot. Map keys are the contract the RN screen reads. */
    fun collect(context: Context): LinkedHashMap<String, Any?> {
        val pkg = context.packageName
        // A LinkedHashMap keeps insertion order, so the keys reach JS in the order written below.
        val map = LinkedHashMap<String, Any?>()

        val sdk = Build.VERSION.SDK_INT
        map["sdkInt"] = sdk
        map["oem"] = Build.MANUFACTURER ?: "unknown"
        map["deviceModel"] = Build.MODEL ?: "unknown"

        // --- Battery optimization ----------------------------------------------
        map["ignoringBatteryOptimizations"] = try {
            val pmgr = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A missing PowerManager counts as not exempt.
            pmgr?.isIgnoringBatteryOptimizations(pkg) ?: false
        } catch (t: Throwable) { false }

        // --- Data Saver --------------------------------------------------------
        // "enabled" | "disabled" | "whitelisted" | "unknown".
        map["dataSaverStatus"] = try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // A null manager gives when(null), which falls through to "unknown".
            when (cm?.restrictBackgroundStatus) {
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> "enabled"
                // WHITELISTED = Data Saver ON globally but this app is exempted.
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> "whitelisted"
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> "disabled"
                else -> "unknown"
            }
        } catch (t: Throwable) { "unknown" }

        // --- Auto-revoke protection (API 30+) ----------------------------------
        // true  == auto-revoke does NOT apply == app is PROTECTED (good)
        // false == auto-revoke will reset permissions for an inactive app (bad)
        map["autoRevokeWhitelisted"] = if (sdk >= Build.VERSION_CODES.R) {
            try {
                // Before API 30 auto-revoke does not exist, so the app counts as protected.
                context.packageManager.isAutoRevokeWhitelisted
            } catch (t: Throwable) {
                // If the API isn't available on this build, treat as protected.
                true
            }
        } else true

        // --- Runtime permission grants -----------------------------------------
        map["activityRecognition"] =
            if (sdk >= Build.VERSION_CODES.Q) granted(context, Manifest.permission.ACTIVITY_RECOGNITION)
            else true
        // Below API 29, ACTIVITY_RECOGNITION is not a runtime permission, so it counts as granted.
        map["fineLocation"] = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        // Below API 29 there is no separate background grant; the fine-location grant already
        // covers background use.
        map["backgroundLocation"] =
            if (sdk >= Build.VERSION_CODES.Q) granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            else granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        // POST_NOTIFICATIONS becomes a runtime permission only at API 33. Below that it counts as
        // granted.
        map["postNotifications"] =
            if (sdk >= Build.VERSION_CODES.TIRAMISU) granted(context, Manifest.permission.POST_NOTIFICATIONS)
            else true

        // --- Notifications (app-level, covers "all blocked") -------------------
        map["notificationsEnabled"] = try {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        } catch (t: Throwable) { true }

        // --- App Standby bucket (API 28+) --------------------------------------
        map["standbyBucket"] = if (sdk >= Build.VERSION_CODES.P) {
            try {
                val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                // -1 is not an App Standby bucket value. It means the probe was unavailable or
                // failed, including below API 28.
                usm?.appStandbyBucket ?: -1
            } catch (t: Throwable) { -1 }
        } else -1

        // --- Zaldarel walk-tracking intent + live service state -----------------
        map["walkTrackingEnabled"] = try {
            // This is the stored on/off intent. It can be true while the service is not running,
            // and the two keys are meant to differ.
            ZaldarelWalkService.isEnabledFlag(context)
        } catch (t: Throwable) { false }
        map["walkServiceRunning"] = isWalkServiceRunning(context)

        return map
    }

    private fun granted(context: Context, perm: String): Boolean =
        ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED

    /**
     * Whether ZaldarelWalkService is currently running, per
     * ActivityManager.getRunningServices. Defensive try/catch.
     */
    @Suppress("DEPRECATION") // getRunningServices is deprecated but still valid for own-process services
    fun isWalkServiceRunning(context: Context): Boolean = try {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Int.MAX_VALUE means the result list is not capped. A null manager yields an empty list,
        // and so false.
        val services = am?.getRunningServices(Int.MAX_VALUE) ?: emptyList()
        services.any { it.service.className == WALK_SERVICE_CLASS }
    } catch (t: Throwable) {
        false
    }
}
