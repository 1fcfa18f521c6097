/*
 * Robolectric tests of the sleep-sound monitor, fed by a fake microphone that Robolectric's
 * AudioRecord shadow reads from. Some tests start SnoreMonitorService by hand, wait in real time
 * for it to write minute records into SnoreMinuteStore, and check them through the SleepSound
 * module's status. Others append minutes directly to test the night summary, the charge worker's
 * start window and the per-night upload worker. setUp must run TestDevice.setUp before starting
 * the app and installing the microphone, and tearDown removes the source again.
 */
package com.zaldarel.app.snore

import android.content.Intent
import android.media.AudioRecord
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.zaldarel.app.TestDevice
import com.zaldarel.app.call
import com.zaldarel.app.waitFor
import com.zaldarel.app.wear.WearBackend
import java.io.File
import java.io.RandomAccessFile
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SleepSoundTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var sleep: SnoreMonitorModule

  @Before fun setUp() {
    TestDevice.setUp()
    sleep = TestDevice.startApp().getNativeModule("SleepSound") as SnoreMonitorModule
    microphone()
  }

  /** A steady 200 Hz tone, about a hundred times faster than real time; after [seconds] reads fail. */
  private fun microphone(seconds: Long = Long.MAX_VALUE / 16000) {
    // Sample counter shared by every read, so the tone's phase and the failure limit run on across
    // reads instead of restarting in each. The default limit is Long.MAX_VALUE / 16000 so that
    // seconds * 16000 cannot overflow.
    var n = 0L
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        // 16,000 samples make a second. With seconds = 100, the reads fail once 1,600,000 samples
        // have been delivered.
        if (n >= seconds * 16000) return AudioRecord.ERROR_DEAD_OBJECT
        for (i in 0 until size) audioData[offset + i] = (3000 * sin(2 * Math.PI * 200 * n++ / 16000)).toInt().toShort()
        Thread.sleep(1)
        return size
      }
    })
  }

  @After fun tearDown() = ShadowAudioRecord.clearSource()

  @Suppress("UNCHECKED_CAST")
  private fun status() = call { sleep.getStatus(it) } as Map<String, Any?>

  /**
   * A stored minute at time t with the given covered and snore seconds. The fourth argument is 1
   * when any snore seconds are given and 0 otherwise, the mean fills two slots, and the algorithm
   * version is the current one.
   */
  private fun minute(t: Long, covered: Int, snore: Int, mean: Double? = null, floor: Double? = null) =
    SnoreDetector.Minute(t, covered, snore, if (snore > 0) 1 else 0, mean, mean, floor, 0, 0, SnoreDetectorV2.ALGO_VERSION)

  @Test fun startNowRecordsMinutesAndStopNowEndsTonight() {
    assertEquals(true, call { sleep.startNow(it) })
    assertEquals(SnoreMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    // Robolectric only records the start request, so the service is built and started here to run
    // the recording.
    val service = Robolectric.buildService(SnoreMonitorService::class.java).create().startCommand(0, 1)
    // Recording proceeds in real time, so this polls until a minute is queued.
    waitFor("a minute record") { SnoreMinuteStore.queuedMinutes(app) > 0 }
    assertEquals(true, status()["running"])

    assertEquals(true, call { sleep.stopNow(it) })
    assertEquals(SnoreMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.destroy()
    val after = status()
    assertEquals(false, after["running"])
    // A user stop marks tonight as suppressed.
    assertEquals(true, after["suppressedTonight"])
    val night = (after["nights"] as List<*>).first() as String
    val minutes = SnoreMinuteStore.nightMinutes(app, night)
    assertEquals(minutes.size, after["queuedMinutes"])
    // A minute that holds under half a second of audio rounds to 0 s covered.
    assertTrue(minutes.all { it.getInt("covered_s") in 0..60 && it.getInt("snore_s") == 0 })
    assertTrue(minutes.sumOf { it.getInt("covered_s") } > 0)
    assertTrue((after["events"] as List<*>).any { it.toString().endsWith("monitor: stop (user)") })
    // Stopping leaves exactly one job under the unique upload work name.
    assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("zaldarel_sleep_sound_upload").get().size)
  }

  @Test fun aReadErrorStillStoresTheMinutesTheDetectorHolds() {
    microphone(seconds = 100)
    val service = Robolectric.buildService(SnoreMonitorService::class.java).create().startCommand(0, 1)
    waitFor("the failure") { SnoreConfig.recentEvents(app, 5).any { it.endsWith("monitor: stop (failure)") } }
    service.destroy()
    // Covered seconds are summed over every night. They must match the 100 s the microphone
    // delivered to within one second, even though the last minute never completed.
    val covered = (status()["nights"] as List<*>).sumOf { night ->
      SnoreMinuteStore.nightMinutes(app, night as String).sumOf { it.getInt("covered_s") }
    }
    assertEquals(100.0, covered.toDouble(), 1.0)
  }

  @Test fun rawAudioIsWrittenAsWavAndCanBeReplayed() {
    call { sleep.setRecordAudio(true, it) }
    val service = Robolectric.buildService(SnoreMonitorService::class.java).create().startCommand(0, 1)
    val audio = File(SnoreConfig.dir(app), "audio")
    // One 16 kHz channel of 16-bit samples fills 32,000 bytes a second, so 4,000,000 bytes takes
    // about 125 s.
    waitFor("two minutes of audio") { (audio.listFiles()?.firstOrNull()?.length() ?: 0) > 4_000_000 }
    call { sleep.stopNow(it) }
    service.destroy()
    val wav = audio.listFiles()!!.single()
    RandomAccessFile(wav, "r").use { f ->
      val header = ByteArray(44).also { f.readFully(it) }
      assertEquals("RIFF", String(header, 0, 4))
      assertEquals("WAVE", String(header, 8, 4))
      // Reads the little-endian 32-bit field at the given offset of the canonical 44-byte WAV
      // header: the sample rate sits at 24, the RIFF size (file length minus 8) at 4, and the data
      // size (file length minus 44) at 40.
      fun int(at: Int) = (0..3).sumOf { (header[at + it].toInt() and 0xff) shl (8 * it) }
      assertEquals(16000, int(24))
      assertEquals(wav.length() - 8, int(4).toLong())
      assertEquals(wav.length() - 44, int(40).toLong())
    }

    // The replay receiver takes the file name and writes its output next to the snore files as
    // replay-<name>.jsonl.
    app.sendBroadcast(Intent("com.zaldarel.app.snore.REPLAY").setPackage(app.packageName).putExtra("file", wav.name))
    val replay = File(SnoreConfig.dir(app), "replay-${wav.name.removeSuffix(".wav")}.jsonl")
    waitFor("replay done") { SnoreConfig.recentEvents(app, 5).any { "REPLAY: done" in it } }
    assertTrue(replay.readLines().size >= 2)
  }

  @Test fun nightSummaryCountsSlotsAndSilencedMinutes() {
    val t0 = LocalDate.of(2026, 3, 1).atTime(23, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    SnoreMinuteStore.append(app, minute(t0, 60, 10, mean = -40.0, floor = -60.0))
    SnoreMinuteStore.append(app, minute(t0 + 60_000, 60, 0))
    // Sixteen minutes after t0 falls in the second 15-minute slot. Worked through the asserts: 60
    // + 60 + 30 = 150 s listened (2.5 min), and the 30 s missing from the third minute count as
    // silenced (0.5 min). Snore is 30 of 150 s (20 %). Intensity is the snore-weighted mean of
    // mean minus floor: (20 dB × 10 s + 10 dB × 20 s) / 30 s.
    SnoreMinuteStore.append(app, minute(t0 + 16 * 60_000, 30, 20, mean = -50.0, floor = -60.0))
    // Minutes from 23:00 onward are asked for under the next day's date.
    @Suppress("UNCHECKED_CAST")
    val s = call { sleep.getNightSummary("2026-03-02", it) } as Map<String, Any?>
    assertEquals(3, s["minutes"])
    assertEquals(listOf(10, 20), s["snorePer15Min"])
    assertEquals(0.5, s["silencedMin"])
    assertEquals(2.5, s["listenedMin"])
    assertEquals(20.0, s["snorePct"])
    // Only the first minute's 10 snore seconds count as loud, giving 10/60 of a minute.
    assertEquals(10.0 / 60, s["loudSnoreMin"])
    assertEquals((20.0 * 10 + 10.0 * 20) / 30, s["intensityDb"] as Double, 1e-9)
    // A night without minutes yields only a zero count.
    assertEquals(mapOf("minutes" to 0), call { sleep.getNightSummary("2026-03-09", it) })
  }

  @Test fun chargeWorkerLaunchesMonitoringOnlyInTheWindowAndNotWhenSuppressed() {
    ShadowSettings.setCanDrawOverlays(true)
    fun runWorker() = TestListenableWorkerBuilder<SnoreChargeWorker>(app).build().startWork().get()
    val hour = LocalDateTime.now().hour
    call { sleep.setEnabled(true, it) }
    // A window two to three hours ahead, wrapped past midnight by % 24, keeps the current hour
    // outside it. At hour 23, for example, it runs from 1 to 2.
    call { sleep.setWindow((hour + 2) % 24, (hour + 3) % 24, 9, it) }
    assertEquals(ListenableWorker.Result.success(), runWorker())
    assertNull(shadowOf(app).nextStartedActivity)

    // The test start opens the window for 30 minutes.
    call { sleep.testAutoStart(it) }
    runWorker()
    val launch = shadowOf(app).nextStartedActivity
    assertEquals(SnoreLaunchActivity::class.java.name, launch.component!!.className)
    // Running the launch activity is what starts the monitor service.
    Robolectric.buildActivity(SnoreLaunchActivity::class.java, launch).setup()
    assertEquals(SnoreMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    call { sleep.stopNow(it) }
    // After a user stop tonight is suppressed, so the worker launches nothing although the test
    // window is still open.
    runWorker()
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test fun uploadWorkerPostsByNightAndDropsOrKeepsFailedFiles() {
    WearBackend.securePrefs(app)!!.edit().putString("access_token", TestDevice.TOKEN).commit()
    fun runWorker() = TestListenableWorkerBuilder<SnoreUploadWorker>(app).build().startWork().get()
    val night1 = LocalDate.of(2026, 3, 1).atTime(23, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    // Exactly one day later, so these minutes go to the following night.
    val night2 = night1 + 24 * 3600_000L
    SnoreMinuteStore.append(app, minute(night1, 60, 5))
    SnoreMinuteStore.append(app, minute(night1 + 60_000, 60, 0))
    SnoreMinuteStore.append(app, minute(night2, 60, 0))
    assertEquals(ListenableWorker.Result.success(), runWorker())
    val posts = TestDevice.backend.receivedAt("/me/sleep-sound/minutes").map { org.json.JSONObject(it.body) }
    assertEquals(listOf("2026-03-02" to 2, "2026-03-03" to 1), posts.map { it.getString("night_date") to it.getJSONArray("minutes").length() })
    assertEquals(0, SnoreMinuteStore.queuedMinutes(app))

    SnoreMinuteStore.append(app, minute(night2 + 60_000, 60, 0))
    // A 400 answer drops the queued minute and still counts as success. The 500 below instead
    // keeps the minute and asks WorkManager to retry.
    TestDevice.backend.answerNext(400)
    assertEquals(ListenableWorker.Result.success(), runWorker())
    assertEquals(0, SnoreMinuteStore.queuedMinutes(app))

    SnoreMinuteStore.append(app, minute(night2 + 120_000, 60, 0))
    TestDevice.backend.answerNext(500)
    assertEquals(ListenableWorker.Result.retry(), runWorker())
    assertEquals(1, SnoreMinuteStore.queuedMinutes(app))
  }
}
