/*
 * Decides from a stream of cumulative step counts whether the user is walking at or above a
 * steps-per-minute threshold. Timestamped samples are kept in a sliding window that each call
 * trims, extends and then measures.
 */
package com.zaldarel.app.walk

import kotlin.collections.ArrayDeque

class CadenceDetector(
  private val windowMs: Long = 60_000L,
  private val thresholdSpm: Int = 40,
) {
  private data class Sample(val ts: Long, val cumulativeSteps: Long)

  private val window = ArrayDeque<Sample>()
  var lastMeaningfulStepAt: Long? = null
    private set

  fun onStepEvent(cumulativeSteps: Long, nowMs: Long = System.currentTimeMillis()): Boolean {
    while (window.isNotEmpty() && nowMs - window.first().ts > windowMs) {
      window.removeFirst()
    }
    val last = window.lastOrNull()
    // A new meaningful-step time is recorded only when the count rose by at least MEANINGFUL_DELTA
    // since the previous sample, or when the window was empty.
    if (last != null && cumulativeSteps - last.cumulativeSteps >= MEANINGFUL_DELTA) {
      lastMeaningfulStepAt = nowMs
    } else if (last == null) {
      lastMeaningfulStepAt = nowMs
    }
    window.addLast(Sample(nowMs, cumulativeSteps))
    if (window.size < 2) return false

    val first = window.first()
    val elapsedMs = nowMs - first.ts
    // Only judge cadence once the samples span at least 90% of the window.
    if (elapsedMs < windowMs * 9L / 10L) return false
    val deltaSteps = cumulativeSteps - first.cumulativeSteps
    if (deltaSteps <= 0L) return false
    // Steps per minute over the observed span.
    val cadence = deltaSteps * 60_000.0 / elapsedMs.toDouble()
    return cadence >= thresholdSpm
  }

  fun reset() {
    window.clear()
    lastMeaningfulStepAt = null
  }

  companion object {
    private const val MEANINGFUL_DELTA = 2
  }
}
