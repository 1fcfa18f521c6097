package com.zaldarel.app.wear

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.zaldarel.app.TestDevice
import com.zaldarel.app.call
import com.zaldarel.app.waitFor
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WatchLinkTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A getter, so each use reads whatever TestDevice.backend holds at that moment rather than a
   * value captured when the test object was built.
   */
  private val backend get() = TestDevice.backend
  private lateinit var react: ReactApplicationContext
  private lateinit var wear: WearConnectivityModule
  private val watch = Wearable.Watch("w1", "Pixel Watch", setOf("zaldarel_watch_face"))
  private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  @Before fun setUp() {
    TestDevice.setUp()
    // Watches is a process-wide object, so watches added by earlier tests are dropped before the
    // app starts.
    Wearable.Watches.clear()
    Wearable.Watches.add(watch)
    react = TestDevice.startApp()
    // getNativeModule gives null until the modules are registered, so this lookup has to follow
    // startApp.
    wear = react.getNativeModule("WearConnectivity") as WearConnectivityModule
    useToken(TestDevice.TOKEN)
  }

  /**
   * commit() writes synchronously, so the next read of the token by the app sees it; the !! fails
   * the test if securePrefs returns null.
   */
  private fun useToken(token: String) = WearBackend.securePrefs(app)!!.edit().putString("access_token", token).commit()

  /** The watch sends a message: the data layer hands it to the app's listener service. */
  private fun fromWatch(path: String, payload: String, node: String = "w1") =
    Robolectric.buildService(ZaldarelClickListenerService::class.java).create().get()
      .onMessageReceived(object : MessageEvent {
        // Each call builds and creates a new listener service and hands it this event directly;
        // sourceNodeId names the asking watch, and a reply may be sent to that watch alone.
        override val path = path
        override val data = payload.toByteArray()
        override val sourceNodeId = node
      })

  @Test fun hasWatchSendToWatchAndDebugState() {
    Wearable.Watches.add(Wearable.Watch("w2", "Old Watch", setOf("zaldarel_watch_face"), failing = true))
    assertEquals(true, call { wear.hasWatch(it) })
    assertEquals(1, call { wear.sendToWatch("/zaldarel/ping", "{\"n\":1}", it) })
    assertEquals(listOf("/zaldarel/ping" to "{\"n\":1}"), watch.received.toList())
    assertEquals(
      "connected_nodes=2 [Pixel Watch/w1/near=true] [Old Watch/w2/near=true] | " +
        "cap_reachable=2 [Pixel Watch/w1] [Old Watch/w2] | cap_all=2 [Pixel Watch/w1] [Old Watch/w2]",
      call { wear.debugWearState(it) })
    // With no watches paired, there is no node to find or send to.
    Wearable.Watches.clear()
    assertEquals(false, call { wear.hasWatch(it) })
    assertEquals(0, call { wear.sendToWatch("/zaldarel/ping", "{}", it) })
  }

  @Test fun batteryOptimizationExemptionIsCheckedAndRequested() {
    assertEquals(false, call { wear.isIgnoringBatteryOptimizations(it) })
    assertEquals("requested", call { wear.requestIgnoreBatteryOptimizations(it) })
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call { wear.isIgnoringBatteryOptimizations(it) })
    assertEquals("already", call { wear.requestIgnoreBatteryOptimizations(it) })
  }

  @Test fun aClickIsPostedAndEmittedAndABadOneDropped() {
    // This payload has no device field and is expected to reach neither the backend nor JS.
    fromWatch("/zaldarel/click", "{\"nodevice\":1}")
    fromWatch("/zaldarel/click", "{\"device\":3}")
    waitFor("click posted") { backend.receivedAt("/me/watch/icon-click").isNotEmpty() }
    assertEquals(listOf("{\"device\":3}"), backend.receivedAt("/me/watch/icon-click").map { it.body })
    val (name, params) = react.emittedEvents.single()
    assertEquals("ZaldarelWatchClick", name)
    // The params are a JavaOnlyMap, whose toString prints its entries.
    assertEquals("{device=3}", params.toString())
  }

  @Test fun sosWithoutCaregiversWarnsTheUser() {
    backend.addUser("token-user-8", 8)
    backend.addCaregiver(8, "Ann")
    useToken("token-user-8")
    fromWatch("/zaldarel/sos", "{\"t\":1700000000000}")
    waitFor("sos posted") { backend.receivedAt("/me/watch/sos").size == 1 }
    // The absence of a notification can't be waited for, so a fixed pause gives the SOS handling
    // time to post one if it would.
    Thread.sleep(300)
    assertTrue(shadowOf(nm).allNotifications.isEmpty())

    // The warning is expected for this default user, unlike user 8, who has a caregiver.
    useToken(TestDevice.TOKEN)
    fromWatch("/zaldarel/sos", "{}")
    waitFor("no-caregivers warning") { shadowOf(nm).allNotifications.isNotEmpty() }
    val sos = JSONObject(backend.receivedAt("/me/watch/sos").last().body)
    assertEquals("w1", sos.getString("source_node"))
    assertEquals("Watch SOS could not alert anyone", shadowOf(shadowOf(nm).allNotifications.single()).contentTitle)
    // first() is the earlier SOS, emitted with the raw payload string as its data.
    assertEquals("ZaldarelWatchSos", react.emittedEvents.first().first)
    assertEquals("{\"t\":1700000000000}", react.emittedEvents.first().second)
  }

  @Test fun bleIdentityFollowsTheUserAndAnswersOnlyTheAskingWatch() {
    // Resolves the number of watches sent to; user 7 is the id the backend gives TestDevice.TOKEN.
    assertEquals(1, call { wear.syncBleIdentity(it) })
    assertEquals(7, JSONObject(watch.received.single().second).getInt("user_id"))
    backend.addUser("token-user-9", 9)
    useToken("token-user-9")
    watch.received.clear()
    call { wear.syncBleIdentity(it) }
    // On a user change, the watch is told to clear the old identity before it gets the new one.
    assertEquals("{\"clear\":true}", watch.received[0].second)
    assertEquals(9, JSONObject(watch.received[1].second).getInt("user_id"))

    val other = Wearable.Watches.add(Wearable.Watch("w2", "Other", setOf("zaldarel_watch_face")))
    watch.received.clear()
    // w2 asks, and only w2 is expected to get the answer, while w1 receives nothing.
    fromWatch("/zaldarel/request_ble_identity", "", node = "w2")
    waitFor("identity answer") { other.received.isNotEmpty() }
    assertEquals("/zaldarel/ble_identity", other.received.single().first)
    assertTrue(watch.received.isEmpty())

    // Both paired watches get the clear, and the cached identity is removed.
    assertEquals(2, call { wear.clearBleIdentity(it) })
    assertNull(WatchBleIdentity.cached(app))
    assertEquals("{\"clear\":true}", other.received.last().second)
  }

  @Test fun requestStateRelaysTheQueuedEvents() {
    backend.queueWatchEvent(TestDevice.USER, JSONObject().put("Function", "alarm").put("id", 1))
    backend.queueWatchEvent(TestDevice.USER, JSONObject().put("Function", "reminder").put("id", 2))
    fromWatch("/zaldarel/request_state", "")
    // Both queued events come back through GET /me/watch/state and reach the watch in queue order,
    // each on /zaldarel/raw.
    waitFor("events relayed") { watch.received.size == 2 }
    assertEquals(listOf("/zaldarel/raw"), watch.received.map { it.first }.distinct())
    assertEquals(listOf("alarm", "reminder"), watch.received.map { JSONObject(it.second).getString("Function") })
  }

  @Test fun findPhoneRingsUntilTheNotificationsStop() {
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // A level below the maximum, so the raise on start and the restore on stop can both be seen.
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
    fromWatch("/zaldarel/find_phone", "{\"action\":\"start\"}")
    // Runs the work posted to the main looper before the volume and notification are checked.
    ShadowLooper.idleMainLooper()
    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
    val ring = shadowOf(nm).allNotifications.single()
    ring.actions.single { it.title == "Stop" }.actionIntent.send()
    ShadowLooper.idleMainLooper()
    assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
    waitFor("watch told") { watch.received.isNotEmpty() }
    assertEquals("/zaldarel/find_phone_state" to "{\"ringing\":false}", watch.received.single())
  }
}
