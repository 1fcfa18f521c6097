// Stand-in for React Native's DeviceEventManagerModule: RCTDeviceEventEmitter is the JS module
// that native code emits events through (see ReactContext.getJSModule).
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
