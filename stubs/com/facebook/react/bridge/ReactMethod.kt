// Stand-in for React Native's bridge (react-android), which needs the JS engine and can't run on
// this JVM. Marks a method that JS may call.
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)
