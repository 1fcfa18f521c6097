package com.zaldarel.app.snore

import org.junit.Assert.assertEquals
import org.junit.Test

class SnoreDetectorV2Test {
  /** Feeds a steady tone (60 s unless told); the classifier scores Snoring or Cough in the windows listed (0.5 s each). */
  private fun run(snoreWindows: Set<Int>, coughWindows: IntRange = IntRange.EMPTY, frames: Int = 600): List<SnoreDetector.Minute> {
    var window = 0
    val det = SnoreDetectorV2({
      FloatArray(521).also { s ->
        if (window in snoreWindows) s[SnoreDetectorV2.C_SNORING] = 0.9f
        if (window++ in coughWindows) s[SnoreDetectorV2.C_COUGH] = 0.9f
      }
    })
    val frame = ShortArray(1600) { (2000 * kotlin.math.sin(it * 0.2)).toInt().toShort() }
    val out = ArrayList<SnoreDetector.Minute>()
    for (i in 0 until frames) out += det.feed(frame, frame.size, 600_000L + i * 100L, false)
    return out + det.finish()
  }

  @Test fun aTrainOfThreeEvenlySpacedBurstsIsSnoring() {
    val minutes = run(setOf(20, 28, 36))
    assertEquals(3, minutes.sumOf { it.snoreEvents })
    assertEquals(0, minutes.sumOf { it.loudEvents })
    assertEquals(60, minutes.single().coveredS)
  }

  @Test fun aLoneBurstExpiresIntoALoudEvent() {
    val minutes = run(setOf(20))
    assertEquals(0, minutes.sumOf { it.snoreEvents })
    assertEquals(1, minutes.sumOf { it.loudEvents })
  }

  @Test fun aCoughStartingAtAMinutesEndIsKeptWhileItOutlastsTheEmitLag() {
    // Window 118 starts at 10:59.0; the cough runs past 11:25, when minute 10 would otherwise be due.
    val minutes = run(emptySet(), coughWindows = 118..190, frames = 1200)
    assertEquals(listOf(1, 0), minutes.map { it.coughCount })
  }
}
