package com.zaldarel.app.snore

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Foreground service (microphone) that listens through the night: 16 kHz mono 16-bit audio in
 * 100 ms frames goes to [SnoreDetectorV2] with [YamnetClassifier], and every finished minute to
 * [SnoreMinuteStore]; with raw recording on, the frames also go to hourly WAV chunks. It stops by
 * itself at [SnoreConfig.stopHour]; every stop flushes the detector and schedules the upload.
 */
class SnoreMonitorService : Service() {

  private var worker: Thread? = null
  @Volatile private var stopping = false
  @Volatile private var silenced = false
  private var recordingCallback: AudioManager.AudioRecordingCallback? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    running = true
    startInForeground()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (worker == null) {
      val stopAt = stopTime(SnoreConfig.stopHour(this))
      worker = Thread({ listen(stopAt) }, "snore-monitor").also { it.start() }
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    stopping = true
    worker?.join(5_000)
    worker = null
    running = false
    SnoreUploadWorker.schedule(this)
    super.onDestroy()
  }

  @SuppressLint("MissingPermission")
  private fun listen(stopAt: Long) {
    val ctx = applicationContext
    val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val wav = if (SnoreConfig.recordAudio(ctx)) WavChunkWriter(File(SnoreConfig.dir(ctx), "audio"), SAMPLE_RATE) else null
    var record: AudioRecord? = null
    try {
      YamnetClassifier(ctx).use { classifier ->
        val detector = SnoreDetectorV2({ classifier.classify(it) }, SAMPLE_RATE)
        try {
          record = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, FRAME * 2 * 4),
          )
          val rec = record!!
          watchSilencing(rec)
          rec.startRecording()
          SnoreConfig.logEvent(ctx, "monitor: listening (stop at ${LocalDateTime.ofInstant(Instant.ofEpochMilli(stopAt), ZoneId.systemDefault())})")
          val buf = ShortArray(FRAME)
          val startMs = System.currentTimeMillis()
          var samples = 0L
          while (!stopping) {
            if (System.currentTimeMillis() >= stopAt) {
              SnoreConfig.logEvent(ctx, "monitor: stop hour reached")
              Handler(Looper.getMainLooper()).post { stop(ctx, "stop-hour") }
              break
            }
            val n = rec.read(buf, 0, FRAME)
            if (n < 0) throw IllegalStateException("AudioRecord.read -> $n")
            if (n == 0) continue
            // Frames are timed by the samples read, as the replay does.
            val frameMs = startMs + samples * 1000 / SAMPLE_RATE
            samples += n
            for (m in detector.feed(buf, n, frameMs, silenced)) SnoreMinuteStore.append(ctx, m)
            wav?.write(buf, n)
          }
        } finally {
          // Every way out of the loop, a failed read too, keeps the minutes the detector holds.
          for (m in detector.finish()) SnoreMinuteStore.append(ctx, m)
        }
      }
    } catch (t: Throwable) {
      SnoreConfig.logEvent(ctx, "monitor: failed ${t.javaClass.simpleName}: ${t.message}")
      if (!stopping) Handler(Looper.getMainLooper()).post { stop(ctx, "failure") }
    } finally {
      recordingCallback?.let { (getSystemService(Context.AUDIO_SERVICE) as AudioManager).unregisterAudioRecordingCallback(it) }
      record?.let { runCatching { it.stop() }; it.release() }
      wav?.close()
    }
  }

  /** `silenced` follows the system's client-silenced state of this app's capture. */
  private fun watchSilencing(rec: AudioRecord) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    val callback = object : AudioManager.AudioRecordingCallback() {
      override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
        configs.firstOrNull { it.clientAudioSessionId == rec.audioSessionId }?.let { silenced = it.isClientSilenced }
      }
    }
    (getSystemService(Context.AUDIO_SERVICE) as AudioManager)
      .registerAudioRecordingCallback(callback, Handler(Looper.getMainLooper()))
    recordingCallback = callback
  }

  private fun startInForeground() {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Sleep sound", NotificationManager.IMPORTANCE_LOW))
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(applicationInfo.icon)
      .setContentTitle("Listening for snoring")
      .setOngoing(true)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(NOTIF_ID, notification)
    }
  }

  companion object {
    private const val CHANNEL_ID = "zaldarel_snore"
    private const val NOTIF_ID = 7401
    private const val SAMPLE_RATE = 16_000
    /** The detector's 100 ms frame. */
    private const val FRAME = 1600
    @Volatile private var running = false

    fun isRunning(): Boolean = running

    fun start(ctx: Context, reason: String) {
      SnoreConfig.logEvent(ctx, "monitor: start ($reason)")
      ContextCompat.startForegroundService(ctx, Intent(ctx, SnoreMonitorService::class.java))
    }

    /** A stop by the user ("user") also keeps the monitor off for the rest of tonight. */
    fun stop(ctx: Context, reason: String) {
      if (reason == "user") SnoreConfig.suppressTonight(ctx)
      if (running) SnoreConfig.logEvent(ctx, "monitor: stop ($reason)")
      ctx.stopService(Intent(ctx, SnoreMonitorService::class.java))
    }

    /** The next [stopHour]:00 after now. */
    private fun stopTime(stopHour: Int): Long {
      val now = LocalDateTime.now()
      var at = now.toLocalDate().atTime(stopHour, 0)
      if (!at.isAfter(now)) at = at.plusDays(1)
      return at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }
  }
}
