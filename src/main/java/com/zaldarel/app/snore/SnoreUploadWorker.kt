/*
 * Sends queued minute files to the backend from a WorkManager job. schedule enqueues one unique
 * job that requires a network connection. doWork lets SnoreMinuteStore rotate pending data, then
 * reads each sending file, groups its JSON lines by night and algorithm, and posts them in chunks
 * through post. post attaches the bearer token read from encrypted preferences, and after a 2xx
 * reply it stores any refreshed token sent back in a response header. Each run's outcome is saved
 * as a timestamped line in plain preferences, which lastResult reads back.
 */
package com.zaldarel.app.snore

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zaldarel.app.backendBase
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uploads the minute files queued by [SnoreMinuteStore] to the backend.
 * On a network error or a retryable failure code the worker retries with
 * backoff; a file is deleted once all its minutes got a 2xx response, or
 * dropped when the server rejects it with a non-retryable 4xx.
 */
class SnoreUploadWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    companion object {
        private const val TAG = "SleepSoundUpload"
        private const val WORK_NAME = "zaldarel_sleep_sound_upload"

        private const val PREFS_NAME = "zaldarel_secure_prefs"
        private const val TOKEN_KEY = "access_token"

        /**
         * A getter rather than a stored value, so backendBase is evaluated again, with its
         * default, on every post.
         */
        private val API get() =
            backendBase("https://backend.example/api") + "/me/sleep-sound/minutes"

        /**
         * Upper bound on minutes per request, so a group of 1500 lines goes out as 720, 720 and
         * 60.
         */
        private const val MAX_MINUTES_PER_POST = 720

        /**
         * With ExistingWorkPolicy.KEEP, a call made while this unique job is still pending or
         * running keeps that job and discards the new request. Retries back off exponentially from
         * 10 minutes.
         */
        fun schedule(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(SnoreUploadWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10L, TimeUnit.MINUTES,
                )
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                WORK_NAME, ExistingWorkPolicy.KEEP, req,
            )
        }

        /**
         * Overwrites a single key, so only the latest outcome survives, prefixed with the local
         * time to the second.
         */
        private fun recordResult(ctx: Context, msg: String) {
            ctx.getSharedPreferences("zaldarel_snore", Context.MODE_PRIVATE).edit()
                .putString("last_upload", "${LocalDateTime.now().withNano(0)}  $msg")
                .apply()
        }

        /** The last upload outcome line, or "" before the first run. */
        fun lastResult(ctx: Context): String =
            ctx.getSharedPreferences("zaldarel_snore", Context.MODE_PRIVATE)
                .getString("last_upload", "") ?: ""
    }

    override fun doWork(): Result {
        val ctx = applicationContext
        SnoreMinuteStore.rotatePending(ctx)
        val files = SnoreMinuteStore.sendingFiles(ctx)
        // With nothing to send the run succeeds without ever reading the token.
        if (files.isEmpty()) return Result.success()

        val token = readToken(ctx)
        // Without a token nothing is sent and every file stays queued, and retry lets WorkManager
        // run the job again after the backoff.
        if (token.isNullOrEmpty()) {
            recordResult(ctx, "waiting: not logged in")
            return Result.retry()
        }

        // Counts minutes acknowledged with 2xx in this run, including any from a file that is
        // later dropped.
        var uploaded = 0
        // The label lets the drop branch below jump to the next file from inside the nested loops.
        files@ for (f in files) {
            // Group lines by (night, algo) so each POST has a single night and algo_version.
            val groups = f.readLines()
                .filter { it.isNotBlank() }
                .mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
                .groupBy { it.optString("night") to it.optInt("algo", 1) }

            // Blank lines and lines that are not valid JSON were skipped. A missing night groups
            // under the empty string and a missing algo under 1.
            for ((key, list) in groups) {
                for (chunk in list.chunked(MAX_MINUTES_PER_POST)) {
                    val code = post(ctx, token, key.first, key.second, chunk)
                    // post maps any exception to -1, so network errors also land here.
                    if (code !in 200..299) {
                        val why = when (code) {
                            -1 -> "network error"
                            404 -> "server endpoint not deployed yet (404)"
                            401, 403 -> "auth rejected ($code)"
                            else -> "HTTP $code"
                        }
                        recordResult(ctx, "failed, will retry: $why · queued " +
                            "${SnoreMinuteStore.queuedMinutes(ctx)} min")
                        Log.w(TAG, "upload failed: $why")
                        // 4xx other than 401/403/404/429 means we'd just keep
                        // re-sending bad data. Drop the file so the queue can
                        // progress and log it.
                        return if (code in 400..499 && code != 401 && code != 403
                            && code != 404 && code != 429) {
                            // Reached for 4xx codes such as 400 or 422, where the file is deleted
                            // and not retried, whereas 401, 403, 404 and 429 take the retry branch
                            // and keep it.
                            SnoreConfig.logEvent(ctx,
                                "upload rejected ($code), dropping ${f.name}")
                            f.delete()
                            // Skips the f.delete() at the end of the loop body, because the file
                            // is already gone, and moves on to the next file.
                            continue@files
                        } else {
                            // Returning retry leaves this file and every later one in place for
                            // the next run.
                            Result.retry()
                        }
                    }
                    uploaded += chunk.size
                }
            }
            // Reached only when every chunk of every group in the file returned 2xx.
            f.delete()
        }

        recordResult(ctx, "uploaded $uploaded min")
        Log.i(TAG, "uploaded $uploaded minutes")
        return Result.success()
    }

    private fun post(ctx: Context, token: String, night: String, algo: Int, mins: List<JSONObject>): Int {
        // Each minute is sent from a copy with night and algo removed, because these go once per
        // batch as night_date and algo_version.
        val json = JSONObject().apply {
            put("source", "phone")
            put("device_ref", "")
            put("night_date", night)
            put("algo_version", algo)
            val arr = JSONArray()
            mins.forEach {
                val minuteOnly = JSONObject(it.toString()).apply {
                    remove("night"); remove("algo")
                }
                arr.put(minuteOnly)
            }
            put("minutes", arr)
        }.toString()

        // Declared outside try so that finally can disconnect it even if setup or the write
        // throws.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(API).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            // The body is written and the stream closed before responseCode is read, and that read
            // sends the request and waits for the status.
            conn.outputStream.use {
                it.write(json.toByteArray(Charsets.UTF_8))
            }
            val code = conn.responseCode
            // Only a successful reply can replace the stored token, and an absent header is
            // ignored by persistRefreshedToken.
            if (code in 200..299) {
                persistRefreshedToken(ctx, conn.getHeaderField("X-Refreshed-Token"))
            }
            code
        } catch (t: Throwable) {
            Log.w(TAG, "post failed: ${t.message}"); -1
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Opens the EncryptedSharedPreferences file holding the access token.
     * Each call rebuilds the MasterKey and prefs handle.
     */
    private fun prefs(ctx: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * A failure to open the encrypted preferences counts as a missing token, so doWork records
     * "not logged in" and retries.
     */
    private fun readToken(ctx: Context): String? = try {
        prefs(ctx).getString(TOKEN_KEY, null)
    } catch (t: Throwable) {
        Log.w(TAG, "readToken: ${t.message}")
        null
    }

    private fun persistRefreshedToken(ctx: Context, refreshed: String?) {
        if (refreshed.isNullOrEmpty()) return
        try {
            val p = prefs(ctx)
            // Writes only when the header value differs from the stored token.
            if (p.getString(TOKEN_KEY, null) != refreshed) {
                p.edit().putString(TOKEN_KEY, refreshed).apply()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "persistRefreshedToken: ${t.message}")
        }
    }
}
