// Stand-in for React Native's bridge maps and arrays (ReadableMap, WritableMap, ReadableArray,
// WritableArray, Arguments). They hold the real values, so a caller can read what a module resolved.
package com.facebook.react.bridge

interface ReadableMap {
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putDouble(key: String, value: Double)
  fun putInt(key: String, value: Int)
  fun putBoolean(key: String, value: Boolean)
  fun putNull(key: String)
  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()
  override fun toHashMap() = HashMap(values)
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putNull(key: String) { values[key] = null }
  override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
  override fun toString() = values.toString()
}

class JavaOnlyArray(items: Collection<Any?> = emptyList()) : WritableArray {
  private val values = ArrayList(items)
  override fun size() = values.size
  override fun toArrayList() = ArrayList(values)
  override fun pushMap(map: ReadableMap?) { values.add(map) }
  override fun toString() = values.toString()
}

object Arguments {
  /**
   * Here these give in-memory maps and arrays; React Native's Arguments builds WritableNativeMap
   * and WritableNativeArray, which are backed by native code.
   */
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
  @JvmStatic fun fromList(list: List<*>): WritableArray = JavaOnlyArray(list)
}
