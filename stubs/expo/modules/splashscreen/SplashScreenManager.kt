// Stand-in for expo-splash-screen's SplashScreenManager: the splash screen is drawn by the host
// runtime, so registering an activity does nothing here.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @Suppress("UNUSED_PARAMETER")
  fun registerOnActivity(activity: Activity) {}
}
