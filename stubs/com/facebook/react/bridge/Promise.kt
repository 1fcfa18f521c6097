// Stand-in for React Native's bridge Promise: how a native method answers a JS call.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, throwable: Throwable?)
  fun reject(code: String, throwable: Throwable?)
}
