/*
 * Writes 16-bit mono PCM into WAV files in a given directory, one file per hour of recording. Each
 * write call converts the samples to bytes and appends them to the open file, opening a new one
 * first when none is open or the current one is an hour old. Opening writes a header that gives
 * zero data length; close seeks back and rewrites it with the byte count so far. Close must
 * therefore run before the final file is left, or its header keeps the zero size.
 */
package com.zaldarel.app.snore

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Writes 16-bit mono PCM into hourly WAV chunks. Each chunk is a standalone
 * RIFF/WAVE file; its header sizes are filled in when the chunk is closed.
 */
class WavChunkWriter(
    private val dir: File,
    private val sampleRate: Int,
) {
    private var raf: RandomAccessFile? = null
    private var dataBytes = 0L
    private var startedAt = 0L
    private val nameFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")

    fun write(samples: ShortArray, count: Int) {
        val now = System.currentTimeMillis()
        // The first write opens a file because raf is null; after that a new file starts once
        // 3,600,000 ms have passed since the current one opened.
        if (raf == null || now - startedAt >= 60L * 60 * 1000) {
            close()
            open(now)
        }
        val raf = raf!!
        // Samples are stored low byte first, as WAV requires, so -2 (0xFFFE) becomes FE then FF.
        val buf = ByteArray(count * 2)
        for (i in 0 until count) {
            val s = samples[i].toInt()
            buf[i * 2] = (s and 0xff).toByte()
            buf[i * 2 + 1] = ((s shr 8) and 0xff).toByte()
        }
        raf.write(buf)
        dataBytes += buf.size
    }

    private fun open(now: Long) {
        dir.mkdirs()
        // The name is local time to the second, so two files opened within the same second get the
        // same name.
        val file = File(dir, LocalDateTime.now().format(nameFmt) + ".wav")
        val f = RandomAccessFile(file, "rw")
        f.write(header(0))
        raf = f
        dataBytes = 0
        startedAt = now
    }

    fun close() {
        val f = raf ?: return
        try {
            f.seek(0)
            f.write(header(dataBytes))
        } finally {
            f.close()
            raf = null
        }
    }

    private fun header(data: Long): ByteArray {
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray())
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        // For 1000 samples that is 2000 data bytes and 2036.
        h.putInt((36 + data).toInt())
        h.put("WAVE".toByteArray())
        h.put("fmt ".toByteArray())
        h.putInt(16)
        h.putShort(1)                       // PCM
        h.putShort(1)                       // mono
        h.putInt(sampleRate)
        // One channel of 2-byte samples gives 2 bytes per frame, so 16000 Hz gives 32000 bytes per
        // second.
        h.putInt(sampleRate * 2)            // byte rate
        h.putShort(2)                       // block align
        h.putShort(16)                      // bits
        h.put("data".toByteArray())
        h.putInt(data.toInt())
        return h.array()
    }
}
