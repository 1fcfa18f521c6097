/*
 * Robolectric tests of walk tracking. WalkTrackerModule switches the tracking flag and the trigger
 * mode. ZaldarelWalkService turns step-counter, pressure, location and significant-motion input
 * into walks in WalkStorage and streams them to the backend. WalkBootReceiver restarts the service
 * only while tracking is enabled. Time moves forward by idling the main looper, and
 * ShadowTriggerSensors stands in for the platform's one-shot significant-motion sensor. Storage is
 * also used directly to queue finished walks for upload and to check the upgrade from a version 1
 * database.
 */
package com.zaldarel.app.walk

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEventListener
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.zaldarel.app.TestDevice
import com.zaldarel.app.call
import com.zaldarel.app.waitFor
import com.zaldarel.app.wear.WearConnectivityModule
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystem
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSensorManager

/** The walk package runs on Robolectric's clock, so a minute of stepping takes no real minute. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zaldarel.app.walk"], shadows = [ShadowTriggerSensors::class])
class WalkTrackingTest {
  private val app = RuntimeEnvironment.getApplication()
  private val sensors get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private lateinit var walk: WalkTrackerModule

  @Before fun setUp() {
    TestDevice.setUp()
    walk = TestDevice.startApp().getNativeModule("WalkTracker") as WalkTrackerModule
  }

  /**
   * Delivers one single-value reading of the sensor to every listener registered on the shadow
   * sensor manager.
   */
  private fun send(sensor: Sensor, value: Float) = shadowOf(sensors).sendSensorEventToListeners(
    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value)).build())

  @Test fun enableRunsTheServiceAndDisableStopsIt() {
    val shadowApp = shadowOf(app)
    assertEquals(true, call { walk.enable(it) })
    assertEquals(ZaldarelWalkService::class.java.name, shadowApp.nextStartedService.component!!.className)
    assertEquals(true, call { walk.isEnabled(it) })

    // After boot or an update the receiver re-arms tracking only while it is enabled.
    WalkBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    // The boot receiver restarts the service with ACTION_BOOT while tracking is enabled.
    assertEquals(ZaldarelWalkService.ACTION_BOOT, shadowApp.nextStartedService.action)

    assertEquals(true, call { walk.disable(it) })
    assertEquals(ZaldarelWalkService::class.java.name, shadowApp.nextStoppedService.component!!.className)
    assertEquals(false, call { walk.isEnabled(it) })
    WalkBootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
    // With tracking disabled, a package update starts nothing.
    assertNull(shadowApp.nextStartedService)
  }

  @Test fun setTriggerModeKeepsOnlyKnownModes() {
    assertEquals("cadence", call { walk.getTriggerMode(it) })
    assertEquals("motion", call { walk.setTriggerMode("motion", it) })
    // An unknown mode is ignored, and the current mode is returned.
    assertEquals("motion", call { walk.setTriggerMode("running", it) })
    assertEquals("motion", call { walk.getTriggerMode(it) })
  }

  @Test fun aWalkIsDetectedRecordedStreamedAndClosedAtItsLastActivity() {
    val wear = TestDevice.startApp().getNativeModule("WearConnectivity") as WearConnectivityModule
    call { wear.setAuthToken(TestDevice.TOKEN, it) }
    // Location permission and the GPS provider let the service record points. The sensors are
    // added before the service is created, so it finds them.
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    val stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
    val pressureSensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
    shadowOf(sensors).addSensor(stepSensor)
    shadowOf(sensors).addSensor(pressureSensor)
    val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    val service = Robolectric.buildService(ZaldarelWalkService::class.java).create().startCommand(0, 1)

    // 1000 hPa. The first point's altitude below, 110.9 m, is the standard-atmosphere height for
    // that pressure.
    send(pressureSensor, 1000f)
    var steps = 100f
    // 60 steps a minute for a minute: the cadence detector starts the walk.
    for (i in 0..12) {
      send(stepSensor, steps)
      steps += 5f
      ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
    }
    @Suppress("UNCHECKED_CAST")
    val active = call { walk.getActiveWalk(it) } as Map<String, Any?>
    assertEquals("cadence", active["triggerSource"])
    val id = active["id"] as String

    // Three readings of 165, 175 and 185 steps, each with a fix 0.001° of latitude further north
    // (about 111.2 m), so the two gaps give the 222.4 m asserted below.
    for (i in 0..2) {
      send(stepSensor, steps)
      steps += 10f
      shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.0 + i * 0.001; longitude = 13.0; accuracy = 5f; time = ShadowSystem.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
      })
      ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
    }
    // The last reading came 10 s before the loop ended; this is the time the closed walk must
    // report as its end.
    val lastStepAt = ShadowSystem.currentTimeMillis() - 10_000
    // No steps for longer than the idle period: the walk ends at its last activity.
    ShadowLooper.idleMainLooper(7, TimeUnit.MINUTES)
    @Suppress("UNCHECKED_CAST")
    val closed = (call { walk.getRecentWalks(5, it) } as List<Map<String, Any?>>).single()
    assertEquals(id, closed["id"])
    assertEquals(lastStepAt.toDouble(), closed["endedAt"])
    assertEquals(3, closed["pointCount"])
    assertEquals(222.4, closed["distanceMeters"] as Double, 0.5)
    assertNull(call { walk.getActiveWalk(it) })
    @Suppress("UNCHECKED_CAST")
    val points = call { walk.getWalkPoints(id, it) } as List<Map<String, Any?>>
    assertEquals(listOf(165.0, 175.0, 185.0), points.map { it["steps"] })
    assertEquals(110.9, points[0]["altitude"] as Double, 0.1)
    assertEquals(1000.0, points[0]["pressureHpa"])
    // Streamed while open, then finalized: the backend holds the whole walk.
    waitFor("walk finalized on the backend") { TestDevice.backend.walks[id]?.has("endedAt") == true }
    // Uploads run off the test thread, hence the polling wait above; the finished walk on the
    // backend holds all three points.
    assertEquals(3, TestDevice.backend.walks[id]!!.getJSONArray("points").length())
    assertTrue(TestDevice.backend.receivedAt("/me/walks").first().body.contains("\"endedAt\":null"))
    service.destroy()
  }

  @Test fun aPerStepCounterWalkingPastTheIdlePeriodStaysOneWalk() {
    val stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
    shadowOf(sensors).addSensor(stepSensor)
    val service = Robolectric.buildService(ZaldarelWalkService::class.java).create().startCommand(0, 1)
    // The counter reports each step: one a second for nine minutes.
    for (steps in 1..540) {
      send(stepSensor, steps.toFloat())
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }
    @Suppress("UNCHECKED_CAST")
    val walks = call { walk.getRecentWalks(5, it) } as List<Map<String, Any?>>
    // Nine minutes of stepping outlasts the seven minutes of idling that closed the walk in the
    // test above, yet it stays one open walk.
    assertEquals(1, walks.size)
    assertNull(walks.single()["endedAt"])
    service.destroy()
  }

  @Test fun aModeSwitchWhileTheServiceRunsChangesWhichTriggerOpensAWalk() {
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION))
    val service = Robolectric.buildService(ZaldarelWalkService::class.java).create().startCommand(0, 1)
    // Extracts the trigger shadow from the service's own SensorManager, the one it arms listeners
    // on.
    val motion = Shadow.extract<ShadowTriggerSensors>(service.get().getSystemService(Context.SENSOR_SERVICE))
    // In cadence mode the service arms nothing, so firing reaches no listener.
    assertFalse(motion.fire())

    call { walk.setTriggerMode("motion", it) }
    // Switching to motion arms a listener at once. Firing it opens a walk whose trigger source is
    // motion.
    assertTrue(motion.fire())
    @Suppress("UNCHECKED_CAST")
    assertEquals("motion", (call { walk.getActiveWalk(it) } as Map<String, Any?>)["triggerSource"])

    // Back in cadence mode the trigger that was armed for the next walk is cancelled.
    call { walk.setTriggerMode("cadence", it) }
    assertFalse(motion.fire())
    service.destroy()
  }

  /**
   * Writes a finished walk straight into storage: it starts at 1000 ms, has points at 2000 ms plus
   * one per index, and ends at 9000 ms, ready for the next flush.
   */
  private fun closedWalk(storage: WalkStorage, id: String, points: Int) {
    storage.startWalk(id, 1_000L)
    for (i in 0 until points) storage.insertPoint(id, 2_000L + i, 52.0 + i * 1e-5, 13.0, 4.0, i.toLong(), null, null)
    storage.endWalk(id, 9_000L)
  }

  @Test fun uploadsChunkLongWalksDeadLetterRejectionsAndRetryServerErrors() {
    val wear = TestDevice.startApp().getNativeModule("WearConnectivity") as WearConnectivityModule
    call { wear.setAuthToken(TestDevice.TOKEN, it) }
    val backend = TestDevice.backend
    val storage = WalkStorage(app)
    @Suppress("UNCHECKED_CAST")
    fun walks() = (call { walk.getRecentWalks(10, it) } as List<Map<String, Any?>>).associateBy { it["id"] }

    // The 1500 points go up in two posts. The first leaves endedAt null, and the server ends with
    // all 1500 points and the end time 9000.
    closedWalk(storage, "long", 1500)
    assertEquals(true, call { walk.flushQueue(it) })
    waitFor("long walk synced") { walks()["long"]!!["synced"] == true }
    val posts = backend.receivedAt("/me/walks")
    assertEquals(2, posts.size)
    assertTrue(posts[0].body.contains("\"endedAt\":null"))
    val server = backend.walks["long"]!!
    assertEquals(1500, server.getJSONArray("points").length())
    assertEquals(9_000L, server.getLong("endedAt"))

    closedWalk(storage, "rejected", 2)
    // A 400 moves the walk to the dead-letter list and still marks it synced.
    backend.answerNext(400)
    call { walk.flushQueue(it) }
    waitFor("dead letter") { (call { walk.getDeadLetteredWalks(it) } as List<*>).isNotEmpty() }
    assertEquals(true, walks()["rejected"]!!["synced"])

    closedWalk(storage, "later", 2)
    backend.answerNext(500)
    // The log is cleared so that the wait below sees only this attempt. A 500 leaves the walk
    // unsynced with one recorded attempt.
    backend.received.clear()
    call { walk.flushQueue(it) }
    waitFor("attempt") { backend.receivedAt("/me/walks").isNotEmpty() }
    waitFor("attempt recorded") { storage.getWalk("later")!!.uploadAttempts == 1 }
    assertEquals(false, walks()["later"]!!["synced"])
  }

  @Test fun upgradeFromAVersion1DatabaseKeepsItsRows() {
    // Builds the version 1 schema by hand, with no trigger source, upload position or per-point
    // step column. It holds one finished, synced walk with one point.
    app.deleteDatabase("zaldarel_walks_native.db")
    SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("zaldarel_walks_native.db"), null).use { db ->
      db.execSQL("CREATE TABLE walks (id TEXT PRIMARY KEY, started_at INTEGER NOT NULL, ended_at INTEGER, " +
        "distance_m REAL NOT NULL DEFAULT 0, point_count INTEGER NOT NULL DEFAULT 0, synced INTEGER NOT NULL DEFAULT 0)")
      db.execSQL("CREATE TABLE walk_points (walk_id TEXT NOT NULL, ts INTEGER NOT NULL, lat REAL NOT NULL, " +
        "lng REAL NOT NULL, accuracy REAL, PRIMARY KEY (walk_id, ts))")
      db.execSQL("INSERT INTO walks VALUES ('old', 1000, 5000, 12.5, 1, 1)")
      db.execSQL("INSERT INTO walk_points VALUES ('old', 2000, 52.0, 13.0, 3.0)")
      db.version = 1
    }
    // Opening WalkStorage upgrades the file. The row keeps its end time and gets the cadence
    // trigger, an upload position of 0 and a null step count.
    val storage = WalkStorage(app)
    val old = storage.getWalk("old")!!
    assertEquals(5000L, old.endedAt)
    assertEquals("cadence", old.triggerSource)
    assertEquals(0L, storage.getLastUploadedTs("old"))
    assertNull(storage.getWalkPoints("old").single().stepsCum)
  }
}

/** One-shot trigger sensors, which Robolectric leaves to native code: armed until fired or cancelled. */
@Implements(SensorManager::class)
class ShadowTriggerSensors : ShadowSensorManager() {
  /**
   * Listeners armed and not yet fired or cancelled. It is a set, so arming the same listener twice
   * holds it once.
   */
  private val armed = mutableSetOf<TriggerEventListener>()

  /**
   * Returns true whether or not the listener was already armed.
   */
  @Implementation fun requestTriggerSensor(listener: TriggerEventListener, sensor: Sensor): Boolean = armed.add(listener) || true

  /**
   * Returns false when the listener was not armed.
   */
  @Implementation fun cancelTriggerSensor(listener: TriggerEventListener, sensor: Sensor?): Boolean = armed.remove(listener)

  /** Significant motion: each armed listener is disarmed and fired; false when none was armed. */
  fun fire(): Boolean = armed.toList().also { armed.clear() }.onEach { it.onTrigger(null) }.isNotEmpty()
}
