package com.zaldarel.app.wear

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Fetch, cache and handover of the account's BLE identity to the watch.
 *
 * GET /me/watch/ble-identity -> { "user_id": int, "key": hex }. The identity is
 * cached in the secure preferences and sent to the connected nodes on
 * /zaldarel/ble_identity, or {"clear": true} for sign-out / user switch.
 */
object WatchBleIdentity {

    private const val TAG = "ZaldarelWatchBleId"
    const val IDENTITY_ENDPOINT = "/me/watch/ble-identity"

    // Keys in WearBackend's secure preferences.
    private const val K_USER = "ble_identity_user_id"
    private const val K_KEY = "ble_identity_key"

    /**
     * This accepts 32 to 64 hex characters, which is 16 to 32 bytes; valid() also requires an even
     * length.
     */
    private val HEX = Regex("^[0-9a-fA-F]{32,64}\$")

    /** Serializes sync, answerRequest and clear. */
    private val lock = Any()

    data class Identity(val userId: Long, val keyHex: String) {
        fun payload(): String = JSONObject().put("user_id", userId).put("key", keyHex).toString()
    }

    /**
     * user_id must fit in unsigned 32 bits; the -1 used for a missing value fails.
     */
    private fun valid(userId: Long, keyHex: String?) =
        userId in 0..0xFFFFFFFFL && keyHex != null && keyHex.length % 2 == 0 && HEX.matches(keyHex)

    /** Fetch from the backend. null on any failure (non-2xx, missing or malformed body). */
    fun fetch(ctx: Context): Identity? {
        val resp = WearBackend.request(ctx, "GET", IDENTITY_ENDPOINT, null)
        // Returning null here makes sync and answerRequest fall back to the cached identity.
        if (resp.code !in 200..299 || resp.body == null) {
            Log.w(TAG, "GET $IDENTITY_ENDPOINT -> ${resp.code}")
            return null
        }
        return try {
            // Accept the fields bare or nested under "identity"/"data".
            var obj = JSONObject(resp.body)
            (obj.optJSONObject("identity") ?: obj.optJSONObject("data"))?.let { obj = it }
            val userId = obj.optLong("user_id", -1)
            val keyHex = obj.optString("key", "").trim()
            if (!valid(userId, keyHex)) {
                Log.w(TAG, "identity response invalid (user_id=$userId, key len=${keyHex.length})")
                return null
            }
            // Lowercasing gives each key a single spelling in the cache and in payloads.
            Identity(userId, keyHex.lowercase())
        } catch (e: Exception) {
            Log.w(TAG, "identity response not JSON: ${e.message}")
            null
        }
    }

    fun cached(ctx: Context): Identity? {
        val p = WearBackend.securePrefs(ctx) ?: return null
        val userId = p.getLong(K_USER, -1)
        val keyHex = p.getString(K_KEY, null)
        // valid() already rejected null, so the !! cannot throw.
        return if (valid(userId, keyHex)) Identity(userId, keyHex!!) else null
    }

    private fun store(ctx: Context, id: Identity) {
        // With no secure preferences, storing is skipped without error.
        WearBackend.securePrefs(ctx)?.edit()
            ?.putLong(K_USER, id.userId)
            ?.putString(K_KEY, id.keyHex)
            ?.apply()
    }

    private fun clearCache(ctx: Context) {
        WearBackend.securePrefs(ctx)?.edit()
            ?.remove(K_USER)
            ?.remove(K_KEY)
            ?.apply()
    }

    private fun send(ctx: Context, nodeId: String?, id: Identity): Int {
        val n = WearNodes.send(ctx, nodeId, "/zaldarel/ble_identity", id.payload())
        // Only the key's byte length is logged, never the key.
        Log.i(TAG, "ble_identity user_id=${id.userId} (key ${id.keyHex.length / 2}B) -> $n node(s)")
        return n
    }

    /**
     * Fetch the current identity, store it, and deliver it to all nodes (with a
     * `{clear}` first when the user changed). Falls back to the cached identity when
     * the fetch fails. Returns the delivery node count, or -1 when there is no
     * identity to deliver.
     */
    fun sync(ctx: Context): Int {
        synchronized(lock) {
            val cached = cached(ctx)
            // The cache is read before fetch so a user change is detected against the previously
            // stored identity.
            val fetched = fetch(ctx)
            val outgoing = when {
                fetched != null -> fetched
                cached != null -> cached
                else -> return -1
            }
            // A clear is sent only when both identities exist and differ. After a failed fetch the
            // cached one is resent without a clear.
            if (fetched != null && cached != null && cached.userId != fetched.userId) {
                Log.i(TAG, "identity user changed ${cached.userId} -> ${fetched.userId}; clearing watch first")
                // The clear goes out before the new identity so the watch drops the old user's key
                // first; its node count is not checked.
                WearNodes.send(ctx, null, "/zaldarel/ble_identity", JSONObject().put("clear", true).toString())
            }
            if (fetched != null) {
                store(ctx, fetched)
            }
            return send(ctx, null, outgoing)
        }
    }

    /**
     * A node asked for the identity: fetch it (storing it on success), fall back to
     * the cached one, and send it back to that node only.
     */
    fun answerRequest(ctx: Context, nodeId: String) {
        synchronized(lock) {
            // No user-change check or clear is done here, unlike sync.
            val id = fetch(ctx)?.also { store(ctx, it) } ?: cached(ctx)
            if (id == null) {
                Log.w(TAG, "request_ble_identity from $nodeId: no identity available")
                return
            }
            send(ctx, nodeId, id)
        }
    }

    /**
     * Sign-out / user switch: forget locally and tell the nodes to forget.
     * Returns the delivery node count.
     */
    fun clear(ctx: Context): Int = synchronized(lock) {
        // The cache is cleared first, so even with no node reachable the next sync finds no cached
        // identity.
        clearCache(ctx)
        val n = WearNodes.send(ctx, null, "/zaldarel/ble_identity", JSONObject().put("clear", true).toString())
        Log.i(TAG, "ble_identity clear -> $n node(s)")
        n
    }
}
