package com.zaldarel.app.wear

import android.content.Context
import android.util.Log
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The watch's SOS: posted to the backend (/me/watch/sos) with the time it was raised and the
 * watch that sent it. When the backend answers that nobody was alerted, the user is told that no
 * caregivers are set up.
 */
object WatchSos {
  private const val TAG = "ZaldarelWatchSos"
  private val executor = Executors.newSingleThreadExecutor()

  /** Returns the SOS time (epoch ms), or 0 when the payload is not a JSON object. */
  fun onSos(ctx: Context, payload: String, sourceNodeId: String): Long {
    val sos = try {
      if (payload.isBlank()) JSONObject() else JSONObject(payload)
    } catch (e: Exception) {
      Log.w(TAG, "sos bad JSON: ${e.message}")
      return 0
    }
    val t = sos.optLong("t", 0L).takeIf { it > 0 } ?: System.currentTimeMillis()
    sos.put("t", t).put("source_node", sourceNodeId)
    val appCtx = ctx.applicationContext
    executor.execute {
      val resp = WearBackend.request(appCtx, "POST", "/me/watch/sos", sos.toString())
      Log.i(TAG, "POST /me/watch/sos -> ${resp.code}")
      val alerted = resp.body?.let { runCatching { JSONObject(it).optInt("alerted", -1) }.getOrNull() }
      if (resp.code in 200..299 && alerted == 0) notifyNoCaregivers(appCtx)
    }
    return t
  }
}
