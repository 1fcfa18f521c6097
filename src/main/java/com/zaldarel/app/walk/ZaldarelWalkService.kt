package com.zaldarel.app.walk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * Foreground service that detects walks and records them into [WalkStorage]: a walk starts when
 * the cadence detector sees steady stepping (cadence mode) or on the platform's significant-motion
 * trigger (motion mode); while it is open every location fix is stored with the step count and
 * barometric altitude, and streamed by [WalkUploader]. It ends at the last activity once no
 * meaningful steps came for [IDLE_MS].
 */
class ZaldarelWalkService : Service(), SensorEventListener, LocationListener {

  private val storage: WalkStorage by lazy { WalkStorage(applicationContext) }
  private val uploader: WalkUploader by lazy { WalkUploader(applicationContext, storage) }
  private val detector = CadenceDetector()
  private val handler = Handler(Looper.getMainLooper())
  private lateinit var sensors: SensorManager
  private var activeWalkId: String? = null
  private var walkStartedAt = 0L
  private var lastSteps: Long? = null
  private var lastStepSampleAt = 0L
  private var lastPressureHpa: Double? = null
  private var listening = false

  private val motionTrigger = object : TriggerEventListener() {
    override fun onTrigger(event: TriggerEvent?) {
      if (triggerModeFlag(this@ZaldarelWalkService) != WalkStorage.TRIGGER_MOTION) return
      if (activeWalkId == null) startWalk(WalkStorage.TRIGGER_MOTION)
      // The trigger is one-shot: arm it again for the next walk.
      armMotionTrigger()
    }
  }

  /** The running service takes up a new trigger mode at once. */
  private val modeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
    if (key == "trigger_mode") applyTriggerMode()
  }

  private val idleCheck = object : Runnable {
    override fun run() {
      val id = activeWalkId ?: return
      val lastActivity = detector.lastMeaningfulStepAt ?: walkStartedAt
      if (System.currentTimeMillis() - lastActivity >= IDLE_MS) endWalk(id) else handler.postDelayed(this, IDLE_CHECK_MS)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    sensors = getSystemService(Context.SENSOR_SERVICE) as SensorManager
    startInForeground()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (!listening) {
      listening = true
      storage.reapStaleActiveWalks()
      // A walk that is still open (the process was restarted mid-walk) goes on.
      storage.getActiveWalkId()?.let { id -> storage.getWalk(id)?.let { resumeWalk(it) } }
      sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let {
        sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
      }
      sensors.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let {
        sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
      }
      applyTriggerMode()
      prefs(this).registerOnSharedPreferenceChangeListener(modeListener)
    }
    return START_STICKY
  }

  override fun onDestroy() {
    handler.removeCallbacks(idleCheck)
    prefs(this).unregisterOnSharedPreferenceChangeListener(modeListener)
    sensors.unregisterListener(this)
    cancelMotionTrigger()
    activeWalkId?.let { endWalk(it) }
    super.onDestroy()
  }

  override fun onSensorChanged(event: SensorEvent) {
    when (event.sensor.type) {
      Sensor.TYPE_PRESSURE -> lastPressureHpa = event.values[0].toDouble()
      Sensor.TYPE_STEP_COUNTER -> {
        val steps = event.values[0].toLong()
        lastSteps = steps
        // A counter may report every single step; the detector gets the latest count at most every
        // STEP_SAMPLE_MS, so that walking shows as meaningful steps.
        val now = System.currentTimeMillis()
        if (now - lastStepSampleAt < STEP_SAMPLE_MS) return
        lastStepSampleAt = now
        val cadenceReached = detector.onStepEvent(steps, now)
        if (activeWalkId == null && cadenceReached && triggerModeFlag(this) == WalkStorage.TRIGGER_CADENCE) {
          startWalk(WalkStorage.TRIGGER_CADENCE)
        }
      }
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

  override fun onLocationChanged(location: Location) {
    val id = activeWalkId ?: return
    val pressure = lastPressureHpa
    val altitude = pressure?.let {
      SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, it.toFloat()).toDouble()
    }
    val accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else null
    if (storage.insertPoint(id, location.time, location.latitude, location.longitude, accuracy, lastSteps, altitude, pressure)) {
      uploader.streamActive(id)
    }
  }

  private fun startWalk(trigger: String) {
    val id = UUID.randomUUID().toString()
    val now = System.currentTimeMillis()
    if (!storage.startWalk(id, now, trigger)) return
    Log.i(TAG, "walk $id started ($trigger)")
    resumeWalk(WalkStorage.WalkRow(id, now, null, 0.0, 0, false, trigger))
  }

  private fun resumeWalk(walk: WalkStorage.WalkRow) {
    activeWalkId = walk.id
    walkStartedAt = walk.startedAt
    try {
      val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS, 0f, this, Looper.getMainLooper())
    } catch (e: SecurityException) {
      Log.w(TAG, "no location permission: ${e.message}")
    }
    handler.removeCallbacks(idleCheck)
    handler.postDelayed(idleCheck, IDLE_CHECK_MS)
  }

  private fun endWalk(id: String) {
    handler.removeCallbacks(idleCheck)
    (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
    storage.endWalkAtLastActivity(id, detector.lastMeaningfulStepAt)
    uploader.finalize(id)
    detector.reset()
    activeWalkId = null
    Log.i(TAG, "walk $id ended")
  }

  private fun armMotionTrigger() {
    sensors.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)?.let { sensors.requestTriggerSensor(motionTrigger, it) }
  }

  private fun cancelMotionTrigger() {
    sensors.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)?.let { sensors.cancelTriggerSensor(motionTrigger, it) }
  }

  /** The significant-motion trigger is armed in motion mode and cancelled in cadence mode. */
  private fun applyTriggerMode() {
    if (triggerModeFlag(this) == WalkStorage.TRIGGER_MOTION) armMotionTrigger() else cancelMotionTrigger()
  }

  private fun startInForeground() {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Walk tracking", NotificationManager.IMPORTANCE_LOW))
    val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle("Walk tracking is on")
      .setOngoing(true)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    } else {
      startForeground(NOTIF_ID, notification)
    }
  }

  companion object {
    private const val TAG = "ZaldarelWalkService"
    private const val PREFS = "zaldarel_walk"
    private const val CHANNEL_ID = "zaldarel_walk"
    private const val NOTIF_ID = 7201
    const val ACTION_ENABLE = "com.zaldarel.app.walk.ACTION_ENABLE"
    const val ACTION_BOOT = "com.zaldarel.app.walk.ACTION_BOOT"
    /** A walk ends after this long without meaningful steps. */
    const val IDLE_MS = 5 * 60 * 1000L
    private const val IDLE_CHECK_MS = 60 * 1000L
    private const val STEP_SAMPLE_MS = 5_000L
    private const val LOCATION_INTERVAL_MS = 5_000L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** ACTION_ENABLE stores the enable flag; ACTION_BOOT starts without touching it. */
    fun start(ctx: Context, action: String) {
      if (action == ACTION_ENABLE) prefs(ctx).edit().putBoolean("enabled", true).apply()
      ContextCompat.startForegroundService(ctx, Intent(ctx, ZaldarelWalkService::class.java).setAction(action))
    }

    /** Clears the flag and stops the service, which ends an open walk. */
    fun stop(ctx: Context) {
      prefs(ctx).edit().putBoolean("enabled", false).apply()
      ctx.stopService(Intent(ctx, ZaldarelWalkService::class.java))
    }

    fun isEnabledFlag(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", false)

    fun triggerModeFlag(ctx: Context): String =
      if (prefs(ctx).getString("trigger_mode", null) == WalkStorage.TRIGGER_MOTION) WalkStorage.TRIGGER_MOTION
      else WalkStorage.TRIGGER_CADENCE

    /** Only the two known modes are stored; any other value leaves the mode as it was. */
    fun setTriggerMode(ctx: Context, mode: String) {
      if (mode != WalkStorage.TRIGGER_CADENCE && mode != WalkStorage.TRIGGER_MOTION) return
      prefs(ctx).edit().putString("trigger_mode", mode).apply()
    }
  }
}
