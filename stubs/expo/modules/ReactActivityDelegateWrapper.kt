// Stand-in for Expo's ReactActivityDelegateWrapper (expo-modules-core): wraps the app's delegate
// so Expo modules see the activity's life cycle; here it only forwards to the wrapped delegate.
package expo.modules

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate() = delegate.onCreate()

  override fun onDestroy() = delegate.onDestroy()
}
