/*
 * Stores one JSON line per analysed minute, writing each line both to a per-night file and to a
 * pending upload queue. The queue is later renamed into timestamped "sending-" files, which are
 * counted together with the queue to report how many minutes wait for upload. The shared lock
 * makes each append and each rename happen one at a time, so a line is never written to the queue
 * while it is being renamed.
 */
package com.zaldarel.app.snore

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

object SnoreMinuteStore {
  private val lock = Any()

  // A minute's "night" runs from noon to the next noon, so a 23:30–07:00 session is one file.
  fun nightOf(epochMs: Long): String {
    // The key is the date of the morning that ends the night, in the device's time zone.
    val zdt = Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault())
    val date = if (zdt.hour >= 12) zdt.toLocalDate().plusDays(1) else zdt.toLocalDate()
    return date.toString()
  }

  /**
   * Rounds to one decimal place. For example, 42.36 becomes 423.6, which rounds to 424 and then
   * 42.4. A null becomes JSONObject.NULL, so the key is still written.
   */
  private fun r1(value: Double?): Any =
    if (value == null) JSONObject.NULL else (Math.round(value * 10) / 10.0)

  fun append(ctx: Context, m: SnoreDetector.Minute) {
    val night = nightOf(m.t)
    val obj = JSONObject().apply {
      put("night", night)
      put("algo", m.algo)
      put("t", m.t)
      put("covered_s", m.coveredS)
      put("snore_s", m.snoreS)
      put("snore_events", m.snoreEvents)
      put("snore_mean_db", r1(m.snoreMeanDb))
      put("snore_peak_db", r1(m.snorePeakDb))
      put("floor_db", r1(m.floorDb))
      put("loud_events", m.loudEvents)
      // Unlike the dB fields, cough_count is left out entirely when it is null.
      if (m.coughCount != null) put("cough_count", m.coughCount)
    }
    // One object per line, ending in a newline, keeps each file valid JSON Lines.
    val line = obj.toString() + "\n"
    synchronized(lock) {
      val dir = SnoreConfig.dir(ctx)
      File(dir, "minutes-$night.jsonl").appendText(line)
      File(dir, "pending.jsonl").appendText(line)
    }
  }

  // Freeze a non-empty pending queue into a timestamped "sending" file.
  fun rotatePending(ctx: Context) {
    synchronized(lock) {
      val pending = File(SnoreConfig.dir(ctx), "pending.jsonl")
      if (!pending.exists() || pending.length() == 0L) return
      pending.renameTo(File(pending.parentFile, "sending-${System.currentTimeMillis()}.jsonl"))
    }
  }

  /**
   * Sorting by name orders the files by their millisecond stamp, oldest first. The list is empty
   * when the directory can't be listed.
   */
  fun sendingFiles(ctx: Context): List<File> =
    SnoreConfig.dir(ctx).listFiles { f -> f.name.startsWith("sending-") }?.sortedBy { it.name }
      ?: emptyList()

  /**
   * Counts non-blank lines without taking the lock, so a rename happening at the same time can
   * shift the count.
   */
  fun queuedMinutes(ctx: Context): Int {
    val dir = SnoreConfig.dir(ctx)
    return (sendingFiles(ctx) + File(dir, "pending.jsonl"))
      .filter { it.exists() }
      .sumOf { f -> f.bufferedReader().useLines { lines -> lines.count { it.isNotBlank() } } }
  }

  fun nightMinutes(ctx: Context, night: String): List<JSONObject> {
    val file = File(SnoreConfig.dir(ctx), "minutes-$night.jsonl")
    if (!file.exists()) return emptyList()
    // Lines that fail to parse are dropped rather than failing the whole read.
    return file.readLines().filter { it.isNotBlank() }.mapNotNull {
      runCatching { JSONObject(it) }.getOrNull()
    }
  }
}
