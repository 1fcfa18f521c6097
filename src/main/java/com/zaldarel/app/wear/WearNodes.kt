package com.zaldarel.app.wear

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable

/**
 * Centralised node discovery for the zaldarel_watch_face capability and message
 * sending. Nodes are looked up with [CapabilityClient.FILTER_ALL], falling back
 * to all connected nodes when the capability reports none.
 */
object WearNodes {
    private const val CAPABILITY = "zaldarel_watch_face"
    private const val TAG = "ZaldarelWearNodes"

    /** All nodes reported for the capability, or the connected nodes when
     * there are none. Returns an empty list on failure. */
    fun all(ctx: Context): Collection<Node> {
        return try {
            val info = Tasks.await(
                Wearable.getCapabilityClient(ctx)
                    .getCapability(CAPABILITY, CapabilityClient.FILTER_ALL)
            )
            // info.nodes is a Set and connectedNodes is a List, hence the Collection return type.
            // This fallback can also return nodes without the capability.
            if (info.nodes.isNotEmpty()) info.nodes
            else Tasks.await(Wearable.getNodeClient(ctx).connectedNodes)
        } catch (e: Exception) {
            Log.w(TAG, "node discovery failed: ${e.message}")
            emptyList()
        }
    }

    /** Send to all nodes from [all], or only to the explicit [nodeId] if given.
     * Returns the number of peers the send actually landed on. */
    fun send(ctx: Context, nodeId: String?, path: String, json: String): Int {
        // An explicit nodeId skips discovery and is used as given, without checking that it
        // exists.
        val targets = nodeId?.let { listOf(it) } ?: all(ctx).map { it.id }
        val mc = Wearable.getMessageClient(ctx)
        val data = json.toByteArray(Charsets.UTF_8)
        var delivered = 0
        for (id in targets) {
            try {
                // This blocks until the send finishes, so it must not run on the main thread.
                Tasks.await(mc.sendMessage(id, path, data))
                delivered++
            } catch (e: Exception) {
                Log.w(TAG, "send $path -> $id failed: ${e.message}")
            }
        }
        // The count of sends that succeeded. It is 0 when there are no targets or every send
        // failed.
        return delivered
    }
}
