package com.zaldarel.app.walk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.zaldarel.app.backendBase
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uploads walks recorded in [WalkStorage]. The phone is the source of truth
 * (writes locally); HTTP upload is best-effort.
 *
 *   - [streamActive] pushes unsent points while a walk is running, so the
 *     server has data even if the phone dies mid-walk.
 *   - [finalize] sends the remaining points of a closed walk.
 *   - [flushQueue] sweeps up closed walks that were never marked synced.
 *
 * Only points with `ts > lastUploadedTs` are sent for each walk; the
 * last uploaded timestamp is advanced after every successful chunk.
 *
 * Failure handling:
 *   - 401/403/408/429 + 5xx are TRANSIENT (stay queued, retried). Other 4xx
 *     are PERMANENT (dead-lettered immediately).
 *   - After 12 transient attempts a walk is dead-lettered.
 *   - On 2xx we read `X-Refreshed-Token`; if present, the stored auth token
 *     is renewed.
 *
 * Request:
 *   - Auth header: `Authorization: Bearer <token>`.
 *   - Per-walk POST: { clientId, startedAt, endedAt, distanceMeters,
 *     triggerSource, points[] }.
 *   - A volatile in-flight flag drops calls while a stream or queue sweep
 *     is already running.
 *   - Background thread: single-threaded Executor; never block the main
 *     thread on network.
 */
class WalkUploader(
    private val context: Context,
    private val storage: WalkStorage,
) {

    /**
     * Set on the caller's thread before the job is queued and cleared in the job's finally block,
     * so a second call made while a stream job is queued or running returns without queuing
     * another.
     */
    @Volatile private var streamInFlight = false
    @Volatile private var queueInFlight = false

    // Last error string surfaced by the most recent failed POST, written by
    // postWalk and read by uploadCompleted right after it.
    @Volatile private var lastError: String? = null

    // Single-threaded executor — keeps HTTP I/O off the caller's thread
    // and serialises posts.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Best-effort incremental upload of the points recorded since the last
     * successful upload of a still-running walk.
     *   1. The walk row and points are read on the executor thread.
     *   2. The walk row supplies startedAt/distanceMeters so partial walks
     *      have full metadata on the server.
     *   3. The last uploaded timestamp only advances after a successful
     *      chunk, so a failed POST is retried with the same data next time.
     */
    fun streamActive(walkId: String) {
        if (streamInFlight) return
        streamInFlight = true
        executor.execute {
            try {
                // Streaming captures are best-effort — don't backlog them
                // in the retry queue. The missing tail is sent when the
                // walk ends.
                val walk = storage.getWalk(walkId) ?: return@execute
                // Once a walk is closed, finalize sends the remaining tail, so streaming stops
                // here.
                if (walk.endedAt != null) return@execute // already closed
                val lastTs = storage.getLastUploadedTs(walkId)
                val pts = storage.getWalkPointsAfter(walkId, lastTs)
                if (pts.isEmpty()) return@execute
                postWalkChunked(walk, pts) { maxTs ->
                    storage.setLastUploadedTs(walkId, maxTs)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "streamActive failed: ${t.message}")
            } finally {
                // Cleared in finally so an early return or a throw still reopens the gate for the
                // next call.
                streamInFlight = false
            }
        }
    }

    /**
     * Uploads a closed walk (endedAt set) with its remaining points. On 2xx
     * the walk is marked synced so flushQueue skips it; on failure it stays
     * unsynced and [flushQueue] retries it.
     */
    fun finalize(walkId: String) {
        // There is no in-flight gate here. The job queues behind any running stream or sweep on
        // the same single thread.
        executor.execute {
            try {
                val walk = storage.getWalk(walkId) ?: return@execute
                if (walk.endedAt == null) {
                    Log.w(TAG, "finalize called on non-ended walk ${walkId}")
                    return@execute
                }
                uploadCompleted(walk)
            } catch (t: Throwable) {
                Log.w(TAG, "finalize failed: ${t.message}")
            }
        }
    }

    /**
     * Sweep up closed walks that are still unsynced (POST never succeeded or
     * the process died before [WalkStorage.markWalkSynced]).
     *
     * The [queueInFlight] gate prevents two sweeps from interleaving so the
     * same walk isn't posted twice.
     */
    fun flushQueue() {
        if (queueInFlight) return
        queueInFlight = true
        executor.execute {
            try {
                val unsynced = storage.getUnsyncedWalks()
                var uploaded = 0
                var failed = 0
                var dropped = 0
                for (walk in unsynced) {
                    // Open walks are skipped without being counted, and streamActive remains
                    // responsible for them.
                    if (walk.endedAt == null) continue // partial walk, leave it
                    when (uploadCompleted(walk)) {
                        Outcome.SUCCESS -> uploaded++
                        Outcome.TRANSIENT -> failed++
                        Outcome.PERMANENT -> dropped++
                    }
                }
                // Logs only when at least one closed walk was attempted, so an empty sweep stays
                // silent.
                if (uploaded > 0 || failed > 0 || dropped > 0) {
                    Log.i(TAG, "flushQueue: uploaded=$uploaded failed=$failed dropped=$dropped")
                }
            } catch (t: Throwable) {
                Log.w(TAG, "flushQueue failed: ${t.message}")
            } finally {
                queueInFlight = false
            }
        }
    }

    /**
     * Typed upload outcome — distinguishes "may succeed if we retry" from
     * "the server will never accept this payload". Used for retry vs
     * dead-letter decisions.
     */
    enum class Outcome { SUCCESS, TRANSIENT, PERMANENT }

    /**
     * Posts the points in chunks of at most [MAX_POINTS_PER_POST]. Only the
     * last chunk carries endedAt. [onChunkOk] receives the highest point
     * timestamp of each successful chunk; stops at the first failed chunk.
     */
    private fun postWalkChunked(
        walk: WalkStorage.WalkRow,
        points: List<WalkStorage.PointRow>,
        onChunkOk: (Long) -> Unit,
    ): Outcome {
        // An empty list also takes this branch, so a closed walk with no remaining points still
        // sends one POST carrying endedAt. onChunkOk is skipped because maxOf throws on an empty
        // list.
        if (points.size <= MAX_POINTS_PER_POST) {
            val outcome = postWalk(walk, points, isFinalChunk = true)
            if (outcome == Outcome.SUCCESS && points.isNotEmpty()) {
                onChunkOk(points.maxOf { it.ts })
            }
            return outcome
        }
        // For example, 2500 points become chunks of 1000, 1000 and 500, and only the third carries
        // endedAt. If the second chunk fails, the last uploaded timestamp stays at the first
        // chunk's maximum, so the retry resumes from the second chunk.
        val chunks = points.chunked(MAX_POINTS_PER_POST)
        Log.i(TAG, "walk=${walk.id} ${points.size} points → ${chunks.size} chunks")
        for ((idx, chunk) in chunks.withIndex()) {
            val outcome = postWalk(walk, chunk, isFinalChunk = idx == chunks.lastIndex)
            if (outcome != Outcome.SUCCESS) return outcome
            // The timestamp advances after every chunk, so a later failure never resends chunks
            // that were already accepted.
            onChunkOk(chunk.maxOf { it.ts })
        }
        return Outcome.SUCCESS
    }

    /**
     * Attempt the upload. On success marks the walk synced and returns
     * [Outcome.SUCCESS]. On a transient failure records an attempt; after
     * 12 attempts the walk is dead-lettered and [Outcome.PERMANENT] is
     * returned. A permanent failure dead-letters the walk immediately.
     *
     * Returns the [Outcome] so callers (flushQueue, finalize) can react.
     */
    private fun uploadCompleted(walk: WalkStorage.WalkRow): Outcome {
        val lastUploaded = storage.getLastUploadedTs(walk.id)
        val remaining = storage.getWalkPointsAfter(walk.id, lastUploaded)
        // Always send the final POST — even if remaining is empty the
        // walk row needs patching with endedAt.
        lastError = null
        val outcome = postWalkChunked(walk, remaining) { maxTs ->
            storage.setLastUploadedTs(walk.id, maxTs)
        }
        return when (outcome) {
            Outcome.SUCCESS -> {
                storage.markWalkSynced(walk.id)
                outcome
            }
            Outcome.PERMANENT -> {
                // Don't bother incrementing attempts — we already know
                // this payload will never be accepted.
                storage.markWalkDeadLettered(walk.id, lastError ?: "permanent rejection")
                outcome
            }
            Outcome.TRANSIENT -> {
                val attempts = storage.recordUploadAttempt(walk.id, lastError)
                // recordUploadAttempt returns the running count. The twelfth transient failure
                // dead-letters the walk and is reported as PERMANENT, so flushQueue counts it as
                // dropped.
                if (attempts >= WalkStorage.MAX_UPLOAD_ATTEMPTS) {
                    storage.markWalkDeadLettered(walk.id, "gave up after $attempts attempts: ${lastError ?: "unknown"}")
                    Outcome.PERMANENT
                } else outcome
            }
        }
    }

    /**
     * Single per-walk POST. See class doc for the contract.
     *
     * Returns the POST outcome. When [isFinalChunk] is false (non-final
     * chunks of a chunked upload), we send `endedAt=null` so the server's
     * walk stays in-progress while the points accumulate.
     */
    private fun postWalk(walk: WalkStorage.WalkRow, points: List<WalkStorage.PointRow>, isFinalChunk: Boolean = true): Outcome {
        val token = readAuthToken()
        // An empty token counts as missing. The TRANSIENT result still goes through
        // recordUploadAttempt, so repeated sweeps without a token also reach the attempt limit.
        if (token.isNullOrEmpty()) {
            // No token means the user isn't logged in yet. TRANSIENT so the
            // walk stays queued and is retried later.
            Log.d(TAG, "no auth token in prefs — skipping upload of ${walk.id}")
            return Outcome.TRANSIENT
        }

        // On a stream upload the walk is still open (checked before posting), so even a one-chunk
        // "final" post sends endedAt as null.
        val targetEndedAt: Long? = if (isFinalChunk) walk.endedAt else null

        val payload = JSONObject().apply {
            put("clientId", walk.id)
            put("startedAt", walk.startedAt)
            // JSONObject.NULL keeps the key present as JSON null. Passing a Kotlin null to put
            // would drop the key instead.
            if (targetEndedAt != null) put("endedAt", targetEndedAt)
            else put("endedAt", JSONObject.NULL)
            put("distanceMeters", walk.distanceMeters)
            put("triggerSource", walk.triggerSource)
            val pts = JSONArray()
            for (p in points) {
                pts.put(JSONObject().apply {
                    put("ts", p.ts)
                    put("lat", p.lat)
                    put("lng", p.lng)
                    // Every optional field is written explicitly, either as a value or as JSON
                    // null, so each point object has the same keys.
                    if (p.accuracy != null) put("acc", p.accuracy) else put("acc", JSONObject.NULL)
                    if (p.stepsCum != null) put("steps", p.stepsCum) else put("steps", JSONObject.NULL)
                    // Barometric altitude + pressure; NULL when not recorded.
                    if (p.altitude != null) put("alt", p.altitude) else put("alt", JSONObject.NULL)
                    if (p.pressureHpa != null) put("hpa", p.pressureHpa) else put("hpa", JSONObject.NULL)
                })
            }
            put("points", pts)
        }

        val body = payload.toString()
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$API_BASE/me/walks").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }
            // The body must be fully written before responseCode is read, because reading it
            // completes the request.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code in 200..299) {
                // The server may return a renewed token in
                // `X-Refreshed-Token`; persist it so the next call uses it.
                val refreshed = conn.getHeaderField("X-Refreshed-Token")
                persistRefreshedToken(refreshed)
                Log.i(TAG, "uploaded walk=${walk.id} points=${points.size} final=$isFinalChunk -> $code")
                // Returning from inside try still runs the finally block, so the connection is
                // disconnected on every path.
                return Outcome.SUCCESS
            }
            // Non-2xx — read the error body for diagnostics.
            val err = try {
                // errorStream can be null, and a failed read falls back to an empty string, so
                // classification below never depends on the body.
                conn.errorStream?.bufferedReader()?.readText() ?: ""
            } catch (_: Throwable) { "" }
            // Capped at 300 characters. An empty body still yields something like "HTTP 400" after
            // trim.
            lastError = "HTTP ${code} ${err}".trim().take(300)
            // Branch order matters: the specific 4xx codes must be matched before the 400..499
            // range, or they would be treated as permanent.
            val outcome = when (code) {
                // Server-side failures — retry.
                in 500..599 -> Outcome.TRANSIENT
                // Auth / timeout / rate-limit — retry later.
                401, 403, 408, 429 -> Outcome.TRANSIENT
                // Other 4xx — the payload itself is rejected and would
                // fail forever.
                in 400..499 -> Outcome.PERMANENT
                // Any other non-2xx (3xx, etc.) — treat as transient defensively.
                else -> Outcome.TRANSIENT
            }
            Log.w(TAG, "upload walk=${walk.id} -> $code ($outcome): $err")
            outcome
        } catch (t: Throwable) {
            // Network layer threw — treat as transient. Logged but NOT
            // fatal — local data is safe.
            lastError = "network: ${t.message}".take(300)
            Log.w(TAG, "upload walk=${walk.id} failed: ${t.message}")
            Outcome.TRANSIENT
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Read the current access token from EncryptedSharedPreferences. The
     * prefs are opened on every call. Returns `null` if no token is stored
     * or the prefs can't be opened.
     */
    private fun readAuthToken(): String? {
        return try {
            val prefs = openPrefs()
            prefs.getString(TOKEN_KEY, null)
        } catch (t: Throwable) {
            Log.w(TAG, "readAuthToken failed: ${t.message}")
            null
        }
    }

    /**
     * Write the server-renewed token back into prefs. No-op when the
     * existing token already matches.
     */
    private fun persistRefreshedToken(refreshed: String?) {
        if (refreshed.isNullOrEmpty()) return
        try {
            val prefs = openPrefs()
            val current = prefs.getString(TOKEN_KEY, null)
            // Skips the encrypted write when the server returns the token that is already stored.
            if (current == refreshed) return
            prefs.edit().putString(TOKEN_KEY, refreshed).apply()
            Log.i(TAG, "auth token renewed from X-Refreshed-Token (len=${refreshed.length})")
        } catch (t: Throwable) {
            Log.w(TAG, "persistRefreshedToken failed: ${t.message}")
        }
    }

    /**
     * Open `zaldarel_secure_prefs` with an AES256_GCM master key and
     * AES256_SIV/AES256_GCM key and value encryption.
     */
    private fun openPrefs(): SharedPreferences {
        // A new master key handle and prefs instance are built on every call, so a token written
        // elsewhere under the same key is read fresh each time.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    companion object {
        private const val TAG = "WalkUploader"
        private val API_BASE get() = backendBase("https://app.walk-service.example/api")
        private const val MAX_POINTS_PER_POST = 1000
        // Prefs file and key shared with the auth layer.
        private const val PREFS_NAME = "zaldarel_secure_prefs"
        private const val TOKEN_KEY = "access_token"
    }
}
