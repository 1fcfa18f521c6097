/*
 * Bridges the snore monitor to React Native under the name "SleepSound". It reads and writes
 * SnoreConfig settings, starts and stops SnoreMonitorService, and schedules the charge and upload
 * workers. Most methods run on the calling bridge thread and resolve straight away.
 * getNightSummary is instead handed to a single-thread executor, so the night file is read and
 * aggregated off that thread, one summary at a time.
 */
package com.zaldarel.app.snore

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.Executors
import org.json.JSONObject

class SnoreMonitorModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * This thread serves only getNightSummary, which queues requests so they run in order.
   */
  private val executor = Executors.newSingleThreadExecutor()

  override fun getName(): String = "SleepSound"

  @ReactMethod
  fun getStatus(promise: Promise) {
    val ctx = reactContext.applicationContext
    val map = Arguments.createMap()
    map.putBoolean("enabled", SnoreConfig.isEnabled(ctx))
    map.putBoolean("running", SnoreMonitorService.isRunning())
    map.putBoolean("canDrawOverlays", Settings.canDrawOverlays(ctx))
    map.putBoolean(
      "micGranted",
      ContextCompat.checkSelfPermission(
        ctx,
        Manifest.permission.RECORD_AUDIO,
      ) == PackageManager.PERMISSION_GRANTED,
    )
    map.putInt("startHour", SnoreConfig.startHour(ctx))
    map.putInt("endHour", SnoreConfig.endHour(ctx))
    map.putInt("stopHour", SnoreConfig.stopHour(ctx))
    map.putBoolean("suppressedTonight", SnoreConfig.isSuppressedTonight(ctx))
    map.putString("logDir", SnoreConfig.dir(ctx).absolutePath)
    map.putArray("events", Arguments.fromList(SnoreConfig.recentEvents(ctx, 25)))
    // Night keys of the stored minute files, newest first.
    val nights = SnoreConfig.dir(ctx).listFiles { f -> f.name.startsWith("minutes-") }
      ?.map { it.name.removePrefix("minutes-").removeSuffix(".jsonl") }?.sortedDescending()
      ?: emptyList<String>()
    map.putArray("nights", Arguments.fromList(nights))
    map.putBoolean("recordAudio", SnoreConfig.recordAudio(ctx))
    map.putInt("queuedMinutes", SnoreMinuteStore.queuedMinutes(ctx))
    map.putString("lastUpload", SnoreUploadWorker.lastResult(ctx))
    promise.resolve(map)
  }

  @ReactMethod
  fun setEnabled(enabled: Boolean, promise: Promise) {
    val ctx = reactContext.applicationContext
    SnoreConfig.setEnabled(ctx, enabled)
    if (enabled) {
      // Enabling auto-start clears tonight's suppression.
      SnoreConfig.clearSuppression(ctx)
      SnoreChargeWorker.schedule(ctx)
    } else {
      // Disabling cancels future worker runs first and then stops any running session with the
      // reason "disabled".
      SnoreChargeWorker.cancel(ctx)
      SnoreMonitorService.stop(ctx, "disabled")
    }
    SnoreConfig.logEvent(ctx, if (enabled) "auto-start enabled" else "auto-start disabled")
    promise.resolve(true)
  }

  @ReactMethod
  fun setWindow(startHour: Int, endHour: Int, stopHour: Int, promise: Promise) {
    val ctx = reactContext.applicationContext
    // The hours are passed on as given, with no range check here.
    SnoreConfig.setWindow(ctx, startHour, endHour, stopHour)
    promise.resolve(true)
  }

  @ReactMethod
  fun openOverlaySettings(promise: Promise) {
    val intent = Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:${reactContext.packageName}"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    reactContext.startActivity(intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun startNow(promise: Promise) {
    val ctx = reactContext.applicationContext
    // Clearing suppression first lets a manual start override a stop earlier the same night.
    SnoreConfig.clearSuppression(ctx)
    try {
      SnoreMonitorService.start(ctx, "manual")
      promise.resolve(true)
    } catch (t: Throwable) {
      // Any failure from the service start is reported to JavaScript with this code instead of
      // being thrown.
      promise.reject("SLEEP_SOUND_START", t.message, t)
    }
  }

  // Verification helper: arms auto-start, sets a 30-minute test window and runs the charge
  // worker once after 60 s.
  @ReactMethod
  fun testAutoStart(promise: Promise) {
    val ctx = reactContext.applicationContext
    SnoreConfig.setEnabled(ctx, true)
    SnoreConfig.clearSuppression(ctx)
    SnoreConfig.setTestUntil(ctx, System.currentTimeMillis() + 30 * 60 * 1000L)
    SnoreChargeWorker.schedule(ctx)
    SnoreChargeWorker.runOnceAfter(ctx, 60)
    SnoreConfig.logEvent(ctx, "TEST: background auto-start scheduled in 60 s")
    promise.resolve(true)
  }

  // Toggles the debug raw-audio recording.
  @ReactMethod
  fun setRecordAudio(enabled: Boolean, promise: Promise) {
    val ctx = reactContext.applicationContext
    SnoreConfig.setRecordAudio(ctx, enabled)
    SnoreConfig.logEvent(ctx, "debug raw audio ${if (enabled) "enabled" else "disabled"}")
    promise.resolve(true)
  }

  @ReactMethod
  fun uploadNow(promise: Promise) {
    val ctx = reactContext.applicationContext
    // This only schedules the upload worker, so resolving true does not mean the upload succeeded.
    SnoreUploadWorker.schedule(ctx)
    promise.resolve(true)
  }

  @ReactMethod
  fun stopNow(promise: Promise) {
    val ctx = reactContext.applicationContext
    SnoreMonitorService.stop(ctx, "user")
    promise.resolve(true)
  }

  @ReactMethod
  fun getNightSummary(night: String, promise: Promise) {
    executor.execute {
      try {
        val ctx = reactContext.applicationContext
        // The promise is resolved from the executor thread. A missing required field throws inside
        // summarize, and the request is then rejected here.
        promise.resolve(summarize(SnoreMinuteStore.nightMinutes(ctx, night)))
      } catch (t: Throwable) {
        promise.reject("SLEEP_SOUND_SUMMARY", t.message, t)
      }
    }
  }

  private fun summarize(mins: List<JSONObject>): WritableMap {
    val map = Arguments.createMap()
    map.putInt("minutes", mins.size)
    if (mins.isEmpty()) return map
    val sorted = mins.sortedBy { it.getLong("t") }
    val start = sorted.first().getLong("t")
    // Buckets are 15 minutes (900,000 ms) counted from the earliest minute. For example, if the
    // first and last minutes are 1,800,000 ms apart, there are 1,800,000 / 900,000 + 1 = 3 slots.
    // Sorting beforehand keeps every index at zero or above.
    val slots = ((sorted.last().getLong("t") - start) / 900_000 + 1).toInt()
    val per15 = IntArray(slots)
    var covered = 0
    var snoreS = 0
    var snoreEvents = 0
    var loudEvents = 0
    var loudSnoreS = 0
    var peakRise: Double? = null
    var intensityWeighted = 0.0
    for (m in sorted) {
      val cov = m.getInt("covered_s")
      val s = m.getInt("snore_s")
      snoreS += s
      snoreEvents += m.getInt("snore_events")
      loudEvents += m.getInt("loud_events")
      per15[((m.getLong("t") - start) / 900_000).toInt()] += s
      covered += cov
      // Levels are taken relative to the minute's noise floor.
      val snoreMean = m.optDouble("snore_mean_db", Double.NaN)
      val snorePeak = m.optDouble("snore_peak_db", Double.NaN)
      val floor = m.optDouble("floor_db", Double.NaN)
      if (s > 0 && !snoreMean.isNaN() && !floor.isNaN()) {
        val rise = snoreMean - floor
        // The rise is weighted by snore seconds. For example, 10 s at a rise of 15 plus 30 s at a
        // rise of 25 gives (150 + 750) / 40 = 22.5 dB, and only the 30 s count as loud.
        intensityWeighted += rise * s
        if (rise >= 20.0) loudSnoreS += s
      }
      if (!snorePeak.isNaN() && !floor.isNaN()) {
        val r = snorePeak - floor
        // The value -999 stands in for "no peak yet", so the first real rise always wins.
        peakRise = maxOf(peakRise ?: -999.0, r)
      }
    }
    map.putDouble("startEpoch", start.toDouble())
    // The end is the close of the last minute, 60,000 ms after its start.
    map.putDouble("endEpoch", (sorted.last().getLong("t") + 60_000).toDouble())
    map.putDouble("listenedMin", covered / 60.0)
    // Each record stands for 60 s, so seconds not covered count as silenced. For example, 3
    // records covering 150 s give (180 − 150) / 60 = 0.5 minutes.
    map.putDouble("silencedMin", (sorted.size * 60 - covered) / 60.0)
    map.putDouble("snoreMin", snoreS / 60.0)
    // Guarded so that a night with no covered seconds reports 0 instead of dividing by zero.
    map.putDouble("snorePct", if (covered > 0) 100.0 * snoreS / covered else 0.0)
    map.putDouble("loudSnoreMin", loudSnoreS / 60.0)
    if (snoreS > 0) map.putDouble("intensityDb", intensityWeighted / snoreS) else
      map.putNull("intensityDb")
    if (peakRise != null) map.putDouble("peakDb", peakRise) else map.putNull("peakDb")
    map.putInt("snoreEvents", snoreEvents)
    map.putInt("loudEvents", loudEvents)
    val arr = Arguments.fromList(per15.toList())
    map.putArray("snorePer15Min", arr)
    return map
  }
}
