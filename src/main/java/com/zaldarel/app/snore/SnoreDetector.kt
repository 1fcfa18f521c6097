package com.zaldarel.app.snore

/** Shared types of the snore detectors. */
object SnoreDetector {
  /**
   * One minute of monitoring. The detector builds it under its own names; the minute store and the
   * replay read it under the record's names (t, covered_s, snore_s, floor_db, loud_events, ...).
   */
  class Minute(
    minuteStartMs: Long,
    coveredSec: Int,
    soundSec: Int,
    val snoreEvents: Int,
    val snoreMeanDb: Double?,
    val snorePeakDb: Double?,
    envFloorDb: Double?,
    healthyEvents: Int,
    coughEvents: Int,
    algoVersion: Int,
  ) {
    val t = minuteStartMs
    val algo = algoVersion
    val coveredS = coveredSec
    val snoreS = soundSec
    val floorDb = envFloorDb
    val loudEvents = healthyEvents
    val coughCount: Int? = coughEvents
  }
}
