// Stand-in for React Native's ReactActivityDelegate: ties a React activity to the host, which
// starts the React context (and so the native modules) when the activity is created.
package com.facebook.react

import android.app.Activity

open class ReactActivityDelegate(private val activity: Activity?, val mainComponentName: String?) {
  private val instanceManager get() = (activity?.application as? ReactApplication)?.reactNativeHost?.reactInstanceManager

  open fun onCreate() { activity?.let { instanceManager?.onHostResume(it) } }

  open fun onDestroy() { activity?.let { instanceManager?.onHostDestroy(it) } }
}
