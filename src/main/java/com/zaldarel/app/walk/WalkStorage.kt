package com.zaldarel.app.walk

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * SQLite store for walk tracking (native Android).
 *
 * A walk is a row in `walks`; each GPS fix that belongs to it is a row in
 * `walk_points` keyed by `(walk_id, ts)`. The database uses write-ahead
 * logging.
 *
 * A walk is only "active" while `ended_at IS NULL`, so a process kill
 * mid-walk leaves a record that can be closed later (see
 * [reapStaleActiveWalks] and [endWalkAtLastActivity]).
 *
 * Distance is maintained incrementally on `walks.distance_m` as each point is
 * inserted (haversine from the previous point), so reads don't need to scan
 * points.
 */
class WalkStorage(context: Context) : SQLiteOpenHelper(
    context.applicationContext, DB_NAME, null, DB_VERSION
) {

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // Set in onConfigure because it runs before onCreate and onUpgrade, so the schema work
        // already uses write-ahead logging and reads can proceed alongside a writer.
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        // A fresh install gets the full v4 schema here and onUpgrade never runs, so these tables
        // must stay in step with the ALTERs below.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS walks (
    id               TEXT PRIMARY KEY,
    started_at       INTEGER NOT NULL,
    ended_at         INTEGER,
    distance_m       REAL NOT NULL DEFAULT 0,
    point_count      INTEGER NOT NULL DEFAULT 0,
    synced           INTEGER NOT NULL DEFAULT 0,
    last_uploaded_ts INTEGER NOT NULL DEFAULT 0,
    trigger_source   TEXT NOT NULL DEFAULT 'cadence',
    upload_attempts  INTEGER NOT NULL DEFAULT 0,
    upload_error     TEXT
);""".trimIndent()
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS walk_points (
    walk_id      TEXT NOT NULL,
    ts           INTEGER NOT NULL,
    lat          REAL NOT NULL,
    lng          REAL NOT NULL,
    accuracy     REAL,
    steps_cum    INTEGER,
    altitude     REAL,
    pressure_hpa REAL,
    PRIMARY KEY (walk_id, ts)
);""".trimIndent()
        )
        // Serves the ORDER BY started_at DESC reads in getActiveWalkId and getRecentWalks.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_walks_started_at ON walks(started_at DESC);")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // v1 had: id, started_at, ended_at, distance_m, point_count, synced
        //   and walk_points WITHOUT steps_cum/altitude/pressure_hpa.
        // v2 adds steps_cum/altitude/pressure_hpa.
        // v3 adds walks.last_uploaded_ts for per-walk incremental uploads.
        if (oldVersion < 2) {
            // The blocks are cumulative and independent, so a v1 database runs every one of them
            // in order.
            db.execSQL("ALTER TABLE walk_points ADD COLUMN steps_cum INTEGER")
            db.execSQL("ALTER TABLE walk_points ADD COLUMN altitude REAL")
            db.execSQL("ALTER TABLE walk_points ADD COLUMN pressure_hpa REAL")
        }
        if (oldVersion < 3) {
            // SQLite only accepts ADD COLUMN ... NOT NULL with a default, and existing walks start
            // their upload cursor at 0 so all of their points are still pending.
            db.execSQL("ALTER TABLE walks ADD COLUMN last_uploaded_ts INTEGER NOT NULL DEFAULT 0")
        }
        // v4: trigger source plus the upload attempt/error trail.
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE walks ADD COLUMN trigger_source TEXT NOT NULL DEFAULT 'cadence'")
            db.execSQL("ALTER TABLE walks ADD COLUMN upload_attempts INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE walks ADD COLUMN upload_error TEXT")
        }
    }

    // ── Writes ───────────────────────────────────────────────────────────

    /**
     * Start a new walk. Returns true if the row was inserted; false if a row
     * with this id already exists or the insert failed otherwise. Does NOT
     * touch other rows.
     */
    fun startWalk(
        id: String,
        startedAt: Long = System.currentTimeMillis(),
        triggerSource: String = TRIGGER_CADENCE
    ): Boolean {
        return try {
            val w = writableDatabase
            val cv = ContentValues().apply {
                put("id", id)
                put("started_at", startedAt)
                put("trigger_source", triggerSource)
            }
            // Primary-key conflict throws; catch it to detect a pre-existing
            // row without a separate SELECT.
            w.insertOrThrow("walks", null, cv)
            true
        } catch (e: Throwable) {
            Log.w(TAG, "startWalk failed: ${e.message}")
            false
        }
    }

    /** Stamp ended_at (only if still open). */
    fun endWalk(id: String, endedAt: Long = System.currentTimeMillis()) {
        try {
            // This is a no-op if the id doesn't exist or the walk is already closed, so a first
            // ended_at is never overwritten.
            writableDatabase.execSQL(
                "UPDATE walks SET ended_at = ? WHERE id = ? AND ended_at IS NULL",
                arrayOf<Any>(endedAt, id)
            )
        } catch (e: Throwable) {
            Log.w(TAG, "endWalk failed: ${e.message}")
        }
    }

    // End the walk at the latest evidence of activity, not at "now".
    // Candidates, latest wins:
    //   - started_at + 1 is the floor (a walk can't end before it began)
    //   - MAX(walk_points.ts) — the last GPS fix recorded for the walk
    //   - activityHintMs — a caller-supplied last-known-moving time
    // If the result lies in the future it is clamped to "now" (but never
    // below the floor). Returns the chosen ended_at, the existing ended_at if
    // the walk was already closed, or null if the walk doesn't exist or on error.
    fun endWalkAtLastActivity(id: String, activityHintMs: Long? = null): Long? {
        return try {
            val db = writableDatabase
            var startedAt = 0L
            var endedAt: Long? = null
            db.rawQuery("SELECT started_at, ended_at FROM walks WHERE id = ?", arrayOf(id)).use { c ->
                if (!c.moveToFirst()) return null
                startedAt = c.getLong(0)
                if (!c.isNull(1)) endedAt = c.getLong(1)
            }
            // An already closed walk is returned unchanged and nothing is written.
            if (endedAt != null) return endedAt // already closed

            var maxFix = 0L
            db.rawQuery("SELECT MAX(ts) FROM walk_points WHERE walk_id = ?", arrayOf(id)).use { c ->
                if (c.moveToFirst() && !c.isNull(0)) maxFix = c.getLong(0)
            }

            // A null hint becomes 0, so it can never beat the floor.
            val hint = activityHintMs ?: 0L
            // Floor just after started_at: a walk can't end before it began.
            var chosen = maxOf(maxFix, hint, startedAt + 1L)
            val now = System.currentTimeMillis()
            if (chosen > now) chosen = maxOf(now, startedAt + 1L) // never future

            // The IS NULL guard keeps any ended_at written by another caller since the read above.
            // The value computed here is returned either way.
            db.execSQL(
                "UPDATE walks SET ended_at = ? WHERE id = ? AND ended_at IS NULL",
                arrayOf<Any>(chosen, id)
            )
            Log.i(TAG, "endWalk $id span=${(chosen - startedAt) / 1000}s (evidence-based)")
            chosen
        } catch (e: Throwable) {
            Log.w(TAG, "endWalkAtLastActivity failed: ${e.message}")
            null
        }
    }

    /** The most recently started open walk, or null. */
    fun getActiveWalkId(): String? {
        return try {
            // If several walks are open at once, only the newest is reported; the others stay open
            // until they are reaped or ended.
            readableDatabase.rawQuery(
                "SELECT id FROM walks WHERE ended_at IS NULL ORDER BY started_at DESC LIMIT 1",
                null
            ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (e: Throwable) { Log.w(TAG, "getActiveWalkId failed: ${e.message}"); null }
    }

    /**
     * Close any open walk whose last activity (last point, or start if there
     * are no points) is older than [olderThanMs].
     * ended_at is set to the last point's timestamp (or started_at + 1), so the
     * walk gets a realistic end.
     */
    fun reapStaleActiveWalks(olderThanMs: Long = 10 * 60 * 1000L) {
        try {
            val w = writableDatabase
            val now = System.currentTimeMillis()
            w.rawQuery("SELECT id, started_at FROM walks WHERE ended_at IS NULL", null).use { c ->
                while (c.moveToNext()) {
                    val wid = c.getString(0); val started = c.getLong(1)
                    var lastTs = 0L
                    w.rawQuery("SELECT MAX(ts) FROM walk_points WHERE walk_id = ?", arrayOf(wid)).use { c2 ->
                        if (c2.moveToFirst() && !c2.isNull(0)) lastTs = c2.getLong(0)
                    }
                    // Idle time is measured from the later of the last fix and the start. With the
                    // default of 600000 ms, a walk idle for more than 10 minutes is closed.
                    val referenceTs = maxOf(lastTs, started)
                    if (now - referenceTs > olderThanMs) {
                        // A walk with no points closes one ms after its start. For example,
                        // started 1000 closes at 1001.
                        val closeAt = if (lastTs > 0) lastTs else started + 1
                        w.execSQL("UPDATE walks SET ended_at = ? WHERE id = ? AND ended_at IS NULL", arrayOf<Any>(closeAt, wid))
                        Log.i(TAG, "reaped stale active walk $wid (idle ${(now - referenceTs) / 1000}s)")
                    }
                }
            }
        } catch (e: Throwable) { Log.w(TAG, "reapStaleActiveWalks failed: ${e.message}") }
    }

    /**
     * Insert a point and add its haversine step to walks.distance_m.
     * Returns true if inserted, false if a point already exists at (walk_id, ts)
     * (duplicate) or on any error. Uses CONFLICT_IGNORE so a duplicate ts from
     * a retried write is a no-op rather than an exception.
     */
    fun insertPoint(
        walkId: String, ts: Long, lat: Double, lng: Double,
        accuracy: Double?, stepsCum: Long?, altitude: Double?, pressureHpa: Double?
    ): Boolean {
        return try {
            val w = writableDatabase
            // Reading the previous fix, inserting, and updating the walk totals happen in one
            // transaction. If the UPDATE throws, the point insert rolls back as well and the
            // method returns false.
            w.beginTransaction()
            try {
                // previous point for this walk (by ts) to compute the step
                var prevLat: Double? = null
                var prevLng: Double? = null
                // The previous fix is the newest stored one by ts. A point that arrives with an
                // older ts is still measured from that newest fix.
                w.rawQuery(
                    "SELECT lat, lng FROM walk_points WHERE walk_id = ? ORDER BY ts DESC LIMIT 1",
                    arrayOf(walkId)
                ).use { c ->
                    if (c.moveToFirst()) { prevLat = c.getDouble(0); prevLng = c.getDouble(1) }
                }

                val cv = ContentValues().apply {
                    put("walk_id", walkId)
                    put("ts", ts)
                    put("lat", lat)
                    put("lng", lng)
                    if (accuracy != null) put("accuracy", accuracy) else putNull("accuracy")
                    if (stepsCum != null) put("steps_cum", stepsCum) else putNull("steps_cum")
                    if (altitude != null) put("altitude", altitude) else putNull("altitude")
                    if (pressureHpa != null) put("pressure_hpa", pressureHpa) else putNull("pressure_hpa")
                }
                val row = w.insertWithOnConflict("walk_points", null, cv,
                    SQLiteDatabase.CONFLICT_IGNORE)
                // The insert was ignored, so nothing changed; the walk's distance and point count
                // are left alone. The return still goes through the finally block and ends the
                // transaction.
                if (row < 0) { w.setTransactionSuccessful(); return false } // duplicate

                // The first point of a walk adds 0 m but still increments point_count.
                val step = if (prevLat != null && prevLng != null)
                    haversineMeters(prevLat!!, prevLng!!, lat, lng) else 0.0
                w.execSQL(
                    "UPDATE walks SET distance_m = distance_m + ?, point_count = point_count + 1 WHERE id = ?",
                    arrayOf<Any>(step, walkId)
                )
                w.setTransactionSuccessful()
                true
            } finally {
                w.endTransaction()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "insertPoint failed: ${e.message}"); false
        }
    }

    // ── Reads ────────────────────────────────────────────────────────────

    data class WalkRow(
        val id: String,
        val startedAt: Long,
        val endedAt: Long?,
        val distanceMeters: Double,
        val pointCount: Int,
        val synced: Boolean,
        val triggerSource: String = TRIGGER_CADENCE,
        val uploadAttempts: Int = 0
    )

    data class PointRow(
        val ts: Long,
        val lat: Double,
        val lng: Double,
        val accuracy: Double?,
        val stepsCum: Long?,
        val altitude: Double?,
        val pressureHpa: Double?
    )

    /**
     * Null covers both a missing id and a read failure.
     */
    fun getWalk(id: String): WalkRow? = try {
        readableDatabase.rawQuery(
            "SELECT $WALK_COLS FROM walks WHERE id = ?", arrayOf(id)
        ).use { c -> if (c.moveToFirst()) c.toWalk() else null }
    } catch (e: Throwable) { Log.w(TAG, "getWalk failed: ${e.message}"); null }

    fun getRecentWalks(limit: Int): List<WalkRow> {
        val out = mutableListOf<WalkRow>()
        try {
            readableDatabase.rawQuery(
                "SELECT $WALK_COLS FROM walks ORDER BY started_at DESC LIMIT ?",
                arrayOf(limit.toString())
            ).use { c -> while (c.moveToNext()) out.add(c.toWalk()) }
        } catch (e: Throwable) { Log.w(TAG, "getRecentWalks failed: ${e.message}") }
        return out
    }

    fun getWalkPoints(walkId: String): List<PointRow> {
        // An error also yields an empty list, the same result as a walk with no points.
        val out = mutableListOf<PointRow>()
        try {
            readableDatabase.rawQuery(
                "SELECT ts, lat, lng, accuracy, steps_cum, altitude, pressure_hpa " +
                    "FROM walk_points WHERE walk_id = ? ORDER BY ts ASC",
                arrayOf(walkId)
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(PointRow(
                        ts = c.getLong(0),
                        lat = c.getDouble(1),
                        lng = c.getDouble(2),
                        accuracy = if (c.isNull(3)) null else c.getDouble(3),
                        stepsCum = if (c.isNull(4)) null else c.getLong(4),
                        altitude = if (c.isNull(5)) null else c.getDouble(5),
                        pressureHpa = if (c.isNull(6)) null else c.getDouble(6)
                    ))
                }
            }
        } catch (e: Throwable) { Log.w(TAG, "getWalkPoints failed: ${e.message}") }
        return out
    }

    /**
     * Walks that finished (ended_at set) but haven't been marked synced yet,
     * oldest first.
     */
    fun getUnsyncedWalks(): List<WalkRow> {
        val out = mutableListOf<WalkRow>()
        try {
            readableDatabase.rawQuery(
                "SELECT $WALK_COLS FROM walks WHERE ended_at IS NOT NULL AND synced = 0 ORDER BY started_at ASC",
                null
            ).use { c -> while (c.moveToNext()) out.add(c.toWalk()) }
        } catch (e: Throwable) { Log.w(TAG, "getUnsyncedWalks failed: ${e.message}") }
        return out
    }

    fun markWalkSynced(id: String) {
        try {
            // Clearing upload_error to NULL drops the walk from getDeadLetteredWalks.
            // upload_attempts is not reset.
            writableDatabase.execSQL(
                "UPDATE walks SET synced = 1, upload_error = NULL WHERE id = ?", arrayOf(id)
            )
        } catch (e: Throwable) { Log.w(TAG, "markWalkSynced failed: ${e.message}") }
    }

    /**
     * Record one failed upload attempt for [id] along with its error (a null
     * error is stored as an empty string), incrementing upload_attempts.
     * Returns the new attempt count, or 0 if it couldn't be read.
     */
    fun recordUploadAttempt(id: String, error: String?): Int {
        return try {
            val w = writableDatabase
            // A null error is stored as an empty string, which keeps the walk out of
            // getDeadLetteredWalks. The UPDATE and the read-back are separate statements, not one
            // transaction.
            w.execSQL(
                "UPDATE walks SET upload_attempts = upload_attempts + 1, upload_error = ? WHERE id = ?",
                arrayOf(error ?: "", id)
            )
            // A missing id updates nothing and reads back 0.
            w.rawQuery("SELECT upload_attempts FROM walks WHERE id = ?", arrayOf(id)).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }
        } catch (e: Throwable) {
            Log.w(TAG, "recordUploadAttempt failed: ${e.message}"); 0
        }
    }

    /**
     * Dead-letter a walk: mark it synced (so it is no longer returned as
     * unsynced) and keep upload_error as the final reason. The walk and its
     * points stay on the device.
     */
    fun markWalkDeadLettered(id: String, error: String) {
        try {
            // Setting synced = 1 removes the walk from getUnsyncedWalks, so it is no longer
            // retried. The non-empty error keeps it listed in getDeadLetteredWalks.
            writableDatabase.execSQL(
                "UPDATE walks SET synced = 1, upload_error = ? WHERE id = ?",
                arrayOf(error, id)
            )
            Log.w(TAG, "dead-lettered walk $id: $error")
        } catch (e: Throwable) { Log.w(TAG, "markWalkDeadLettered failed: ${e.message}") }
    }

    /** Walks with a recorded, non-empty upload_error, newest first, as (id, error). */
    fun getDeadLetteredWalks(): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        try {
            // Any walk with a non-empty upload_error is listed, including walks that
            // recordUploadAttempt marked after a failure but that were not dead-lettered.
            readableDatabase.rawQuery(
                "SELECT id, upload_error FROM walks " +
                    "WHERE upload_error IS NOT NULL AND upload_error != '' ORDER BY started_at DESC",
                null
            ).use { c -> while (c.moveToNext()) out.add(c.getString(0) to c.getString(1)) }
        } catch (e: Throwable) { Log.w(TAG, "getDeadLetteredWalks failed: ${e.message}") }
        return out
    }

    /**
     * Timestamp (ms) up to which this walk's GPS points have been uploaded.
     * Starts at 0 and is advanced via [setLastUploadedTs]; pairs with
     * [getWalkPointsAfter] so queries don't pull already-sent rows.
     */
    fun getLastUploadedTs(walkId: String): Long = try {
        readableDatabase.rawQuery(
            "SELECT last_uploaded_ts FROM walks WHERE id = ?", arrayOf(walkId)
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }
    } catch (e: Throwable) { Log.w(TAG, "getLastUploadedTs failed: ${e.message}"); 0L }

    /** Advance the per-walk upload cursor. Monotonic — never goes backward. */
    fun setLastUploadedTs(walkId: String, ts: Long) {
        try {
            writableDatabase.execSQL(
                "UPDATE walks SET last_uploaded_ts = MAX(last_uploaded_ts, ?) WHERE id = ?",
                arrayOf<Any>(ts, walkId)
            )
        } catch (e: Throwable) { Log.w(TAG, "setLastUploadedTs failed: ${e.message}") }
    }

    /** Points newer than [afterTs] for this walk, ascending. For incremental upload. */
    fun getWalkPointsAfter(walkId: String, afterTs: Long): List<PointRow> {
        val out = mutableListOf<PointRow>()
        try {
            readableDatabase.rawQuery(
                "SELECT ts, lat, lng, accuracy, steps_cum, altitude, pressure_hpa " +
                    "FROM walk_points WHERE walk_id = ? AND ts > ? ORDER BY ts ASC",
                arrayOf(walkId, afterTs.toString())
            ).use { c ->
                while (c.moveToNext()) {
                    out.add(PointRow(
                        ts = c.getLong(0),
                        lat = c.getDouble(1),
                        lng = c.getDouble(2),
                        accuracy = if (c.isNull(3)) null else c.getDouble(3),
                        stepsCum = if (c.isNull(4)) null else c.getLong(4),
                        altitude = if (c.isNull(5)) null else c.getDouble(5),
                        pressureHpa = if (c.isNull(6)) null else c.getDouble(6)
                    ))
                }
            }
        } catch (e: Throwable) { Log.w(TAG, "getWalkPointsAfter failed: ${e.message}") }
        return out
    }

    // Explicit walks column order — must match the toWalk indices below.
    private val WALK_COLS =
        "id, started_at, ended_at, distance_m, point_count, synced, " +
        "trigger_source, upload_attempts"

    private fun Cursor.toWalk() = WalkRow(
        id = getString(0),
        startedAt = getLong(1),
        endedAt = if (isNull(2)) null else getLong(2),
        distanceMeters = getDouble(3),
        pointCount = getInt(4),
        synced = getInt(5) == 1,
        triggerSource = if (isNull(6)) TRIGGER_CADENCE else getString(6),
        uploadAttempts = getInt(7)
    )

    // ── helpers ──────────────────────────────────────────────────────────

    private fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Mean Earth radius in meters. For example, 0.001° of latitude is about 111.2 m.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.sin(dLng / 2) * Math.sin(dLng / 2)
        return R_M * 2 * Math.asin(Math.sqrt(a))
    }

    companion object {
        private const val DB_NAME = "zaldarel_walks_native.db"
        // v2 adds steps_cum/altitude/pressure_hpa columns.
        // v3 adds walks.last_uploaded_ts for per-walk incremental uploads.
        // v4 adds walks.trigger_source + upload_attempts + upload_error.
        private const val DB_VERSION = 4
        /** Max attempts before a walk is dead-lettered instead of retried forever. */
        const val MAX_UPLOAD_ATTEMPTS = 12
        private const val R_M = 6_371_000.0
        private const val TAG = "WalkStorage"
        const val TRIGGER_CADENCE = "cadence"
        const val TRIGGER_MOTION = "motion"
    }
}
