/*
 * Runs a daily update check as a JobScheduler job. schedule() either cancels the job when checks
 * are off or registers it if none is pending. onStartJob runs Updater.check on a worker thread. It
 * notifies only when Updater.firstNotice reports the version as new, then ends with jobFinished.
 */
package io.github.brimedex.sensorlogger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Daily update check, scheduled only while update checks are enabled.
 * Notifies the first time a new version is seen.
 */
class UpdateJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // onStartJob runs on the main thread, so the network check runs on its own thread.
        // Returning true means the job counts as running until jobFinished is called.
        Thread {
            val result = runCatching { Updater.check(this) }
            // A thrown exception becomes null here, so a failed check never notifies.
            result.getOrNull()?.let {
                if (Updater.firstNotice(this, it)) notifyAvailable(this, it)
            }
            // Reschedule only when the check itself failed.
            jobFinished(params, result.isFailure)
        }.start()
        return true
    }

    /**
     * Returning true asks the system to retry a job stopped before it finished.
     */
    override fun onStopJob(params: JobParameters) = true

    companion object {
        private const val JOB_ID = 4
        private const val NOTIFICATION_ID = 3
        private const val CHANNEL_ID = "update"
        const val EXTRA_SHOW_UPDATE = "show_update"

        /** Start the daily check, or cancel it. Does nothing if already scheduled. */
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (!Updater.enabled(context)) {
                scheduler.cancel(JOB_ID)
                return
            }
            // Scheduling the same ID again would replace the job and restart its period, so an
            // existing pending job is kept.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, UpdateJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(24 * 60 * 60 * 1000L)
                    .setPersisted(true)
                    .build()
            )
        }

        fun notifyAvailable(context: Context, info: Updater.Info) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Creating a channel that already exists does nothing, so it is called on every
            // notice.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
            )
            // SINGLE_TOP hands the intent to an existing top MainActivity instead of stacking a
            // new one. FLAG_UPDATE_CURRENT refreshes the extras of an earlier pending intent with
            // the same request code.
            val intent = PendingIntent.getActivity(
                context, 1,
                Intent(context, MainActivity::class.java)
                    .putExtra(EXTRA_SHOW_UPDATE, true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Update available")
                .setContentText("Version ${info.versionName} of the app is ready to install. Tap to update.")
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build()
            // The fixed ID makes a later notice replace the earlier one.
            manager.notify(NOTIFICATION_ID, notification)
        }
    }
}
