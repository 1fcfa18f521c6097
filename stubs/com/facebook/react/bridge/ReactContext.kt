// Stand-in for React Native's ReactContext and ReactApplicationContext: the Android context the
// native modules live in. Events sent to JS through a JS module are kept in `emittedEvents` and
// logged, so a run can see them.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

interface JavaScriptModule

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  val emittedEvents = CopyOnWriteArrayList<Pair<String, Any?>>()
  private val modules = LinkedHashMap<String, NativeModule>()

  val nativeModules: Collection<NativeModule> get() = modules.values

  fun getNativeModule(name: String): NativeModule? = modules[name]

  fun registerNativeModules(list: List<NativeModule>) = list.forEach { modules[it.getName()] = it }

  fun hasActiveReactInstance(): Boolean = true

  fun <T : JavaScriptModule> getJSModule(cls: Class<T>): T =
    cls.cast(Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { _, method, args ->
      val name = args?.getOrNull(0) as? String ?: method.name
      Log.i("ReactNativeJS", "${cls.simpleName}.${method.name} $name ${args?.getOrNull(1)}")
      emittedEvents.add(name to args?.getOrNull(1))
      null
    })
}

class ReactApplicationContext(base: Context) : ReactContext(base)
