package com.zaldarel.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.zaldarel.backend.BackendStandIn
import com.zaldarel.device.AndroidKeyStoreStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** A JS call's promise: [await] gives what the module resolved (maps and arrays as Kotlin ones). */
class TestPromise : Promise {
  private val done = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var rejection: String? = null

  override fun resolve(value: Any?) { this.value = value; done.countDown() }
  override fun reject(code: String, message: String?, throwable: Throwable?) { rejection = code; done.countDown() }
  override fun reject(code: String, throwable: Throwable?) { rejection = code; done.countDown() }

  fun await(): Any? {
    val end = System.currentTimeMillis() + 10_000
    while (done.count > 0 && System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper()
      done.await(20, TimeUnit.MILLISECONDS)
    }
    assertTrue("promise settled", done.count == 0L)
    return plain(value)
  }

  private fun plain(v: Any?): Any? = when (v) {
    is ReadableMap -> v.toHashMap().mapValues { plain(it.value) }
    is ReadableArray -> v.toArrayList().map { plain(it) }
    else -> v
  }
}

/** Calls a module's method the way JS does and waits for its answer. */
fun call(block: (Promise) -> Unit): Any? = TestPromise().also(block).await()

/** The device and the backend: the keystore stand-in, one backend stand-in for the whole run. */
object TestDevice {
  const val TOKEN = "token-user-7"
  const val USER = 7L

  val backend: BackendStandIn by lazy { BackendStandIn().also { it.addUser(TOKEN, USER) } }

  fun setUp() {
    AndroidKeyStoreStandIn.install()
    // Each Robolectric sandbox has its own backend: point the app at this one.
    System.setProperty("zaldarel.apiBase", backend.baseUrl)
    backend.received.clear()
  }

  /** Starts MainActivity, which starts the React host, and gives the host's context. */
  fun startApp(): ReactApplicationContext {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val app = RuntimeEnvironment.getApplication() as MainApplication
    return app.reactNativeHost.reactInstanceManager.currentReactContext as ReactApplicationContext
  }
}

/** Waits until [condition] holds, running the main looper meanwhile. */
fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (!condition()) {
    assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
    ShadowLooper.idleMainLooper()
    Thread.sleep(20)
  }
}
