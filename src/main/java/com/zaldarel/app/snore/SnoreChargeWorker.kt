/*
 * Periodically checks, while the device is charging, whether the snore monitor should start, and
 * starts it. If the app cannot draw over other apps, it calls SnoreMonitorService directly;
 * otherwise it launches SnoreLaunchActivity. doWork reads all its conditions from SnoreConfig on
 * each run and logs its decisions there. schedule registers the 15-minute job under one unique
 * name, and runOnceAfter adds a separate one-off test run.
 */
package com.zaldarel.app.snore

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Периодический worker, который каждые ~15 минут (только на зарядке)
 * проверяет: если Snore-монитор включён, ещё не запущен, мы в окне и ночь
 * не исключена — запускаем SnoreLaunchActivity, которая стартует сервис.
 */
class SnoreChargeWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    /**
     * The guards run in order and any failed check ends the run quietly; every path returns
     * success, so WorkManager never retries and the next periodic run checks again.
     */
    override fun doWork(): Result {
        val app = applicationContext
        if (!SnoreConfig.isEnabled(app)) return Result.success()
        if (SnoreMonitorService.isRunning()) return Result.success()
        if (!SnoreConfig.inStartWindow(app)) return Result.success()
        if (SnoreConfig.isSuppressedTonight(app)) return Result.success()

        // Без разрешения "display over other apps" запуск activity из фона невозможен,
        // поэтому пробуем стартовать сервис напрямую.
        if (!Settings.canDrawOverlays(app)) {
            SnoreConfig.logEvent(app, "charging: no 'display over other apps' permission — trying direct start")
            // Start failures are only logged, so a throwing start still counts as a successful
            // run.
            try {
                SnoreMonitorService.start(app, "charging-direct")
            } catch (t: Throwable) {
                SnoreConfig.logEvent(app, "charging-direct failed: ${t.javaClass.simpleName}: ${t.message}")
            }
            return Result.success()
        }

        SnoreConfig.logEvent(app, "charging in window — launching")
        // NEW_TASK is needed because the intent is started from the application context, not from
        // an activity.
        try {
            val intent = Intent(app, SnoreLaunchActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("reason", "charging")
            app.startActivity(intent)
        } catch (t: Throwable) {
            SnoreConfig.logEvent(app, "launch failed: ${t.javaClass.simpleName}: ${t.message}")
        }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "zaldarel_sleep_sound_charge"

        fun schedule(ctx: Context) {
            val request = PeriodicWorkRequestBuilder<SnoreChargeWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiresCharging(true).build())
                .build()
            // KEEP leaves an existing job with this name in place, so calling schedule repeatedly
            // does not restart its 15-minute period.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }

        /** Одно срабатывание после задержки - для теста. Использует отдельный
         *  unique name, чтобы не конфликтовать с периодическим воркером. */
        fun runOnceAfter(ctx: Context, delaySec: Long) {
            val request = OneTimeWorkRequestBuilder<SnoreChargeWorker>()
                .setInitialDelay(delaySec, TimeUnit.SECONDS)
                .setConstraints(Constraints.Builder().setRequiresCharging(true).build())
                .build()
            // REPLACE cancels any pending test run, so a second call restarts the delay from zero.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "$WORK_NAME-test",
                ExistingWorkPolicy.REPLACE,
                request
            )
        }

        /**
         * Only the periodic job is cancelled; a pending "-test" run stays queued.
         */
        fun cancel(ctx: Context) {
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME)
        }
    }
}
