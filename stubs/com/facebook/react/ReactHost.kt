// Stand-in for React Native's host (ReactApplication, ReactNativeHost, ReactInstanceManager,
// ReactHost, ReactPackage). It does the host's part the app relies on: when the first React
// activity starts it builds the ReactApplicationContext, creates the modules of the application's
// packages and calls initialize() on each. No JS engine runs.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

interface ReactHost {
  val currentReactContext: ReactContext?
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost? get() = null
}

abstract class ReactNativeHost(private val application: Application) {
  protected abstract fun getPackages(): List<ReactPackage>

  val reactInstanceManager: ReactInstanceManager by lazy { ReactInstanceManager(application) { getPackages() } }
}

class ReactInstanceManager(private val application: Application, private val packages: () -> List<ReactPackage>) {
  @Volatile var currentReactContext: ReactContext? = null
    private set

  fun onHostResume(activity: Activity) {
    val ctx = currentReactContext ?: ReactApplicationContext(application).also { ctx ->
      val modules = packages().flatMap { it.createNativeModules(ctx) }
      ctx.registerNativeModules(modules)
      currentReactContext = ctx
      modules.forEach { it.initialize() }
    }
    ctx.currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    currentReactContext?.let { if (it.currentActivity === activity) it.currentActivity = null }
  }
}
