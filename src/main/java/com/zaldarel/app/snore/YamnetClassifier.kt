/*
 * Reads the model asset into a direct buffer in native byte order and builds a single-threaded
 * interpreter from it. Each classify call runs one window and returns the row of a reused output
 * array, so the next call overwrites a row already returned.
 */
package com.zaldarel.app.snore

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter

/**
 * YAMNet (521 AudioSet classes) via TFLite, loaded from the app's assets.
 */
class YamnetClassifier(ctx: Context) : AutoCloseable {

    private val interpreter: Interpreter
    private val output = arrayOf(FloatArray(521))

    init {
        val bytes = ctx.assets.open("yamnet.tflite").use { it.readBytes() }
        val buf = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
        buf.put(bytes)
        // Rewinding moves the position back to 0 after put, so the interpreter reads the model
        // from its first byte.
        buf.rewind()
        interpreter = Interpreter(buf, Interpreter.Options().setNumThreads(1))
    }

    /** One waveform window → one 521-score row. */
    fun classify(window: FloatArray): FloatArray {
        interpreter.run(window, output)
        return output[0]
    }

    override fun close() = interpreter.close()
}
