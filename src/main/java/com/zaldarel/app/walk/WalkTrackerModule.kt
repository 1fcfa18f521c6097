/*
 * Exposes walk tracking to React Native JavaScript as the module named WalkTracker. It starts and
 * stops the service, reads and sets the trigger mode, flushes the upload queue, and reads walks,
 * points and dead-lettered walks from storage. Storage reads and the enabled check run in order on
 * one worker thread; the other methods run on the calling thread. Failed reads resolve with a
 * fallback value (null, an empty array, false or "cadence"); only enable, disable and
 * setTriggerMode reject.
 */
package com.zaldarel.app.walk

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.Executors

class WalkTrackerModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * One worker thread, so queued reads run one at a time in the order they were submitted.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Built only when a method first needs it; the uploader below is given this same instance.
   */
  private val storage: WalkStorage by lazy { WalkStorage(reactContext.applicationContext) }
  private val uploader: WalkUploader by lazy { WalkUploader(reactContext.applicationContext, storage) }

  override fun getName(): String = "WalkTracker"

  /** The context is torn down, so the worker thread ends once its queued calls are done. */
  override fun invalidate() {
    executor.shutdown()
    super.invalidate()
  }

  @ReactMethod
  fun enable(promise: Promise) {
    try {
      ZaldarelWalkService.start(reactContext.applicationContext, ZaldarelWalkService.ACTION_ENABLE)
      promise.resolve(true)
    } catch (t: Throwable) {
      Log.w(TAG, "enable failed: ${t.message}")
      promise.reject("WALK_ENABLE_FAILED", t.message, t)
    }
  }

  @ReactMethod
  fun disable(promise: Promise) {
    try {
      ZaldarelWalkService.stop(reactContext.applicationContext)
      promise.resolve(true)
    } catch (t: Throwable) {
      Log.w(TAG, "disable failed: ${t.message}")
      promise.reject("WALK_DISABLE_FAILED", t.message, t)
    }
  }

  @ReactMethod
  fun isEnabled(promise: Promise) {
    executor.execute {
      try {
        promise.resolve(ZaldarelWalkService.isEnabledFlag(reactContext.applicationContext))
      } catch (_: Throwable) {
        promise.resolve(false)
      }
    }
  }

  /**
   * Resolves null when there is no active id, when that id has no stored walk, or on any error, so
   * JS gets one empty result for all three cases.
   */
  @ReactMethod
  fun getActiveWalk(promise: Promise) {
    executor.execute {
      try {
        val id = storage.getActiveWalkId()
        if (id == null) {
          promise.resolve(null)
          return@execute
        }
        val w = storage.getWalk(id)
        if (w == null) {
          promise.resolve(null)
          return@execute
        }
        promise.resolve(walkToMap(w))
      } catch (t: Throwable) {
        Log.w(TAG, "getActiveWalk failed: ${t.message}")
        promise.resolve(null)
      }
    }
  }

  @ReactMethod
  fun getRecentWalks(limit: Int, promise: Promise) {
    executor.execute {
      try {
        // Clamps limit into 1..100; for example, 0 becomes 1 and 500 becomes 100.
        val walks = storage.getRecentWalks(limit.coerceAtLeast(1).coerceAtMost(100))
        val arr = Arguments.createArray()
        walks.forEach { w -> arr.pushMap(walkToMap(w)) }
        promise.resolve(arr)
      } catch (t: Throwable) {
        Log.w(TAG, "getRecentWalks failed: ${t.message}")
        promise.resolve(Arguments.createArray())
      }
    }
  }

  @ReactMethod
  fun getWalkPoints(walkId: String, promise: Promise) {
    executor.execute {
      try {
        val rows = storage.getWalkPoints(walkId)
        val arr = Arguments.createArray()
        rows.forEach { p ->
          val m = Arguments.createMap()
          // Bridge maps have no long type, so the millisecond timestamp is sent as a double, which
          // holds epoch milliseconds exactly.
          m.putDouble("ts", p.ts.toDouble())
          m.putDouble("lat", p.lat)
          m.putDouble("lng", p.lng)
          // Missing optional values are written as explicit nulls, so every point map has the same
          // keys.
          if (p.accuracy != null) m.putDouble("accuracy", p.accuracy) else m.putNull("accuracy")
          if (p.stepsCum != null) m.putDouble("steps", p.stepsCum.toDouble()) else m.putNull("steps")
          if (p.altitude != null) m.putDouble("altitude", p.altitude) else m.putNull("altitude")
          if (p.pressureHpa != null) m.putDouble("pressureHpa", p.pressureHpa) else m.putNull("pressureHpa")
          arr.pushMap(m)
        }
        promise.resolve(arr)
      } catch (t: Throwable) {
        Log.w(TAG, "getWalkPoints failed: ${t.message}")
        promise.resolve(Arguments.createArray())
      }
    }
  }

  @ReactMethod
  fun flushQueue(promise: Promise) {
    try {
      uploader.flushQueue()
      promise.resolve(true)
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun getTriggerMode(promise: Promise) {
    try {
      promise.resolve(ZaldarelWalkService.triggerModeFlag(reactContext.applicationContext))
    } catch (_: Throwable) {
      promise.resolve("cadence")
    }
  }

  @ReactMethod
  fun setTriggerMode(mode: String, promise: Promise) {
    try {
      ZaldarelWalkService.setTriggerMode(reactContext.applicationContext, mode)
      // Resolves with the mode read back after saving, so JS receives the stored value rather than
      // echoing its own argument.
      promise.resolve(ZaldarelWalkService.triggerModeFlag(reactContext.applicationContext))
    } catch (t: Throwable) {
      Log.w(TAG, "setTriggerMode failed: ${t.message}")
      promise.reject("set_trigger_mode_failed", t)
    }
  }

  @ReactMethod
  fun getDeadLetteredWalks(promise: Promise) {
    executor.execute {
      try {
        val rows = storage.getDeadLetteredWalks()
        val arr = Arguments.createArray()
        // Each dead-lettered entry is destructured into an id and an error message.
        rows.forEach { (id, error) ->
          val m = Arguments.createMap()
          m.putString("id", id)
          m.putString("error", error)
          arr.pushMap(m)
        }
        promise.resolve(arr)
      } catch (t: Throwable) {
        Log.w(TAG, "getDeadLetteredWalks failed: ${t.message}")
        promise.resolve(Arguments.createArray())
      }
    }
  }

  /**
   * Converts a stored walk row into the map shape JS reads; endedAt is sent as null when the row
   * has none.
   */
  private fun walkToMap(w: WalkStorage.WalkRow): WritableMap {
    val m = Arguments.createMap()
    m.putString("id", w.id)
    m.putDouble("startedAt", w.startedAt.toDouble())
    if (w.endedAt != null) m.putDouble("endedAt", w.endedAt.toDouble()) else m.putNull("endedAt")
    m.putDouble("distanceMeters", w.distanceMeters)
    m.putInt("pointCount", w.pointCount)
    m.putBoolean("synced", w.synced)
    m.putString("triggerSource", w.triggerSource)
    return m
  }

  companion object {
    private const val TAG = "WalkTrackerModule"
  }
}
