/*
 * Robolectric tests that drive the device-protection code through its entry points: a
 * DeviceHealthWorker run synchronously, the DeviceProtection native module taken from a started
 * app, and the WearConnectivity module that stores the upload token. Each test begins from
 * TestDevice.setUp(). Results are read back from the backend's recorded requests, the secure
 * preferences, or Robolectric's record of started services and activities.
 */
package com.zaldarel.app.protect

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import androidx.work.testing.TestListenableWorkerBuilder
import com.zaldarel.app.TestDevice
import com.zaldarel.app.call
import com.zaldarel.app.walk.ZaldarelWalkService
import com.zaldarel.app.wear.WearBackend
import com.zaldarel.app.wear.WearConnectivityModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceProtectionTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A getter rather than a stored value, so each access reads whatever backend TestDevice holds at
   * that moment.
   */
  private val backend get() = TestDevice.backend

  @Before fun setUp() = TestDevice.setUp()

  /**
   * Builds a fresh worker and runs doWork on the test thread. Its result is ignored, because the
   * tests look only at its side effects.
   */
  private fun runHealthWorker() = TestListenableWorkerBuilder<DeviceHealthWorker>(app).build().doWork()

  @Test fun theStoredTokenAuthorisesUploadsAndARefreshedOneIsKept() {
    val wear = TestDevice.startApp().getNativeModule("WearConnectivity") as WearConnectivityModule
    assertEquals(true, call { wear.setAuthToken(TestDevice.TOKEN, it) })
    runHealthWorker()
    val report = backend.receivedAt("/me/device-health").last()
    assertEquals(TestDevice.TOKEN, report.token)
    assertTrue(report.body.contains("\"walkTrackingEnabled\":false"))

    // The backend learns a second token for the same user and hands it out on the next refresh, so
    // the following run must end with that token stored under access_token.
    backend.addUser("renewed", TestDevice.USER)
    backend.refreshTokenTo("renewed")
    runHealthWorker()
    assertEquals("renewed", WearBackend.securePrefs(app)!!.getString("access_token", null))

    assertEquals(true, call { wear.clearAuthToken(it) })
    // Clearing the log first means the emptiness check covers only the run made after the token
    // was cleared.
    backend.received.clear()
    runHealthWorker()
    assertTrue(backend.receivedAt("/me/device-health").isEmpty())
  }

  @Test fun healthWorkerReArmsTheEnabledWalkService() {
    // commit writes synchronously, so the flag is on disk before the worker reads it.
    app.getSharedPreferences("zaldarel_walk", 0).edit().putBoolean("enabled", true).commit()
    runHealthWorker()
    assertEquals(ZaldarelWalkService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
  }

  @Test fun getStatusResolvesTheSnapshot() {
    val module = TestDevice.startApp().getNativeModule("DeviceProtection") as DeviceProtectionModule
    @Suppress("UNCHECKED_CAST")
    val status = call { module.getStatus(it) } as Map<String, Any?>
    assertEquals(35, status["sdkInt"])
    assertEquals(false, status["walkTrackingEnabled"])
    assertEquals(false, status["walkServiceRunning"])
    assertEquals("disabled", status["dataSaverStatus"])
  }

  @Test fun launchersOpenTheirScreenOrFallBackToAppDetails() {
    val module = TestDevice.startApp().getNativeModule("DeviceProtection") as DeviceProtectionModule
    val shadowApp = shadowOf(app)
    assertEquals(true, call { module.openNotificationSettings(it) })
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowApp.nextStartedActivity.action)

    // A screen that can't start falls back to app details.
    shadowApp.checkActivities(true)
    // With activity checking on, only intents that resolve can start. Registering just the
    // app-details intent for this package makes the data-saver screen fail, so the module falls
    // back.
    shadowOf(app.packageManager).addResolveInfoForIntent(
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.zaldarel.app")),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" } })
    assertEquals(true, call { module.openDataSaverSettings(it) })
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowApp.nextStartedActivity.action)
  }
}
