package com.zaldarel.app.protect

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zaldarel.app.backendBase
import com.zaldarel.app.walk.ZaldarelWalkService
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Periodic worker for the protective stack.
 *
 * Each run it (a) restarts the walk Service via [ZaldarelWalkService.start]
 * when walk tracking is enabled but the Service isn't running, and (b) reads
 * [DeviceProtectionStatus.collect] and POSTs it to `/api/me/device-health`.
 */
class DeviceHealthWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): ListenableWorker.Result {
        val ctx = applicationContext

        // (a) Re-arm the walk Service if walk tracking is enabled but it's
        // not alive.
        try {
            // Each step has its own try so a failed re-arm doesn't stop the health report.
            if (ZaldarelWalkService.isEnabledFlag(ctx) &&
                !DeviceProtectionStatus.isWalkServiceRunning(ctx)
            ) {
                Log.i(TAG, "walk tracking enabled but service not running — re-arming")
                ZaldarelWalkService.start(ctx, ZaldarelWalkService.ACTION_BOOT)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "re-arm failed: ${t.message}")
        }

        // (b) Report health to the backend (best-effort; never throws).
        try {
            reportHealth(ctx)
        } catch (t: Throwable) {
            Log.w(TAG, "reportHealth failed: ${t.message}")
        }

        // Always reports success, even when both steps failed, so WorkManager never retries this
        // run; the next periodic tick is the only retry.
        return ListenableWorker.Result.success()
    }

    private fun reportHealth(ctx: Context) {
        val token = readAuthToken(ctx)
        // With no token, or an unreadable store, nothing is sent, yet the run still counts as a
        // success.
        if (token.isNullOrEmpty()) {
            Log.d(TAG, "no auth token — skipping health report")
            return
        }

        val status = DeviceProtectionStatus.collect(ctx)
        val body = JSONObject().apply {
            put("platform", "android")
            put("appVersion", "1.0.9")
            put("appBuild", 201)
            put("status", JSONObject().apply {
                // A null value becomes JSONObject.NULL because org.json's put with null removes
                // the key, so every collected key reaches the backend, as JSON null if unset.
                status.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) }
            })
        }.toString()

        val conn = (URL("$API_BASE/me/device-health").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // Caps a run at about 10 s to connect plus 15 s per read.
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }

        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // A network failure throws here; it propagates to doWork, which logs it.
            val code = conn.responseCode
            // Non-2xx codes are only logged, and any refreshed-token header on them is ignored.
            if (code !in 200..299) Log.w(TAG, "device-health -> $code") else {
                // If the backend re-issued a token, persist it. Never fatal.
                persistRefreshedToken(ctx, conn.getHeaderField("X-Refreshed-Token"))
                Log.i(TAG, "device-health reported -> $code")
            }
        } finally {
            // Runs even when the write or the response read throws.
            conn.disconnect()
        }
    }

    /**
     * Persist a re-issued backend token returned in the `X-Refreshed-Token`
     * response header under [TOKEN_KEY]. Always best-effort and never throws.
     *
     * Only writes when the refreshed token differs from what's stored, so an
     * unchanged or absent header is a no-op.
     */
    private fun persistRefreshedToken(ctx: Context, refreshed: String?) {
        if (refreshed.isNullOrEmpty()) return
        try {
            val prefs = openPrefs(ctx)
            // An unchanged token causes no write.
            if (prefs.getString(TOKEN_KEY, null) == refreshed) return
            prefs.edit().putString(TOKEN_KEY, refreshed).apply()
            // Logs only the length, never the token value.
            Log.i(TAG, "auth token renewed from X-Refreshed-Token (len=${refreshed.length})")
        } catch (t: Throwable) {
            Log.w(TAG, "persistRefreshedToken failed: ${t.message}")
        }
    }

    /**
     * Read the auth token from the encrypted prefs.
     * Guarded: any read/decrypt failure → null (caller skips the report only).
     */
    private fun readAuthToken(ctx: Context): String? = try {
        openPrefs(ctx).getString(TOKEN_KEY, null)
    } catch (t: Throwable) {
        Log.w(TAG, "readAuthToken failed: ${t.message}")
        null
    }

    /** Shared accessor for the encrypted store holding the token. */
    private fun openPrefs(ctx: Context): SharedPreferences {
        // Read and write both go through this, so both use the same file, master key and schemes.
        val masterKey = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    companion object {
        private const val TAG = "DeviceHealthWorker"
        private const val PERIODIC_NAME = "zaldarel-device-health-periodic"
        private const val ONESHOT_NAME = "zaldarel-device-health-oneshot"

        /** Backend API root. */
        private val API_BASE get() = backendBase("https://app.healthapp.example/api")

        /** EncryptedSharedPrefs layout. */
        private const val PREFS_NAME = "zaldarel_secure_prefs"
        private const val TOKEN_KEY = "access_token"

        /**
         * Enqueue the periodic health check + an immediate one-shot.
         * Safe to call repeatedly — both are KEEP/REPLACE unique names.
         */
        fun schedule(context: Context) {
            // Scheduling failures are logged, never thrown to the caller.
            try {
                val wm = WorkManager.getInstance(context)

                // KEEP leaves an existing periodic schedule untouched, so repeated calls don't
                // restart its 90-minute interval; REPLACE on the one-shot drops a pending one so
                // only the newest runs.
                wm.enqueueUniquePeriodicWork(
                    PERIODIC_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    PeriodicWorkRequest.Builder(DeviceHealthWorker::class.java, 90, TimeUnit.MINUTES).build(),
                )

                // One immediate health report, not only after the first
                // 90-min tick.
                wm.enqueueUniqueWork(
                    ONESHOT_NAME,
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequest.Builder(DeviceHealthWorker::class.java).build(),
                )
            } catch (t: Throwable) {
                Log.w(TAG, "schedule failed: ${t.message}")
            }
        }
    }
}
