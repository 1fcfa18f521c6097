/*
 * Raises the alarm stream only when no holder is registered, saving the old level. Later holders
 * are just added to the set. Release restores the saved level once the last holder leaves. Both
 * methods are synchronized, so the set and the saved level change together.
 */
package com.zaldarel.app.videocall

import android.content.Context
import android.media.AudioManager
import android.util.Log

/**
 * Raises the ALARM stream to a percentage of its max while any holder needs it
 * and restores the previous level afterwards. Reference counted so overlapping
 * holders restore on the LAST release.
 */
object AlarmVolume {
    private const val TAG = "AlarmVolume"
    private var saved = -1                 // -1 == not currently raised
    private val holders = mutableSetOf<String>()

    @Synchronized
    fun raise(ctx: Context, holder: String, pct: Int = 100): Boolean {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The saved < 0 test also re-raises when an earlier restore attempt cleared saved.
        if (holders.isEmpty() || saved < 0) {
            try {
                val prev = am.getStreamVolume(AudioManager.STREAM_ALARM)
                val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                // pct 70 with max 7 gives 4.9, rounded to 5; pct 0 still gives 1.
                val target = maxOf(1, Math.round(pct.coerceIn(0, 100) * max / 100f))
                am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0)
                saved = prev
                Log.i(TAG, "alarm volume $prev -> $target/$max ($pct%) for $holder")
            } catch (t: Throwable) {
                Log.w(TAG, "alarm volume not raised for $holder: ${t.message}")
                // A failed raise does not add the holder, so a later release for it returns null.
                return false
            }
        }
        holders += holder
        return true
    }

    @Synchronized
    fun release(ctx: Context, holder: String): Int? {
        // The holders are a set, so a repeated raise under one name needs only one release. An
        // unknown name changes nothing.
        if (!holders.remove(holder)) return null
        if (holders.isEmpty() && saved >= 0) {
            val restore = saved
            // Saved is cleared before the restore, so a failed restore is not retried.
            saved = -1
            try {
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.setStreamVolume(AudioManager.STREAM_ALARM, restore, 0)
                Log.i(TAG, "alarm volume restored to $restore after $holder")
                return restore
            } catch (t: Throwable) {
                Log.w(TAG, "alarm volume restore failed: ${t.message}")
            }
        }
        return null
    }
}
