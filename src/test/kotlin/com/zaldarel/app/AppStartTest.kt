package com.zaldarel.app

import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's start command runs this: the app starts and the host registers its modules. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Before fun setUp() = TestDevice.setUp()

  @Test fun startRegistersTheFiveModulesAndSchedulesTheHealthCheck() {
    val names = TestDevice.startApp().nativeModules.map { it.getName() }
    println("native modules: ${names.joinToString(", ")}")
    assertEquals(listOf("WalkTracker", "SleepSound", "DeviceProtection", "WearConnectivity", "VideoCallNative"), names)
    val health = WorkManager.getInstance(RuntimeEnvironment.getApplication())
      .getWorkInfosForUniqueWork("zaldarel-device-health-periodic").get()
    assertEquals(1, health.size)
  }
}
