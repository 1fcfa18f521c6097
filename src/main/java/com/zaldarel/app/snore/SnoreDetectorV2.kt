/*
 * Turns a stream of 16-bit audio frames into per-minute snore summaries. feed high-pass filters
 * each frame to get its level, keeps a rolling noise floor and a level history, and every HOP
 * samples passes the latest WINDOW samples to classify. onWindow turns the scores into snore,
 * cough and loud bursts. Closed snore bursts go to closeSnore, which holds their onsets in pending
 * until a train confirms them, while expirePending turns stale onsets into loud events. All counts
 * land in per-minute Acc buckets, which emit releases in time order once nothing in them can still
 * change, and finish flushes everything.
 */
package com.zaldarel.app.snore

import com.zaldarel.app.snore.SnoreDetector.Minute
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * v2 detection: an audio classifier scores every window. Windows scored as Snoring (38) form bursts, one event
 * per burst, and burst onsets are only counted as snore events once a train of TRAIN_CONFIRM onsets arrives with
 * gaps in [TRAIN_MIN_GAP_S, TRAIN_MAX_GAP_S]. Unconfirmed onsets are held in a pending buffer and become loud
 * events when they expire. Coughs and other loud bursts are counted separately; results are emitted per minute.
 */
class SnoreDetectorV2(
    private val classify: (FloatArray) -> FloatArray?,
    private val sampleRate: Int = 16_000,
) {
    /**
     * Per-minute totals; snorePeak starts at -120 so any measured peak replaces it, and floors
     * collects one floor reading per recomputation.
     */
    private class Acc {
        var snoreEvents = 0
        var snoreFrames = 0
        var snoreDbWeighted = 0.0
        var snorePeak = -120.0
        var coveredFrames = 0
        var loudEvents = 0
        var coughs = 0
        val floors = ArrayList<Double>()
    }

    // Burst = a contiguous run of hit windows; a single missed window is bridged, the second miss closes it.
    private class Burst(val startMs: Long) {
        /**
         * windows also counts bridged misses, so hit, miss, hit gives 3 windows.
         */
        var endMs = startMs
        var windows = 0
        var miss = 0
    }

    /**
     * Counts every classifier call, including calls that return null; inferenceMs adds whole
     * milliseconds per call.
     */
    var inferences = 0L; private set
    var inferenceMs = 0L; private set

    private val minutes = sortedMapOf<Long, Acc>()
    /**
     * Buckets by minute start, so t = 125,300 maps to 120,000; the sorted map lets emit walk
     * minutes oldest first.
     */
    private fun acc(t: Long) = minutes.getOrPut(t - t % 60_000) { Acc() }

    // ── frame DSP ───────────────────────────────────────────────────────────
    private val ringBuf = FloatArray(WINDOW)
    private var ringFilled = 0
    private var ringPos = 0
    private var sinceEval = 0
    private val window = FloatArray(WINDOW)
    /**
     * Filter coefficients, normalised by a0; the state x1, x2, y1, y2 carries across feed calls,
     * so the filter runs on without a break at frame boundaries.
     */
    private val hb0: Double; private val hb1: Double; private val hb2: Double
    private val ha1: Double; private val ha2: Double
    private var x1 = 0.0; private var x2 = 0.0; private var y1 = 0.0; private var y2 = 0.0

    init {
        // 100 Hz high-pass biquad (Q ≈ 0.707) for the frame level
        val w0 = 628.3185307179587 / sampleRate  // 2π · 100 Hz
        // alpha = sin(w0)/(2Q) with Q ≈ 0.707; at 16 kHz w0 ≈ 0.0393.
        val alpha = sin(w0) / 1.4142
        val cosW0 = cos(w0)
        val a0 = 1 + alpha
        hb0 = (1 + cosW0) / 2 / a0
        hb1 = -(1 + cosW0) / a0
        hb2 = hb0
        ha1 = -2 * cosW0 / a0
        ha2 = (1 - alpha) / a0
    }

    // floor = 10th percentile of ~60 s (biased LOW: robust to lulls)
    private val recentDb = DoubleArray(600)
    /**
     * Ring of the last 600 frame levels; recentN also acts as a warm-up gauge, since onWindow
     * ignores all hits until it reaches 50.
     */
    private var recentIdx = 0; private var recentN = 0
    private var floorDb = -90.0; private var framesSinceFloor = 0

    // frame-level history for the burst dB accounting
    private val histT = LongArray(150); private val histDb = DoubleArray(150)
    private var histIdx = 0; private var histN = 0

    // snoring bursts + pending onsets
    private var snore: Burst? = null
    private var cough: Burst? = null
    private var other: Burst? = null
    private var lastOnset = 0L
    private var trainLen = 0  // length of the current train of evenly spaced snore onsets
    private class Snore(val onset: Long, val frames: Int, val sumDb: Double, val peakDb: Double)
    private val pending = ArrayList<Snore>()

    /**
     * Closes open bursts, expires every pending onset (any onset is more than 20 s before
     * Long.MAX_VALUE) and emits all minutes without the lag check, then drops the buckets; call it
     * last.
     */
    fun finish(): List<Minute> { closeAll(); expirePending(Long.MAX_VALUE); return emit(Long.MAX_VALUE).also { minutes.clear() } }

    fun feed(samples: ShortArray, count: Int, frameStartMs: Long, silenced: Boolean): List<Minute> {
        // Silence closes all bursts and empties the ring, so classification resumes only after a
        // full fresh WINDOW of audio; filter state and floor history are kept.
        if (silenced) { closeAll(); ringFilled = 0; sinceEval = 0; expirePending(frameStartMs); return emit(frameStartMs) }

        var sumSq = 0.0
        for (i in 0 until count) {
            val s = samples[i].toDouble()
            // Direct-form biquad step; only the filtered sample feeds the level, while ringBuf
            // gets the raw sample scaled to about [-1, 1) for the classifier.
            val x0 = hb0 * s + hb1 * x1 + hb2 * x2 - ha1 * y1 - ha2 * y2
            x2 = x1; x1 = s; y2 = y1; y1 = x0
            sumSq += x0 * x0
            ringBuf[ringPos] = (samples[i] / 32768.0f)
            ringPos = (ringPos + 1) % WINDOW
            if (ringFilled < WINDOW) ringFilled++
        }
        // maxOf guards count 0, which yields rms 0 and so the -120 dB value.
        val rms = sqrt(sumSq / maxOf(1, count))
        // Level in dB relative to full scale: an rms of 3276.8 gives -20 dB.
        val db = if (rms > 0) 20.0 * log10(rms / 32768.0) else -120.0

        // noise floor update
        recentDb[recentIdx] = db; recentIdx = (recentIdx + 1) % recentDb.size
        if (recentN < recentDb.size) recentN++
        framesSinceFloor++
        if (framesSinceFloor >= 10) {
            framesSinceFloor = 0
            val sorted = recentDb.copyOf(recentN).also { it.sort() }
            // With all 600 slots filled the index is 599/10 = 59, the 60th smallest level, i.e.
            // the 10th percentile; with only 5 levels it is index 0, the minimum.
            floorDb = sorted[(recentN - 1) / 10]
        }
        // floors gets a value only on frames where the floor was just recomputed, so emit's median
        // samples every tenth frame.
        acc(frameStartMs).apply { coveredFrames++; if (framesSinceFloor == 0) floors.add(floorDb) }
        histT[histIdx] = frameStartMs; histDb[histIdx] = db
        // Keeps the last 150 frame times and levels, searched by time range when scoring windows
        // and closing bursts; a burst longer than this history sees only its latest frames.
        histIdx = (histIdx + 1) % histT.size; if (histN < histT.size) histN++

        sinceEval += count
        // Needs a full ring and at least HOP new samples; with 1600-sample frames that is once
        // every five frames, so consecutive windows overlap by 7600 samples.
        if (ringFilled == WINDOW && sinceEval >= HOP) {
            sinceEval = 0
            // At the default rate the window spans endMs - 975 ms to endMs.
            val endMs = frameStartMs + count * 1000L / sampleRate
            // ringPos points at the oldest sample, so this copies the ring oldest first.
            for (i in 0 until WINDOW) window[i] = ringBuf[(ringPos + i) % WINDOW]
            val t0 = System.nanoTime()
            val scores = classify(window)
            inferenceMs += (System.nanoTime() - t0) / 1_000_000
            inferences += 1
            if (scores != null) onWindow(scores, endMs - WINDOW * 1000L / sampleRate, endMs)
        }
        // Runs on every frame, so pending onsets expire even when no window was scored.
        expirePending(frameStartMs)
        return emit(frameStartMs)
    }

    // AudioSet classes — nothing else needed
    companion object {
        const val ALGO_VERSION = 2
        const val WINDOW = 15600
        private const val HOP = 8000
        const val C_SPEECH = 0
        const val C_SNORING = 38
        const val C_COUGH = 42

        private const val SNORE_TH = 0.3f
        private const val COUGH_TH = 0.5f
        private const val LOUD_ABOVE_FLOOR_DB = 8.0
        // dominant classes that never make a window count toward a loud event
        private val QUIET_CLASSES = intArrayOf(36, 38, 41, 42, 494)
        // onsets needed to confirm a train
        private const val TRAIN_CONFIRM = 3
        // accepted gap (s) between consecutive onsets of a train
        private const val TRAIN_MIN_GAP_S = 1.8
        private const val TRAIN_MAX_GAP_S = 9.0
        // an unconfirmed onset older than this becomes a loud event
        private const val PENDING_EXPIRY_MS = 20_000L
        // a burst longer than this many windows is counted as a loud event, not a snore
        private const val MAX_BURST_WINDOWS = 16
        // a minute is emitted only this long after it has ended
        private const val EMIT_LAG_MS = 25_000L
        private const val FRAME_MS = 100L
        // per-frame snore evidence: frames at least this far above the floor
        private const val ABOVE_FLOOR_DB = 3.0
    }

    /**
     * A hit starts or extends the burst, folding a bridged miss into windows; a first miss is
     * tolerated, a second consecutive one hands the burst to onClose and returns null.
     */
    private fun updateBurst(b: Burst?, hit: Boolean, t0ms: Long, t1ms: Long, onClose: (Burst) -> Unit): Burst? =
        if (hit) { val x = b ?: Burst(t0ms); x.windows += x.miss + 1; x.miss = 0; x.endMs = t1ms; x }
        else if (b == null) null
        else { b.miss += 1; if (b.miss > 1) { onClose(b); null } else b }

    private fun onWindow(s: FloatArray, t0ms: Long, t1ms: Long) {
        // Snoring must reach 0.3 and at least match the speech score.
        val snoreHit = recentN >= 50 && s[C_SNORING] >= SNORE_TH && s[C_SNORING] >= s[C_SPEECH]
        val coughHit = recentN >= 50 && s[C_COUGH] >= COUGH_TH
        // loud accounting: a window whose dominant class isn't a quiet one and whose loudest frame is well
        // above the floor counts toward a loud event (ties go to the lower class index)
        var dom = 0
        // dom is the highest-scoring class.
        for (c in s.indices) if (s[c] > s[dom]) dom = c
        // Loud needs the loudest history frame inside [t0ms, t1ms) to be at least 8 dB above the
        // current floor; with no frame in range m stays -120 and the window is not loud.
        val loud = recentN >= 50 && !snoreHit && !coughHit && dom !in QUIET_CLASSES &&
            run { var m = -120.0; for (i in 0 until histN) if (t0ms <= histT[i] && histT[i] < t1ms) { if (histDb[i] > m) m = histDb[i] }
                  m >= floorDb + LOUD_ABOVE_FLOOR_DB }

        // snore bursts: closeSnore turns bursts longer than MAX_BURST_WINDOWS into loud events
        snore = updateBurst(snore, snoreHit, t0ms, t1ms) { closeSnore(it) }

        // cough: a closed run counts as one cough
        cough = updateBurst(cough, coughHit, t0ms, t1ms) { acc(it.startMs).coughs++ }

        // other: a closed burst becomes a LOUD EVENT
        other = updateBurst(other, loud, t0ms, t1ms) { acc(it.startMs).loudEvents++ }
    }

    private fun closeSnore(b: Burst) {
        // At the default hop, 16 windows span roughly 8 s of hits; such a burst becomes one loud
        // event and also breaks the train.
        if (b.windows > MAX_BURST_WINDOWS) { acc(b.startMs).loudEvents++; trainLen = 0; return }
        // onset time: burst start plus half a window
        val onset = b.startMs + WINDOW * 1000L / sampleRate / 2
        // Only frames at least 3 dB above the floor are summed, so the minute's mean dB reflects
        // the burst's louder frames.
        var sum = 0.0; var n = 0; var peak = -120.0
        for (i in 0 until histN) if (b.startMs <= histT[i] && histT[i] < b.endMs) {
            val d = histDb[i]; if (d > peak) peak = d
            if (d >= floorDb + ABOVE_FLOOR_DB) { n++; sum += d }
        }
        // With no frame above that line the burst counts as 5 frames at its peak level, so its
        // mean equals its peak.
        if (n == 0) { n = 5; sum = 5 * peak }
        // the current train stretches while gaps stay in range; its onsets wait in pending until the train
        // reaches TRAIN_CONFIRM onsets
        val gap = (onset - lastOnset) / 1000.0
        // Onsets at 10.0, 14.0 and 18.0 s have 4 s gaps, so trainLen goes 1, 2, 3 and all three
        // are confirmed; a 12 s gap resets trainLen to 1 while older onsets stay pending until
        // they expire. lastOnset 0 means no prior onset.
        trainLen = if (lastOnset > 0 && gap in TRAIN_MIN_GAP_S..TRAIN_MAX_GAP_S) trainLen + 1 else 1
        lastOnset = onset
        pending.add(Snore(onset, n, sum, peak))
        if (trainLen >= TRAIN_CONFIRM) {
            // Each onset is counted in the minute of its own onset, which may differ from the
            // burst's start minute.
            for (p in pending) acc(p.onset).apply {
                snoreEvents++; snoreFrames += p.frames; snoreDbWeighted += p.sumDb
                if (p.peakDb > snorePeak) snorePeak = p.peakDb
            }
            pending.clear()
        }
    }

    private fun expirePending(nowMs: Long) {
        val it = pending.iterator()
        // An onset becomes a loud event once it is more than 20,000 ms older than nowMs: onset
        // 10,000 expires at nowMs 30,001.
        while (it.hasNext()) { val p = it.next(); if (nowMs - p.onset > PENDING_EXPIRY_MS) { acc(p.onset).loudEvents++; it.remove() } }
    }

    /**
     * Unlike updateBurst, closes each open burst at once, whatever its miss count.
     */
    private fun closeAll() { snore?.let { closeSnore(it) }; snore = null
        cough?.let { acc(it.startMs).coughs++ }; cough = null
        other?.let { acc(it.startMs).loudEvents++ }; other = null }

    private fun emit(nowMs: Long): List<Minute> {
        val out = ArrayList<Minute>()
        val it = minutes.iterator()
        while (it.hasNext()) {
            val (minute, a) = it.next()
            if (nowMs != Long.MAX_VALUE) {
                // Minute m is due only from m + 85,000 ms; since minutes are sorted, later ones
                // cannot be due either.
                if (nowMs < minute + 60_000 + EMIT_LAG_MS) break
                // a minute may only close once nothing from it can still resolve into an event: a pending
                // onset inside it may still be confirmed by a later train
                if (pending.any { minute <= it.onset && it.onset < minute + 60_000 }) break
                // an open snore, cough or loud burst that started in this minute hasn't been counted yet
                // These breaks also hold back every later minute, so minutes always leave in
                // order.
                if (listOfNotNull(snore, cough, other).any { it.startMs < minute + 60_000 }) break
            }
            it.remove()
            // A bucket created only by an event, with no frames, is dropped without output.
            if (a.coveredFrames == 0) continue
            // seconds covered: FRAME_MS frames, rounded
            val coveredSec = ((a.coveredFrames + 5) / 10).coerceAtMost(60)
            val snoreSec = ((a.snoreFrames + 5) / 10).coerceAtMost(coveredSec)
            // floorDb takes the element at size/2, the upper middle when the count is even.
            val floors = a.floors.sorted()
            out.add(Minute(
                t = minute,
                coveredS = coveredSec,
                snoreS = snoreSec,
                snoreEvents = a.snoreEvents,
                snoreMeanDb = if (a.snoreFrames > 0) a.snoreDbWeighted / a.snoreFrames else null,
                snorePeakDb = if (a.snoreFrames > 0) a.snorePeak else null,
                floorDb = if (floors.isNotEmpty()) floors[floors.size / 2] else null,
                loudEvents = a.loudEvents,   // loud non-snore bursts
                coughCount = a.coughs,
                algo = ALGO_VERSION,
            ))
        }
        return out
    }
}
