package com.zaldarel.app.snore

/** Shared types of the snore detectors. */
object SnoreDetector {
  /**
   * One minute of monitoring, under the names of its stored record (t, covered_s, snore_s,
   * floor_db, loud_events, ...): [t] is the minute's start (epoch ms), [loudEvents] counts the
   * loud non-snore bursts.
   */
  class Minute(
    val t: Long,
    val coveredS: Int,
    val snoreS: Int,
    val snoreEvents: Int,
    val snoreMeanDb: Double?,
    val snorePeakDb: Double?,
    val floorDb: Double?,
    val loudEvents: Int,
    val coughCount: Int?,
    val algo: Int,
  )
}
