/*
 * Robolectric tests of the incoming video-call path. A data push handled by CallPushService starts
 * CallRingService, whose foreground notification carries a Decline action and a full-screen intent
 * to IncomingCallActivity. Ringing raises the alarm stream, and the answer reaches the JS side as
 * a pending action that VideoCallModule hands out once. IncomingCall.current holds the ringing
 * call that the screens and the module consult. The tests also cover AlarmVolume's shared raise
 * and release, the announce volume, and the call-mode window settings.
 */
package com.zaldarel.app.videocall

import android.app.NotificationManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.messaging.RemoteMessage
import com.zaldarel.app.MainActivity
import com.zaldarel.app.TestDevice
import com.zaldarel.app.call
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Getters re-read the AudioManager on each use.
   */
  private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val maxAlarm get() = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
  private lateinit var react: ReactApplicationContext
  private lateinit var video: VideoCallModule

  @Before fun setUp() {
    TestDevice.setUp()
    react = TestDevice.startApp()
    video = react.getNativeModule("VideoCallNative") as VideoCallModule
    // A known low alarm volume of 2, the level every restore check expects back.
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
  }

  /**
   * ring_until is sent as epoch milliseconds in string form, since push data carries only strings.
   */
  private fun pushMessage(callId: String, ringUntil: Long) =
    Robolectric.buildService(CallPushService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle().apply {
      putString("kind", "video_call"); putString("call_id", callId); putString("caller_name", "Dr. Lee")
      putString("title", "Video call"); putString("ring_until", ringUntil.toString())
    }))

  /** A call push arrives and the ring service it starts runs. */
  private fun push(callId: String, ringUntil: Long = System.currentTimeMillis() + 60_000) =
    pushMessage(callId, ringUntil).let {
      // The push service only asks for the ring service. Robolectric records that request, and the
      // ring service is then built and started here.
      assertEquals(CallRingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
      // Idling the main looper runs the work the ring service posted on start.
      Robolectric.buildService(CallRingService::class.java).create().startCommand(0, 1).also { ShadowLooper.idleMainLooper() }
    }

  /**
   * Requires exactly one posted notification; savedIntent recovers the Intent wrapped in its
   * full-screen PendingIntent.
   */
  private fun callScreenIntent() = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java))
    .allNotifications.single().fullScreenIntent).savedIntent

  @Test fun aCallPushRingsAndAnExpiredOneDoesNot() {
    val ring = push("c1")
    assertEquals("Video call", shadowOf(shadowOf(ring.get()).lastForegroundNotification).contentTitle)
    // Ringing raises the alarm stream to its maximum.
    assertEquals(maxAlarm, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    @Suppress("UNCHECKED_CAST")
    val ringing = call { video.getRingingCall(it) } as Map<String, Any?>
    assertEquals("c1", ringing["callId"])
    assertEquals("Dr. Lee", ringing["callerName"])
    assertEquals(true, call { video.stopRinging(it) })
    ring.destroy()
    ShadowLooper.idleMainLooper()
    // Stopping and destroying the ring restores the level set in setUp.
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))

    // A ring_until already in the past starts no ring and leaves no ringing call.
    pushMessage("c2", ringUntil = System.currentTimeMillis() - 1)
    assertNull(shadowOf(app).nextStartedService)
    assertNull(call { video.getRingingCall(it) })
  }

  @Test fun declineFromTheNotificationStopsTheRingAndLeavesTheAction() {
    val ring = push("c3")
    val notification = shadowOf(ring.get()).lastForegroundNotification
    // Sending the Decline action's PendingIntent and idling clears the current call, stops the
    // ring service and stores the action.
    notification.actions.single { it.title == "Decline" }.actionIntent.send()
    ShadowLooper.idleMainLooper()
    assertNull(IncomingCall.current)
    assertEquals(CallRingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(mapOf("callId" to "c3", "action" to "decline"), call { video.takePendingAction(it) })
    // takePendingAction consumes the action, so a second call returns null.
    assertNull(call { video.takePendingAction(it) })
    // Exactly one event went to JS.
    assertEquals("VideoCallPendingAction", react.emittedEvents.single().first)
    ring.destroy()
    ShadowLooper.idleMainLooper()
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
  }

  @Test fun acceptOnTheCallScreenReachesMainActivity() {
    val ring = push("c4")
    val screenIntent = callScreenIntent()
    val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, screenIntent).setup().get()
    val accept = ArrayList<View>().also {
      // The Accept control is found by its content description.
      screen.window.decorView.findViewsWithText(it, "Accept", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }.single()
    accept.performClick()
    assertTrue(screen.isFinishing)
    val launch = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    // MainActivity is created with the launch intent before the accept action is read back.
    Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    assertEquals(mapOf("callId" to "c4", "action" to "accept"), call { video.takePendingAction(it) })

    // A screen opened for a call that no longer rings closes at once.
    val stale = Robolectric.buildActivity(IncomingCallActivity::class.java, screenIntent).setup().get()
    assertTrue(stale.isFinishing)
    ring.destroy()
    ShadowLooper.idleMainLooper()
  }

  @Test fun aSecondCallClosesTheScreenOfTheFirst() {
    val first = push("c5")
    val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, callScreenIntent()).setup()
    val second = push("c6")
    // A second push replaces the current call and finishes the first call's screen.
    assertTrue(screen.get().isFinishing)
    assertEquals("c6", IncomingCall.current!!.callId)
    // The first screen is destroyed only after the second one opened; the ring's stop still closes the second.
    val secondScreen = Robolectric.buildActivity(IncomingCallActivity::class.java, callScreenIntent()).setup().get()
    screen.destroy()
    assertEquals(true, call { video.stopRinging(it) })
    assertTrue(secondScreen.isFinishing)
    // Both ring services are destroyed and their posted work is run.
    first.destroy()
    second.destroy()
    ShadowLooper.idleMainLooper()
  }

  @Test fun alarmVolumeIsRestoredOnlyByTheLastHolder() {
    assertTrue(AlarmVolume.raise(app, "a", 50))
    // Holder a asks for 50 % of the maximum, rounded. With a maximum of 7, that is round(3.5) = 4.
    assertEquals(Math.round(maxAlarm / 2f), audio.getStreamVolume(AudioManager.STREAM_ALARM))
    // Holder b raises without a level; the volume stays at half after a's release below.
    assertTrue(AlarmVolume.raise(app, "b"))
    // Releasing returns null while another holder remains, and the restored level when the last
    // one leaves.
    assertNull(AlarmVolume.release(app, "a"))
    assertEquals(Math.round(maxAlarm / 2f), audio.getStreamVolume(AudioManager.STREAM_ALARM))
    assertEquals(2, AlarmVolume.release(app, "b"))
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
  }

  @Test fun announceVolumeIsClampedAndItsTestPlaysTheChime() {
    // Values are clamped into 10..100 and lose their fraction: 5 gives 10, 150 gives 100, and 60.9
    // gives 60.
    assertEquals(10, call { video.setAnnounceVolume(5.0, it) })
    assertEquals(100, call { video.setAnnounceVolume(150.0, it) })
    assertEquals(60, call { video.setAnnounceVolume(60.9, it) })
    assertEquals(60, call { video.getAnnounceVolume(it) })
    // Every media file reports a 300 ms duration, so the chime can finish.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
    val played = com.zaldarel.app.TestPromise().also { video.testAnnounceVolume(it) }
    // Twenty rounds of 100 ms on the looper's clock, with short real sleeps, let playback end and
    // the promise resolve.
    repeat(20) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(20) }
    assertEquals(true, played.await())
    // The alarm stream is back at the setUp level once the chime is done.
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
  }

  @Test fun callModeRotationAndFullScreenSettings() {
    val activity = react.currentActivity!!
    assertEquals(true, call { video.setCallMode(true, it) })
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    call { video.setCallMode(false, it) }
    assertFalse(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    call { video.setRotationAllowed(false, it) }
    // Disallowing rotation locks the screen to portrait; allowing it returns to sensor
    // orientation.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    call { video.setRotationAllowed(true, it) }
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
    val nm = app.getSystemService(NotificationManager::class.java)!!
    // The module reports the same answer that NotificationManager gives.
    assertEquals(nm.canUseFullScreenIntent(), call { video.canUseFullScreenIntent(it) })
    assertEquals(true, call { video.openFullScreenIntentSettings(it) })
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
  }
}
