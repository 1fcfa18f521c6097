package com.zaldarel.app.videocall

import android.content.Context

/**
 * Stored loudness for spoken announcements, as a percentage kept in shared
 * preferences and clamped to 10-100.
 */
object AnnounceVolume {
    private const val PREFS = "zaldarel_announce"
    private const val KEY = "volume_pct"
    const val DEFAULT = 70

    /**
     * Clamped on read too, so a stored value outside the range still yields 10..100. For example,
     * 5 reads as 10.
     */
    fun get(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, DEFAULT).coerceIn(10, 100)

    fun set(ctx: Context, pct: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY, pct.coerceIn(10, 100)).apply()
    }
}
