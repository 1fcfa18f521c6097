package com.zaldarel.app.snore

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Постоянные настройки + устойчивый лог для Snore-монитора.
 * Хранится в SharedPreferences `zaldarel_snore` и в файле `snore/events.log`
 * в каталоге файлов приложения — чтобы события было видно после kill/перезагрузки
 * без подключения logcat.
 */
object SnoreConfig {
    private const val PREFS = "zaldarel_snore"
    private const val TAG = "ZaldarelSnore"

    private val tsFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ----- Runtime enabled ---------------------------------------------------------

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", false)
    fun setEnabled(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("enabled", v).apply()

    // ----- Окно запуска (переживает перезагрузки) --------------------------------

    fun startHour(ctx: Context): Int = prefs(ctx).getInt("start_hour", 20)
    fun endHour(ctx: Context): Int = prefs(ctx).getInt("end_hour", 4)
    fun stopHour(ctx: Context): Int = prefs(ctx).getInt("stop_hour", 9)

    fun setWindow(ctx: Context, start: Int, end: Int, stop: Int) {
        prefs(ctx).edit()
            .putInt("start_hour", start)
            .putInt("end_hour", end)
            .putInt("stop_hour", stop)
            .apply()
    }

    // ----- Ручные тестовые запуски: окно действует до заданного момента ---------------

    fun setTestUntil(ctx: Context, epochMs: Long) = prefs(ctx).edit().putLong("test_until", epochMs).apply()

    fun inStartWindow(ctx: Context, now: LocalDateTime = LocalDateTime.now()): Boolean {
        // Активный тестовый запуск имеет приоритет над часами окна.
        val until = prefs(ctx).getLong("test_until", 0)
        // Compared with the wall clock, not with the now parameter, so a passed time cannot turn a
        // test run off. The default of 0 means no test run is active.
        if (System.currentTimeMillis() < until) return true

        val start = startHour(ctx); val end = endHour(ctx)
        val h = now.hour
        // A window can wrap midnight: start 20, end 4 gives 20:00 to 03:59. When start equals end,
        // the range is empty and the hour window never matches.
        return if (start <= end) h in start until end else (h >= start || h < end)
    }

    // ----- Запись аудио ----------------------------------------------------------------

    /** Включена ли запись аудио (по умолчанию — нет). */
    fun recordAudio(ctx: Context): Boolean = prefs(ctx).getBoolean("record_audio", false)
    fun setRecordAudio(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("record_audio", v).apply()

    // ----- Исключение текущей ночи -------------------------------------------------

    fun nightKey(now: LocalDateTime = LocalDateTime.now()): String {
        // Между полуднем и полуднем следующего дня считается одной "ночью".
        val d = now.minusHours(12).toLocalDate()
        // Hours before noon map to the previous day's date. For example, 03:00 belongs to the
        // night that began the evening before, and 13:00 starts a new night.
        return d.toString()  // yyyy-MM-dd
    }

    fun isSuppressedTonight(ctx: Context): Boolean =
        prefs(ctx).getString("suppressed_night", "") == nightKey()

    /**
     * Only one night is stored, and it stops matching once the key changes at the next noon, so
     * the suppression expires without being cleared.
     */
    fun suppressTonight(ctx: Context) =
        prefs(ctx).edit().putString("suppressed_night", nightKey()).apply()

    /** Снимает исключение текущей ночи. */
    fun clearSuppression(ctx: Context) = prefs(ctx).edit().remove("suppressed_night").apply()

    // ----- Пути к файлам на устройстве ----------------------------------------------

    fun dir(ctx: Context): File {
        // The external files directory can be null when that storage is unavailable. In that case
        // the files go to internal storage instead.
        val base = ctx.getExternalFilesDir(null)
            ?: ctx.filesDir
        return File(base, "snore").apply { mkdirs() }
    }

    /**
     * Keyed by night, so readings taken after midnight go into the same file as those from that
     * evening.
     */
    fun nightFile(ctx: Context, key: String = nightKey()): File = File(dir(ctx), "$key.csv")

    // ----- Устойчивый лог событий ------------------------------------------------------

    /** Пишет строку с таймштампом в файл events.log и в logcat. Файл сохраняется
     *  между процессами и перезагрузками — можно прочитать, когда logcat уже потерян. */
    @Synchronized
    fun logEvent(ctx: Context, msg: String) {
        Log.i(TAG, msg)
        try {
            // Synchronized only serializes calls within one process. A failed write is reported to
            // logcat and otherwise ignored.
            File(dir(ctx), "events.log").appendText("${LocalDateTime.now().format(tsFmt)}  $msg\n")
        } catch (e: Throwable) {
            Log.w(TAG, "logEvent failed: ${e.message}")
        }
    }

    fun recentEvents(ctx: Context, max: Int): List<String> {
        val f = File(dir(ctx), "events.log")
        if (!f.exists()) return emptyList()
        // Reads the whole file before trimming it. A max of 0 gives an empty list, and a negative
        // max throws.
        return f.readLines().takeLast(max)
    }
}
