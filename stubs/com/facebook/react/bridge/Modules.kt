// Stand-in for React Native's native-module base types (NativeModule, ReactContextBaseJavaModule)
// and UiThreadUtil.
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

interface NativeModule {
  fun getName(): String
  fun initialize() {}
  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

object UiThreadUtil {
  @JvmStatic fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}
