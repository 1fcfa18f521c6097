/*
 * Exposes the paired watch to React Native JavaScript as promise-based methods: watch detection,
 * message sending, a diagnostic dump, auth-token storage, battery-optimization checks and
 * BLE-identity calls. Wearable lookups and sends block on Tasks.await, so those methods hand their
 * work to one background thread and settle the promise from there. getNodes feeds both hasWatch
 * and sendToWatch, while debugWearState runs its own three lookups. The token methods reopen the
 * same encrypted prefs file on every call, and setAuthToken deletes and recreates it once on
 * failure. Because the worker is single-threaded, queued calls run one at a time in submission
 * order.
 */
package com.zaldarel.app.wear

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

/**
 * React Native bridge to the paired watch: node discovery through the
 * zaldarel_watch_face capability, message sending, auth-token storage in
 * EncryptedSharedPreferences and battery-optimization helpers.
 */
class WearConnectivityModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Log tag shared by every log call in this class.
     */
    private val tag = "WearConnectivity"
    /**
     * Capability searched for by both getNodes and debugWearState; nodes that do not advertise
     * this name are found only through the connected-nodes fallback.
     */
    private val capabilityName = "zaldarel_watch_face"
    /**
     * Tasks.await throws if called on the main thread, so blocking Wearable and prefs work runs
     * here. With one thread, a slow node lookup delays every call queued after it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Name under which React Native registers this module for JavaScript.
     */
    override fun getName(): String = "WearConnectivity"

    /** The context is torn down, so the worker thread ends once its queued calls are done. */
    override fun invalidate() {
        // shutdown lets already queued tasks finish, but any later execute call throws
        // RejectedExecutionException.
        executor.shutdown()
        super.invalidate()
    }

    /**
     * Resolve target nodes from the capability using FILTER_ALL; when that
     * reports no nodes, fall back to all connected nodes. Returns an empty set
     * on any failure.
     */
    private fun getNodes(): Set<Node> {
        // Must run on the executor thread because both awaits block with no timeout. Example: the
        // capability reports 0 nodes and one watch is connected, so the result is a set of that
        // one node.
        return try {
            val info = Tasks.await(
                Wearable.getCapabilityClient(reactApplicationContext)
                    .getCapability(capabilityName, CapabilityClient.FILTER_ALL)
            )
            // FILTER_ALL also returns nodes that are known but not currently reachable. The
            // fallback makes every connected node a target, even one that does not advertise the
            // capability.
            if (info.nodes.isNotEmpty()) {
                info.nodes
            } else {
                Log.d(tag, "getNodes: FILTER_ALL returned 0 — falling back to connectedNodes")
                Tasks.await(
                    Wearable.getNodeClient(reactApplicationContext).connectedNodes
                ).toSet()
            }
        } catch (e: Exception) {
            Log.w(tag, "getNodes failed: ${e.message}")
            // Callers cannot tell a failure from having no watch: hasWatch resolves false and
            // sendToWatch resolves 0.
            emptySet()
        }
    }

    @ReactMethod
    fun hasWatch(promise: Promise) {
        executor.execute {
            try {
                // getNodes already catches its own exceptions, so the catch below only guards
                // against other errors. It resolves false instead of rejecting, so JS always
                // receives a boolean.
                promise.resolve(getNodes().isNotEmpty())
            } catch (e: Exception) {
                promise.resolve(false)
            }
        }
    }

    /**
     * Diagnostic snapshot — runs three node-discovery variants one after
     * another (connected nodes, reachable capability nodes, all capability
     * nodes) and returns the combined result as a string.
     */
    @ReactMethod
    fun debugWearState(promise: Promise) {
        executor.execute {
            try {
                // Output looks like "connected_nodes=1 [Name/id/near=true] | cap_reachable=0 |
                // cap_all=1 [Name/id]". Each section has its own try, so a failed lookup writes an
                // "_error=" entry and the remaining sections still run.
                val sb = StringBuilder()

                try {
                    val cNodes = Tasks.await(
                        Wearable.getNodeClient(reactApplicationContext).connectedNodes
                    )
                    sb.append("connected_nodes=${cNodes.size}")
                    cNodes.forEach { sb.append(" [${it.displayName}/${it.id}/near=${it.isNearby}]") }
                } catch (e: Exception) {
                    sb.append("connected_nodes_error=${e.message}")
                }
                sb.append(" | ")

                // Set beside cap_all below, this count shows whether a capability node is known
                // but not reachable right now.
                try {
                    val cap1 = Tasks.await(
                        Wearable.getCapabilityClient(reactApplicationContext)
                            .getCapability(capabilityName, CapabilityClient.FILTER_REACHABLE)
                    )
                    sb.append("cap_reachable=${cap1.nodes.size}")
                    cap1.nodes.forEach { sb.append(" [${it.displayName}/${it.id}]") }
                } catch (e: Exception) {
                    sb.append("cap_reachable_error=${e.message}")
                }
                sb.append(" | ")

                try {
                    val cap2 = Tasks.await(
                        Wearable.getCapabilityClient(reactApplicationContext)
                            .getCapability(capabilityName, CapabilityClient.FILTER_ALL)
                    )
                    sb.append("cap_all=${cap2.nodes.size}")
                    cap2.nodes.forEach { sb.append(" [${it.displayName}/${it.id}]") }
                } catch (e: Exception) {
                    sb.append("cap_all_error=${e.message}")
                }

                promise.resolve(sb.toString())
            } catch (e: Exception) {
                // Reached only when something outside the three inner try blocks throws.
                promise.reject("DEBUG_FAILED", e.message, e)
            }
        }
    }

    /**
     * Persist the auth token to EncryptedSharedPreferences.
     */
    @ReactMethod
    fun setAuthToken(token: String, promise: Promise) {
        executor.execute {
            // EncryptedSharedPreferences can throw when opening the prefs file.
            // On failure we wipe the prefs file and recreate once; if that also
            // fails the promise is rejected.
            try {
                // The builder uses the library's default key alias, so each call reopens the same
                // Keystore key that encrypts the prefs file.
                val masterKey = MasterKey.Builder(reactApplicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val prefs = EncryptedSharedPreferences.create(
                    reactApplicationContext,
                    "zaldarel_secure_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
                // apply writes to disk asynchronously, so the promise resolves before the write is
                // known to be complete. The log records only the token length, never its value.
                prefs.edit().putString("access_token", token).apply()
                Log.i(tag, "auth token stored in EncryptedSharedPreferences (len=${token.length})")
                promise.resolve(true)
            } catch (e: Throwable) {
                // Catching Throwable also covers Errors raised while opening the file or its key.
                Log.w(tag, "setAuthToken failed: ${e.message} — recreating prefs")
                try {
                    // Deleting the file discards every entry stored in it, not just the token. The
                    // master key is left in place, so the retry encrypts with that same key.
                    reactApplicationContext.deleteSharedPreferences("zaldarel_secure_prefs")
                    val masterKey = MasterKey.Builder(reactApplicationContext)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build()
                    val prefs = EncryptedSharedPreferences.create(
                        reactApplicationContext,
                        "zaldarel_secure_prefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                    )
                    prefs.edit().putString("access_token", token).apply()
                    Log.i(tag, "auth token stored after prefs recreate (len=${token.length})")
                    promise.resolve(true)
                } catch (e2: Throwable) {
                    Log.w(tag, "setAuthToken retry failed: ${e2.message}")
                    // The rejection carries the retry's error; the first error appears only in the
                    // log above.
                    promise.reject("SET_AUTH_FAILED", e2.message, e2)
                }
            }
        }
    }

    /**
     * Remove the stored auth token from EncryptedSharedPreferences.
     */
    @ReactMethod
    fun clearAuthToken(promise: Promise) {
        executor.execute {
            try {
                // There is no recreate path here, so any failure while opening the prefs rejects
                // the promise.
                val masterKey = MasterKey.Builder(reactApplicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val prefs = EncryptedSharedPreferences.create(
                    reactApplicationContext,
                    "zaldarel_secure_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
                // Removing a key that is absent changes nothing, so clearing twice resolves true
                // both times.
                prefs.edit().remove("access_token").apply()
                Log.i(tag, "auth token cleared from EncryptedSharedPreferences")
                promise.resolve(true)
            } catch (e: Throwable) {
                promise.reject("CLEAR_AUTH_FAILED", e.message, e)
            }
        }
    }

    /**
     * Check whether the app is exempt from system battery optimization.
     * Resolves false on any failure.
     */
    @ReactMethod
    fun isIgnoringBatteryOptimizations(promise: Promise) {
        // Runs directly on the calling thread, because this check does not block on Play Services.
        try {
            val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            promise.resolve(pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName))
        } catch (e: Throwable) {
            // On failure this resolves false, which JS cannot tell apart from "not exempt".
            promise.resolve(false)
        }
    }

    /**
     * Show the system "ignore battery optimization" dialog.
     * Resolves once the intent is launched; promise does not wait for the
     * user's response.
     */
    @ReactMethod
    fun requestIgnoreBatteryOptimizations(promise: Promise) {
        try {
            val pkg = reactApplicationContext.packageName
            val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            // The promise settles in one of three ways: "already" with no dialog shown,
            // "requested", or a BATTERY_OPT_FAILED rejection.
            if (pm.isIgnoringBatteryOptimizations(pkg)) {
                promise.resolve("already")
                return
            }
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                // The package: URI makes the system dialog target this app.
                data = Uri.parse("package:$pkg")
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactApplicationContext.startActivity(intent)
            // Resolves as soon as startActivity returns. JS must call
            // isIgnoringBatteryOptimizations again to learn what the user chose.
            promise.resolve("requested")
        } catch (e: Throwable) {
            Log.w(tag, "requestIgnoreBatteryOptimizations failed: ${e.message}")
            promise.reject("BATTERY_OPT_FAILED", e.message, e)
        }
    }

    @ReactMethod
    fun sendToWatch(messagePath: String, payload: String, promise: Promise) {
        executor.execute {
            try {
                // getNodes can return nodes that are not reachable. Sends to those fail inside the
                // loop and are simply not counted.
                val nodes = getNodes()
                if (nodes.isEmpty()) {
                    Log.d(tag, "sendToWatch: no reachable zaldarel_watch_face nodes")
                    // Having no watch resolves 0 instead of rejecting, so JS reads every outcome
                    // from the count.
                    promise.resolve(0)
                    return@execute
                }
                val mc = Wearable.getMessageClient(reactApplicationContext)
                val data = payload.toByteArray(StandardCharsets.UTF_8)
                var sent = 0
                // Each node has its own try, so one failed node does not stop the rest. Example:
                // with two nodes where one send fails, the promise resolves 1.
                for (node in nodes) {
                    try {
                        Tasks.await(mc.sendMessage(node.id, messagePath, data))
                        Log.d(tag, "sent $messagePath (${data.size}b) -> ${node.id}")
                        sent++
                    } catch (e: Exception) {
                        Log.w(tag, "send to ${node.id} failed: ${e.message}")
                    }
                }
                // A result of 0 can also mean that every send failed.
                promise.resolve(sent)
            } catch (e: Exception) {
                Log.w(tag, "sendToWatch error", e)
                // Covers failures outside the per-node loop, such as obtaining the message client.
                promise.reject("WEAR_SEND_FAILED", e.message, e)
            }
        }
    }

    /**
     * Sync the BLE identity via [WatchBleIdentity.sync] and resolve with its result.
     */
    @ReactMethod
    fun syncBleIdentity(promise: Promise) {
        // Runs on the shared executor, so it is ordered with every other queued call in this
        // module.
        executor.execute {
            try {
                val result = WatchBleIdentity.sync(reactApplicationContext)
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("WEAR_BLE_ID_FAILED", e.message, e)
            }
        }
    }

    /**
     * Clear the BLE identity via [WatchBleIdentity.clear] and resolve with its result.
     */
    @ReactMethod
    fun clearBleIdentity(promise: Promise) {
        // The value returned by WatchBleIdentity.clear is passed straight to JS; any Exception
        // from it becomes a WEAR_BLE_ID_FAILED rejection.
        executor.execute {
            try {
                val result = WatchBleIdentity.clear(reactApplicationContext)
                promise.resolve(result)
            } catch (e: Exception) {
                promise.reject("WEAR_BLE_ID_FAILED", e.message, e)
            }
        }
    }
}
