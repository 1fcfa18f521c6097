package com.zaldarel.app.protect

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.IntentCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Bridges the device-protection screen to React Native.
 *
 * Exposed to JS as NativeModules.DeviceProtection. This module only inspects
 * state and fires OS intents.
 *
 * Error strategy: every open*Settings method tries the preferred intent inside
 * a Throwable catch; on failure it falls back to the app-details settings
 * screen; if even that fails it rejects with DP_LAUNCH_FAILED.
 *
 * `getStatus` runs collect() on a dedicated background executor and rejects
 * with DP_STATUS_FAILED if it throws.
 */
class DeviceProtectionModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * A single thread runs every getStatus call one at a time, in call order, and keeps collect()
     * off the bridge thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * JS finds this module by this exact string, so renaming it breaks
     * NativeModules.DeviceProtection.
     */
    override fun getName(): String = "DeviceProtection"

    /** The context is torn down, so the worker thread ends once its queued calls are done. */
    override fun invalidate() {
        executor.shutdown()
        super.invalidate()
    }

    // ---- status ------------------------------------------------------------

    @ReactMethod
    fun getStatus(promise: Promise) {
        // The promise is settled on the executor thread. A slow collect() delays every getStatus
        // call queued behind it.
        executor.execute {
            try {
                val map = DeviceProtectionStatus.collect(reactContext.applicationContext)
                // The bridge cannot carry a Kotlin Map, so the snapshot is copied into a
                // WritableMap first.
                promise.resolve(toWritableMap(map))
            } catch (t: Throwable) {
                Log.w(TAG, "getStatus failed: ${t.message}")
                promise.reject("DP_STATUS_FAILED", t.message, t)
            }
        }
    }

    // ---- intent launchers --------------------------------------------------

    @ReactMethod
    fun requestIgnoreBatteryOptimizations(promise: Promise) {
        // Preferred: REQUEST_IGNORE_BATTERY_OPTIMIZATIONS dialog for this app.
        try {
            val ctx = reactContext.applicationContext
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${reactContext.packageName}")
                // The start comes from the application context, not an Activity. Without NEW_TASK,
                // startActivity throws and the fallback runs instead.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            // True only means a screen was launched, not that the user granted the exemption. The
            // return stops the fallback from also launching.
            promise.resolve(true); return
        } catch (t: Throwable) {
            Log.w(TAG, "launch(battery-opt-dialog) failed: ${t.message}")
        }
        // Fallback: app-details settings screen. Reject if even that fails so
        // the screen can surface a message.
        try {
            reactContext.applicationContext.startActivity(
                appDetailsIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            promise.resolve(true); return
        } catch (t: Throwable) {
            promise.reject("DP_LAUNCH_FAILED", t.message, t); return
        }
    }

    @ReactMethod
    fun openBatteryOptimizationSettings(promise: Promise) = launch(promise, "battery-opt-list") {
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    }

    @ReactMethod
    fun openDataSaverSettings(promise: Promise) = launch(promise, "data-saver") {
        Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS).apply {
            data = Uri.parse("package:${reactContext.packageName}")
        }
    }

    @ReactMethod
    fun openAutoRevokeSettings(promise: Promise) {
        // Opens the unused-app-restrictions screen via IntentCompat; falls back
        // to app details when that intent doesn't resolve.
        try {
            val ctx = reactContext.applicationContext
            val intent = IntentCompat.createManageUnusedAppRestrictionsIntent(
                ctx, ctx.packageName
            )
            // Checking resolveActivity first turns a missing screen into the app-details screen,
            // without an ActivityNotFoundException.
            val target = if (intent.resolveActivity(ctx.packageManager) != null)
                intent else appDetailsIntent()
            ctx.startActivity(target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            promise.resolve(true); return
        } catch (t: Throwable) {
            Log.w(TAG, "launch(auto-revoke) failed: ${t.message}")
        }
        // This second attempt runs only when the first block threw.
        try {
            reactContext.applicationContext.startActivity(
                appDetailsIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.reject("DP_LAUNCH_FAILED", t.message, t)
        }
    }

    @ReactMethod
    fun openAppBatterySettings(promise: Promise) = launch(promise, "app-battery") {
        // App details is the entry point to the per-app battery screen.
        appDetailsIntent()
    }

    @ReactMethod
    fun openNotificationSettings(promise: Promise) = launch(promise, "notifications") {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            // This screen takes the package as an extra rather than as a package: data URI.
            putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
        }
    }

    @ReactMethod
    fun openAppDetails(promise: Promise) = launch(promise, "app-details") {
        appDetailsIntent()
    }

    @ReactMethod
    fun openOemAutoStart(promise: Promise) {
        // Best effort: try each known OEM auto-start screen until one resolves;
        // if none does, fall back to app details.
        val ctx = reactContext.applicationContext
        for (intent in OEM_AUTOSTART_INTENTS) {
            try {
                // addFlags changes the shared companion Intent. OR-ing the same flag on later
                // calls leaves it unchanged.
                if (intent.resolveActivity(ctx.packageManager) != null) {
                    ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    promise.resolve(true); return
                }
            } catch (_: Throwable) {
                // try the next candidate
            }
        }
        // This runs only when no candidate resolved or every start threw. launch then settles the
        // promise itself.
        launch(promise, "oem-autostart-fallback") {
            appDetailsIntent()
        }
    }

    // ---- helpers -----------------------------------------------------------

    private fun appDetailsIntent(): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package: URI scheme points the details screen at this app rather than at a list.
            data = Uri.parse("package:${reactContext.packageName}")
        }

    /**
     * Fire [build] and resolve, or fall back to app-details, or reject. Uses a
     * Throwable catch so a missing/disabled intent never crashes the process.
     */
    private inline fun launch(
        promise: Promise,
        label: String,
        build: () -> Intent,
    ) {
        try {
            val ctx = reactContext.applicationContext
            // The promise resolves only if startActivity returns without throwing. The label is
            // used only in the log line.
            ctx.startActivity(build().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            promise.resolve(true)
            return
        } catch (t: Throwable) {
            Log.w(TAG, "launch($label) failed: ${t.message}")
        }
        try {
            reactContext.applicationContext.startActivity(
                appDetailsIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            promise.resolve(true)
        } catch (t: Throwable) {
            promise.reject("DP_LAUNCH_FAILED", t.message, t)
        }
    }

    /**
     * Values that are neither null, Boolean, Int, Long, Double nor String are sent as their
     * toString().
     */
    private fun toWritableMap(map: Map<String, Any?>): WritableMap {
        val out = Arguments.createMap()
        for ((key, value) in map) {
            when (value) {
                null -> out.putNull(key)
                is Boolean -> out.putBoolean(key, value)
                is Int -> out.putInt(key, value)
                is Long -> out.putDouble(key, value.toDouble())
                is Double -> out.putDouble(key, value)
                is String -> out.putString(key, value)
                else -> out.putString(key, value.toString())
            }
        }
        return out
    }

    companion object {
        private const val TAG = "DeviceProtection"

        // Known OEM auto-start / app-manager entry points. Best-effort: each is
        // resolved before launch; unknown → app-details fallback.
        private val OEM_AUTOSTART_INTENTS: List<Intent> = listOf(
            componentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),   // Xiaomi MIUI
            componentIntent("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),          // Samsung
            componentIntent("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"),            // Samsung (alt)
            componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"), // Huawei
            componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),  // Huawei (alt)
            componentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"), // Oppo/Realme
            componentIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),              // Oppo (alt)
            componentIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), // Vivo
            componentIntent("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),         // LeEco
        )

        /**
         * An explicit component resolves only if that vendor package is installed and exports that
         * class. The list is tried in order and the first match wins.
         */
        private fun componentIntent(pkg: String, cls: String): Intent =
            Intent().setClassName(pkg, cls)
    }
}
