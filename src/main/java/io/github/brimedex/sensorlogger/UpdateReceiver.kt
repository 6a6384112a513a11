package io.github.brimedex.sensorlogger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast
import java.io.File

/**
 * Reached with the result of [Updater.install]'s package-installer
 * session: Android either hands over the confirmation screen
 * (`STATUS_PENDING_USER_ACTION`), or reports how the install went. A
 * successful install clears the downloaded copy, an aborted one stays
 * quiet, any other failure is shown.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without a status reads as STATUS_FAILURE, so it ends in the else branch and is
        // shown as a failure.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                // The receiver's context is not an activity, so the confirmation screen needs its
                // own task. A missing EXTRA_INTENT starts nothing.
                confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            // Clears the folder that Updater.download fills, but only once the install has
            // succeeded.
            PackageInstaller.STATUS_SUCCESS -> File(context.cacheDir, "update").deleteRecursively()
            PackageInstaller.STATUS_FAILURE_ABORTED -> {}
            else -> {
                val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "unknown reason"
                Toast.makeText(context, "Update not installed: $detail", Toast.LENGTH_LONG).show()
            }
        }
    }
}
