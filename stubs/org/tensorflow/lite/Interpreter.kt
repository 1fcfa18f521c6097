// Stand-in for TensorFlow Lite's Interpreter: the served tensorflow-lite runs only on Android (its
// native library) and the YAMNet model can't be fetched here. It loads no model and scores every
// class 0, so a detector fed through it finds no sound class in any window.
package org.tensorflow.lite

import java.nio.ByteBuffer

class Interpreter(model: ByteBuffer, options: Options) : AutoCloseable {
  class Options {
    @Suppress("UNUSED_PARAMETER")
    fun setNumThreads(threads: Int): Options = this
  }

  fun run(input: Any, output: Any) {
    @Suppress("UNCHECKED_CAST")
    (output as Array<FloatArray>).forEach { it.fill(0f) }
  }

  override fun close() {}
}
