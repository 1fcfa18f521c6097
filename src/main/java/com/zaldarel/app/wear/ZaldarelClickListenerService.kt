/*
 * Handles messages sent from a paired watch. Most paths are forwarded to the backend as
 * authenticated JSON requests, and the same data is also emitted to JavaScript when a React
 * context happens to be loaded. All network work runs on one background thread, so requests go out
 * strictly in the order the messages arrived. The bearer token is read from encrypted preferences
 * before every request. A replacement token returned by a successful response is written back
 * there, so later queued requests pick it up.
 */
package com.zaldarel.app.wear

import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.zaldarel.app.backendBase
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives MessageClient messages from the watch and processes them
 * natively. Messages are posted to the backend directly, so they still
 * reach it when no JS context is loaded.
 *
 * Paths and their handlers:
 *   /zaldarel/click           → icon tap, posted to /me/watch/icon-click
 *   /zaldarel/alarm_response  → response to an alarm, posted to /me/watch/alarm-response
 *   /zaldarel/sos             → SOS (handler: WatchSos)
 *   /zaldarel/request_state   → we fetch /me/watch/state and send its
 *                              events back to the watch
 *
 * Auth: the token is read from EncryptedSharedPreferences
 * (`zaldarel_secure_prefs` plus `access_token`).
 *
 * If a JS context happens to be alive we also emit events to it.
 * HTTP is the source of truth either way.
 */
class ZaldarelClickListenerService : WearableListenerService() {

    private val tag = "ZaldarelClickRecv"
    /**
     * A single thread keeps POSTs, the state fetch and BLE identity answers in arrival order. A
     * blocking step such as awaiting watch sends delays every task queued behind it.
     */
    private val httpExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Computed once when the service instance is built. Every request URL is this base plus a path
     * suffix such as /me/watch/state.
     */
    private val apiBase: String = backendBase("https://app.example/api")

    override fun onMessageReceived(messageEvent: MessageEvent) {
        // Paths not listed here are dropped without a log. Kotlin's String(ByteArray) decodes the
        // payload as UTF-8. Handlers run on the listener's calling thread and queue their network
        // work onto httpExecutor.
        when (messageEvent.path) {
            "/zaldarel/click"              -> handleClick(String(messageEvent.data))
            "/zaldarel/alarm_response"     -> handleAlarmResponse(String(messageEvent.data))
            "/zaldarel/sos"                -> handleSos(String(messageEvent.data), messageEvent.sourceNodeId)
            "/zaldarel/request_state"      -> handleRequestState(messageEvent.sourceNodeId)
            "/zaldarel/disarm"             -> handleDisarm(String(messageEvent.data))
            "/zaldarel/find_phone"         -> handleFindPhone(String(messageEvent.data))
            "/zaldarel/health/heart_rate"  -> handleHealthHeartRate(String(messageEvent.data))
            "/zaldarel/health/daily"       -> handleHealthDaily(String(messageEvent.data))
            "/zaldarel/health/activity_state" -> handleHealthActivityState(String(messageEvent.data))
            "/zaldarel/request_ble_identity" -> handleRequestBleIdentity(messageEvent.sourceNodeId)
        }
    }

    /** Queued requests still run; the worker thread then ends with this instance. */
    override fun onDestroy() {
        httpExecutor.shutdown()
        super.onDestroy()
    }

    // ─── Auth token from EncryptedSharedPreferences ───────────────────────

    private val prefsName = "zaldarel_secure_prefs"
    private val tokenKey  = "access_token"

    /**
     * The master key and encrypted prefs are rebuilt on every call, so a token saved by the app
     * between requests is seen at once. Any failure, including keystore errors, is logged and
     * returns null, which callers treat the same as a missing token.
     */
    private fun getAuthToken(): String? {
        return try {
            val masterKey = MasterKey.Builder(applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val prefs = EncryptedSharedPreferences.create(
                applicationContext,
                prefsName,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
            prefs.getString(tokenKey, null)
        } catch (e: Throwable) {
            Log.w(tag, "getAuthToken failed: ${e.message}")
            null
        }
    }

    /**
     * Stores a token the backend sent back in the `X-Refreshed-Token`
     * header. No-op when the header is absent or the token is unchanged.
     */
    private fun persistRefreshedToken(refreshed: String?) {
        // Both null and "" count as no refreshed token, so nothing is written.
        if (refreshed.isNullOrEmpty()) return
        try {
            val masterKey = MasterKey.Builder(applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            val prefs = EncryptedSharedPreferences.create(
                applicationContext,
                prefsName, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
            // Skips the write when the stored token already matches.
            if (prefs.getString(tokenKey, null) == refreshed) return
            // apply() does not wait for the disk write, so the executor thread is not held up.
            prefs.edit().putString(tokenKey, refreshed).apply()
            Log.i(tag, "auth token renewed from X-Refreshed-Token (len=${refreshed.length})")
        } catch (e: Throwable) {
            Log.w(tag, "persistRefreshedToken failed: ${e.message}")
        }
    }

    // ─── ReactContext helpers ─────────────────────────────────────────────

    private fun getReactContext(): ReactContext? {
        // If the application is not a ReactApplication there is no context, and every JS emit
        // becomes a no-op.
        val app = applicationContext as? ReactApplication ?: return null
        // Prefer reactHost; fall back to the legacy reactNativeHost.
        return try {
            app.reactHost?.currentReactContext
        } catch (_: Throwable) {
            null
        } ?: try {
            app.reactNativeHost.reactInstanceManager.currentReactContext
        } catch (_: Throwable) {
            null
        }
    }

    private fun emitEvent(eventName: String, params: WritableMap) {
        val ctx = getReactContext()
        if (ctx == null) {
            Log.d(tag, "no react context — JS event skipped, native POST will deliver")
            return
        }
        try {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        } catch (e: Throwable) {
            Log.w(tag, "emit $eventName failed: ${e.message}")
        }
    }

    /**
     * Unlike the WritableMap overload, this one returns silently when no context exists. It passes
     * the payload through as a raw string for JS to parse.
     */
    private fun emitEvent(eventName: String, payload: String) {
        val ctx = getReactContext() ?: return
        try {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, payload)
        } catch (e: Throwable) {
            Log.w(tag, "emit $eventName failed: ${e.message}")
        }
    }

    // ─── Generic POST helper ──────────────────────────────────────────────

    private fun postToBackend(pathSuffix: String, jsonBody: String, logLabel: String) {
        // Both the token read and the request happen on the executor thread, not when the message
        // arrives. A token refreshed by an earlier queued request is used by this one.
        httpExecutor.execute {
            val token = getAuthToken()
            if (token.isNullOrEmpty()) {
                Log.w(tag, "$logLabel: no auth token in prefs — cannot POST (user must open app once to store token)")
                // The message is dropped, not retried. Only a later message will reach the
                // backend.
                return@execute
            }
            var conn: HttpURLConnection? = null
            try {
                conn = (URL("$apiBase$pathSuffix").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    // 10 s to connect plus 10 s per read, so one stalled request can hold the
                    // queue for about 20 s or more.
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Authorization", "Bearer $token")
                }
                conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                if (code in 200..299) {
                    // The refreshed token is only stored on a 2xx response.
                    persistRefreshedToken(conn.getHeaderField("X-Refreshed-Token"))
                    Log.i(tag, "$logLabel: POST $pathSuffix -> $code OK")
                } else {
                    val err = try {
                        // A missing or unreadable error body is logged as an empty string.
                        conn.errorStream?.reader(Charsets.UTF_8)?.readText() ?: ""
                    } catch (_: Throwable) { "" }
                    Log.w(tag, "$logLabel: POST $pathSuffix -> $code: $err")
                }
                conn.disconnect()
            } catch (e: Throwable) {
                Log.w(tag, "$logLabel: POST failed: ${e.message}")
                // Exceptions can occur before conn is assigned, hence the null-safe disconnect.
                conn?.disconnect()
            }
        }
    }

    // ─── Handlers ─────────────────────────────────────────────────────────

    private fun handleClick(payload: String) {
        Log.d(tag, "click received: $payload")
        // Bad JSON, a missing key or a non-numeric value all produce -1. For example, {"device":3}
        // yields 3, and device 0 is still accepted.
        val device = try { JSONObject(payload).optInt("device", -1) } catch (_: Exception) { -1 }
        if (device < 0) return

        // Only the device field is forwarded. Any other keys in the watch payload are dropped.
        val body = JSONObject().put("device", device).toString()
        postToBackend("/me/watch/icon-click", body, "icon-click")

        val params = Arguments.createMap().apply { putInt("device", device) }
        emitEvent("ZaldarelWatchClick", params)
    }

    private fun handleAlarmResponse(payload: String) {
        Log.d(tag, "alarm_response received: $payload")
        val obj = try { JSONObject(payload) } catch (e: Exception) {
            Log.w(tag, "alarm_response bad JSON: ${e.message}")
            return
        }
        val response = obj.optInt("response", -1)
        val label    = obj.optString("label", "")
        val color    = obj.optString("color", "")
        // A missing response or an empty label drops the message. An empty color is still posted,
        // and then the log label reads alarm-response[].
        if (response < 0 || label.isEmpty()) return

        val body = JSONObject().apply {
            put("response", response)
            put("label", label)
            put("color", color)
        }.toString()
        postToBackend("/me/watch/alarm-response", body, "alarm-response[$color]")

        val params = Arguments.createMap().apply {
            putInt("response", response)
            putString("label", label)
            putString("color", color)
        }
        emitEvent("ZaldarelAlarmResponse", params)
    }

    private fun handleDisarm(payload: String) {
        Log.d(tag, "disarm received: $payload")
        val deploymentId = try {
            JSONObject(payload).optInt("deployment_id", -1)
        } catch (e: Exception) {
            Log.w(tag, "disarm bad JSON: ${e.message}")
            -1
        }
        // A deployment_id of 0 passes. Only negative values and the -1 fallback are rejected.
        if (deploymentId < 0) {
            Log.w(tag, "disarm: missing/invalid deployment_id — ignoring")
            return
        }

        val body = JSONObject().put("deployment_id", deploymentId).toString()
        postToBackend("/me/watch/disarm", body, "watch-disarm[$deploymentId]")

        val params = Arguments.createMap().apply {
            putInt("deploymentId", deploymentId)
        }
        emitEvent("ZaldarelDisarmRequest", params)
    }

    private fun handleFindPhone(payload: String) {
        Log.d(tag, "find_phone received: $payload")
        // 'action' defaults to "start" when missing or unparsable; "stop"
        // silences the ringer.
        val action = try {
            JSONObject(payload).optString("action", "start")
        } catch (_: Exception) {
            "start"
        }
        // Only the exact string "stop" stops the ringer. Any other action, for example "pause",
        // starts it. This runs on the listener thread, not on httpExecutor.
        if (action == "stop") {
            FindPhoneRinger.stop(applicationContext)
        } else {
            FindPhoneRinger.start(applicationContext)
        }
    }

    private fun handleHealthHeartRate(payload: String) {
        Log.d(tag, "health heart_rate received: $payload")
        // The payload is forwarded unparsed, so whatever bytes the watch sent become the request
        // body as-is.
        postToBackend("/me/watch/health/heart-rate", payload, "health heart_rate")
        // Also emit for JS subscribers, if a context is alive
        emitEvent("ZaldarelHealthHeartRate", payload)
    }

    /**
     * Same raw pass-through as heart rate, to a different path and JS event.
     */
    private fun handleHealthDaily(payload: String) {
        Log.d(tag, "health daily received: $payload")
        postToBackend("/me/watch/health/daily", payload, "health daily")
        emitEvent("ZaldarelHealthDaily", payload)
    }

    /**
     * Same raw pass-through as heart rate, to a different path and JS event.
     */
    private fun handleHealthActivityState(payload: String) {
        Log.d(tag, "health activity_state received: $payload")
        postToBackend("/me/watch/health/activity-state", payload, "health activity_state")
        emitEvent("ZaldarelHealthActivityState", payload)
    }

    private fun handleSos(payload: String, sourceNodeId: String) {
        // Any backend work for SOS happens inside WatchSos, not through postToBackend here.
        val epochMs = WatchSos.onSos(applicationContext, payload, sourceNodeId)
        // Only a positive value triggers the JS event. Zero or negative means there is nothing to
        // announce.
        if (epochMs > 0) {
            // Let a live JS context know about the SOS.
            val params = JSONObject().put("t", epochMs).toString()
            emitEvent("ZaldarelWatchSos", params)
        }
    }

    private fun handleRequestBleIdentity(sourceNodeId: String) {
        // Answered off the message thread by WatchBleIdentity.
        Log.d(tag, "request_ble_identity from $sourceNodeId")
        // This is queued behind any pending HTTP work, so the answer waits for earlier requests to
        // finish.
        httpExecutor.execute {
            WatchBleIdentity.answerRequest(applicationContext, sourceNodeId)
        }
    }

    private fun handleRequestState(sourceNodeId: String) {
        Log.d(tag, "request_state received from $sourceNodeId")
        // Fetch /me/watch/state and replay its `events` array to the
        // requesting node.
        httpExecutor.execute {
            // The token is read on the executor thread, just as in postToBackend.
            val token = getAuthToken()
            if (token.isNullOrEmpty()) {
                Log.w(tag, "request_state: no auth token in prefs — cannot GET")
                return@execute
            }
            var conn: HttpURLConnection? = null
            val responseBody: String = try {
                conn = (URL("$apiBase/me/watch/state").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Authorization", "Bearer $token")
                }
                val code = conn.responseCode
                // A non-2xx response ends the task, and nothing is sent back to the watch.
                if (code !in 200..299) {
                    Log.w(tag, "request_state: GET /me/watch/state -> $code")
                    conn.disconnect()
                    // Returning from inside the try expression leaves responseBody unassigned,
                    // which Kotlin allows because the lambda exits.
                    return@execute
                }
                // As with POSTs, the refreshed token is saved only after a 2xx status.
                persistRefreshedToken(conn.getHeaderField("X-Refreshed-Token"))
                conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            } catch (e: Throwable) {
                Log.w(tag, "request_state: GET failed: ${e.message}")
                conn?.disconnect()
                return@execute
            }

            // Reached only on success. Every failure path above has already disconnected.
            conn?.disconnect()

            val evs: JSONArray? = try {
                // A body without an events array yields null, and the task ends silently.
                JSONObject(responseBody).optJSONArray("events")
            } catch (e: Exception) {
                Log.w(tag, "request_state: bad JSON: ${e.message}")
                null
            }
            if (evs == null) return@execute

            // Each event goes to the watch as its own /zaldarel/raw message.
            val client = Wearable.getMessageClient(applicationContext)
            for (i in 0 until evs.length()) {
                // Non-object entries in the array are skipped, and the loop continues.
                val ev = evs.optJSONObject(i) ?: continue
                val bytes = ev.toString().toByteArray(Charsets.UTF_8)
                try {
                    // Each send is awaited in turn, so events arrive at the watch in array order.
                    // Other queued work waits until every send finishes.
                    Tasks.await(client.sendMessage(sourceNodeId, "/zaldarel/raw", bytes))
                    Log.i(tag, "request_state: sent ${ev.optString("Function")} (${bytes.size}b) -> $sourceNodeId")
                } catch (e: Exception) {
                    // A failed send is logged, and the remaining events are still attempted.
                    Log.w(tag, "request_state: send to $sourceNodeId failed: ${e.message}")
                }
            }
        }
    }

}
