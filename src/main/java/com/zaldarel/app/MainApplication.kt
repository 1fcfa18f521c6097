package com.zaldarel.app

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.zaldarel.app.protect.DeviceHealthWorker
import com.zaldarel.app.protect.DeviceProtectionModule
import com.zaldarel.app.snore.SnoreMonitorModule
import com.zaldarel.app.videocall.VideoCallModule
import com.zaldarel.app.walk.WalkTrackerModule
import com.zaldarel.app.wear.WearConnectivityModule

/**
 * The app: registers the native modules with the React Native host and schedules the device
 * health check. WorkManager initialises on demand from [workManagerConfiguration].
 */
class MainApplication : Application(), ReactApplication, Configuration.Provider {

  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(ZaldarelPackage())
  }

  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  override fun onCreate() {
    super.onCreate()
    DeviceHealthWorker.schedule(this)
  }
}

/** The app's own native modules. */
class ZaldarelPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
    WalkTrackerModule(reactContext),
    SnoreMonitorModule(reactContext),
    DeviceProtectionModule(reactContext),
    WearConnectivityModule(reactContext),
    VideoCallModule(reactContext),
  )
}
