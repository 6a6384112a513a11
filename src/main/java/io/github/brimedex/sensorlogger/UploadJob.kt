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
import android.os.Build

/**
 * Runs [Upload] in the background. Two jobs are kept scheduled:
 *
 * - **Catch-up** ([SOON]): unmetered network, exponential backoff, so a bad
 *   connection retries on its own.
 * - **Periodic** ([PERIODIC]): every 6 h on an unmetered network.
 *
 * The "Upload now" button schedules a third job ([NOW]) on any network.
 */
class UploadJob : JobService() {

    /**
     * These ids are how schedule and uploadNow find pending jobs and how onStartJob spots a manual
     * run. Jobs are persisted, so a changed id would leave a job scheduled under the old one.
     */
    companion object {
        private const val SOON = 1
        private const val PERIODIC = 2
        private const val NOW = 3

        private const val CHANNEL_ID = "upload"
        /**
         * Progress and result share this id, so the result replaces the progress notification
         * instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 2

        /** How long a manual upload waits for a stopped recording to settle. */
        private const val TAKE_OVER_WAIT_MS = 120_000L

        /** Schedule the background jobs (idempotent). */
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Disabling has to actively remove jobs that were scheduled earlier.
            if (!Upload.auto(context)) {
                scheduler.cancel(SOON)
                scheduler.cancel(PERIODIC)
                return
            }
            val component = ComponentName(context, UploadJob::class.java)
            // Never replace a pending job: that resets its backoff and its next-run time.
            if (scheduler.getPendingJob(SOON) == null) {
                // The exponential backoff from 10 minutes applies only when jobFinished asks for a
                // retry.
                scheduler.schedule(
                    JobInfo.Builder(SOON, component)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setBackoffCriteria(10L * 60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .setPersisted(true)
                        .build(),
                )
            }
            if (scheduler.getPendingJob(PERIODIC) == null) {
                scheduler.schedule(
                    JobInfo.Builder(PERIODIC, component)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setPeriodic(6L * 60 * 60_000)
                        .setPersisted(true)
                        .build(),
                )
            }
        }

        /**
         * The deliberate upload button: run now, on any network (cellular included).
         *
         * On API 34+ the job is first tried as *user-initiated*, then as expedited
         * on API 31+, and finally as a plain job. A user-initiated job needs a
         * notification, which [onStartJob] posts.
         *
         * A job that is already pending wins, so repeated taps don't pile up runs.
         */
        fun uploadNow(context: Context) {
            val builder = JobInfo.Builder(NOW, ComponentName(context, UploadJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Checked before any schedule call, so a tap while NOW is pending leaves that job, and
            // its backoff, alone.
            if (scheduler.getPendingJob(NOW) != null) return
            if (Build.VERSION.SDK_INT >= 34) {
                val scheduled = runCatching {
                    // If the platform rejects a user-initiated job by throwing or by its result
                    // code, fall through to the next attempt.
                    scheduler.schedule(builder.setUserInitiated(true).build())
                }
                if (scheduled.getOrNull() == JobScheduler.RESULT_SUCCESS) return
            }
            // The builder is shared across attempts, so each flag must be cleared before the next
            // build or the fallback would carry it too.
            if (Build.VERSION.SDK_INT >= 34) builder.setUserInitiated(false)
            if (Build.VERSION.SDK_INT >= 31) {
                val scheduled = runCatching {
                    scheduler.schedule(builder.setExpedited(true).build())
                }
                if (scheduled.getOrNull() == JobScheduler.RESULT_SUCCESS) return
            }
            if (Build.VERSION.SDK_INT >= 31) builder.setExpedited(false)
            // This last attempt is not wrapped, so a failure here reaches the caller.
            scheduler.schedule(builder.build())
        }
    }

    @Volatile
    private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val manual = params.jobId == NOW
        // A manual run needs only consent, and a background run needs auto upload on. Returning
        // false ends the job with no retry when that was withdrawn after scheduling.
        val gone = if (manual) !Upload.consented(this) else !Upload.auto(this)
        if (gone) return false
        if (manual) {
            // Posted before the worker starts, so a user-initiated job has its notification at
            // once. A total of 0 shows an indeterminate bar.
            notify(params, "Preparing…", 0, 0)
            // The deliberate button outranks the recorder: ask an active session to stop.
            Upload.requestStop()
        }
        // Never block the main thread.
        worker = Thread {
            // Any exception from uploadAll becomes a null summary, which leads to the failure text
            // and a retry.
            val summary = runCatching {
                Upload.uploadAll(
                    this,
                    if (manual) TAKE_OVER_WAIT_MS else 0,
                ) { done, total ->
                    if (manual && done < total) notify(params, "Ride ${done + 1} of $total", done, total)
                }
            }.getOrNull()
            if (manual) notifyDone(params, summary)
            // A null summary counts as a retry, so the job's backoff applies.
            jobFinished(params, summary?.retry ?: true)
        }.also { it.start() }
        // True keeps the job alive while the thread works, until it calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Stop uploading promptly and ask to be rescheduled.
        Upload.requestStop()
        // True asks the scheduler to run this job again later.
        return true
    }

    /** One ongoing progress notification, reused while the job runs. */
    private fun notify(params: JobParameters, text: String, done: Int, total: Int) {
        val notification = notification(text, done, total, ongoing = true)
        // isUserInitiatedJob exists only from API 34, so the version check must come first.
        if (Build.VERSION.SDK_INT >= 34 && params.isUserInitiatedJob) {
            // A user-initiated job shows its notification through the job's own slot.
            setNotification(params, NOTIFICATION_ID, notification, 0)
        } else {
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification)
        }
    }

    /** Replaces the progress notification with the outcome. */
    private fun notifyDone(params: JobParameters, summary: Upload.Summary?) {
        val text = when (summary) {
            null -> "Upload failed; will try again."
            else -> buildList {
                // Example: 3 uploaded, 1 rejected, no message gives "3 uploaded. 1 not accepted".
                // All zero with no message gives "Nothing new to upload."
                if (summary.uploaded > 0) add("${summary.uploaded} uploaded")
                if (summary.rejected > 0) add("${summary.rejected} not accepted")
                summary.message?.let { add(it) }
            }.joinToString(". ").ifEmpty { "Nothing new to upload." }
        }
        val notification = notification(text, 0, 0, ongoing = false)
        if (Build.VERSION.SDK_INT >= 34 && params.isUserInitiatedJob) {
            setNotification(params, NOTIFICATION_ID, notification, 0)
        }
        // Also post it directly so the result stays visible.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification)
    }

    private fun notification(text: String, done: Int, total: Int, ongoing: Boolean): Notification {
        // Creating a channel with an existing id does not add a second one, so this runs before
        // every notification.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Ride upload", NotificationManager.IMPORTANCE_LOW),
        )
        // From API 31 a PendingIntent must state its mutability, and this one is immutable.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(if (ongoing) android.R.drawable.stat_sys_upload else android.R.drawable.stat_sys_upload_done)
            .setContentTitle(if (ongoing) "Uploading rides" else "Upload finished")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
        if (ongoing) builder.setProgress(total, done, total == 0)
        return builder.build()
    }
}
