/*
 * Re-runs offline detection on a stored recording in a background thread and writes each resulting
 * minute as one JSON line. onReceive only pulls the file name and hands off to replay. replay
 * resolves the file under the audio directory and derives the recording's start time from its
 * name. It then streams 100 ms chunks of samples through a SnoreDetectorV2 backed by a
 * YamnetClassifier, and flushes the detector with finish(). Progress and failures are reported
 * only through SnoreConfig.logEvent, and the toJson extension fixes the keys written on each line.
 */
package com.zaldarel.app.snore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Re-runs the detector over an already-recorded WAV from the snore audio
 * directory, named by the broadcast's "file" extra, and timestamps minutes
 * from the file's own name (yyyy-MM-dd_HH-mm-ss). Output goes to
 * replay-<name>.jsonl in the snore directory — never to the minute store,
 * so real history is untouched.
 */
class SnoreReplayReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // A broadcast without a "file" string extra is dropped without any log entry.
        val name = intent.getStringExtra("file") ?: return
        val appCtx = ctx.applicationContext
        // The work runs on a new thread named snore-replay so onReceive returns at once, and that
        // thread gets the application context rather than the receiver's.
        Thread({ replay(appCtx, name) }, "snore-replay").start()
    }

    private fun replay(ctx: Context, name: String) {
        val dir = SnoreConfig.dir(ctx)
        val wav = File(File(dir, "audio"), name)
        // A missing file or a name containing '/' ends the replay with one log line and no output
        // file.
        if (!wav.exists() || name.contains('/')) {
            SnoreConfig.logEvent(ctx, "REPLAY: no such file $name")
            return
        }
        SnoreConfig.logEvent(ctx, "REPLAY: start $name")

        // WAV holds 16-bit little-endian PCM at 16 kHz.
        val frameStartMs = LocalDateTime
            .parse(name.removeSuffix(".wav"), DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

        // Wall-clock start used only to measure how long the replay took, unrelated to
        // frameStartMs, which is the recording's own start.
        val startMs = System.currentTimeMillis()
        // samples counts every sample fed so far and drives the timestamps, while snoreSecs sums
        // snoreS over all emitted minutes.
        var samples = 0L
        var snoreSecs = 0
        try {
            // use closes the classifier even when an exception escapes, and the detector reaches
            // the classifier only through the lambda passed to it.
            YamnetClassifier(ctx).use { classifier ->
                val det = SnoreDetectorV2({ classifier.classify(it) })
                val out = File(dir, "replay-${name.removeSuffix(".wav")}.jsonl")
                out.bufferedWriter().use { w ->
                    val buf = ShortArray(1600)
                    // Each read needs 3200 bytes, that is 1600 16-bit samples, or 100 ms at 16
                    // kHz.
                    val bytes = ByteArray(buf.size * 2)
                    DataInputStream(wav.inputStream().buffered(65536)).use { input ->
                        input.skipBytes(44)  // canonical WAV header
                        while (true) {
                            try {
                                // readFully either fills the whole array or throws EOFException,
                                // so with 4000 bytes after the header one chunk is fed and the
                                // last 800 bytes are discarded.
                                input.readFully(bytes)
                            } catch (_: EOFException) {
                                break    // final partial chunk dropped
                            }
                            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buf)
                            // At 16 samples per millisecond, after 3 chunks (4800 samples) the
                            // next chunk is stamped 300 ms after the time in the file name.
                            val frameMs = frameStartMs + samples / 16
                            // feed may return zero or more completed minutes, and each one is
                            // written at once as its own line.
                            for (m in det.feed(buf, buf.size, frameMs, false)) {
                                w.write(m.toJson().toString() + "\n")
                                snoreSecs += m.snoreS
                            }
                            // Incremented only after the chunk is fed, so frameMs always marks the
                            // start of the current chunk.
                            samples += buf.size
                        }
                    }
                    // finish() returns the minutes still open after the last chunk, and they are
                    // written and counted like the others.
                    for (m in det.finish()) { w.write(m.toJson().toString() + "\n"); snoreSecs += m.snoreS }
                    // Processing time is reported next to the audio length (samples / 16000) and
                    // the mean inference time, inferenceMs divided by inferences.
                    val secs = (System.currentTimeMillis() - startMs) / 1000.0
                    SnoreConfig.logEvent(
                        ctx,
                        "REPLAY: done $name — ${samples / 16000} s audio in " +
                            "%.0f s, %d windows, avg %.1f ms, snore "
                                .format(secs, det.inferences,
                                    det.inferenceMs.toDouble() / det.inferences) +
                            "${snoreSecs / 60.0} min",
                    )
                }
            }
        } catch (e: Throwable) {
            // Any Throwable from classifier setup, reading or writing ends the replay with one log
            // line, and whatever was already written to the output file stays there.
            SnoreConfig.logEvent(ctx, "REPLAY: failed ${e.javaClass.simpleName}: ${e.message}")
        }
    }
}

/**
 * Null dB values are written as JSONObject.NULL, so every key appears on every line.
 */
private fun SnoreDetector.Minute.toJson(): JSONObject = JSONObject().apply {
    put("t", t)
    put("covered_s", coveredS)
    put("snore_s", snoreS)
    put("snore_events", snoreEvents)
    put("snore_mean_db", snoreMeanDb ?: JSONObject.NULL)
    put("snore_peak_db", snorePeakDb ?: JSONObject.NULL)
    put("floor_db", floorDb ?: JSONObject.NULL)
    put("loud_events", loudEvents)
    put("cough_count", coughCount)
}
