package io.github.brimedex.sensorlogger

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * Updates the app from a small `latest.json` manifest on the update
 * server: tells an installed copy about a newer version and carries an
 * agreed update through to Android's own installer.
 */
object Updater {
    /** Manifest naming the current version; the APK it names is fetched
     *  relative to this address. */
    val LATEST: String get() = System.getProperty("sensorlogger.latest", "https://apk.updates.example/latest.json")

    /** What the deployed manifest says about the current version.
     *    apk     file name, resolved against [LATEST]
     *    sha256  of exactly that file, checked before it is trusted
     *    notes   what changed, shown in the offer */
    class Info(val versionCode: Long, val versionName: String, val apk: String,
               val sha256: String, val notes: String)

    /**
     * Only a bare file name ending in .apk is allowed. With no slash, it resolves next to LATEST
     * and stays inside the cache folder.
     */
    private val APK_NAME = Regex("[A-Za-z0-9._-]+\\.apk")

    /** Rejects a manifest whose file name or checksum isn't well-formed. */
    private fun parse(json: JSONObject): Info {
        val info = Info(
            versionCode = json.getLong("versionCode"),
            versionName = json.getString("versionName"),
            apk = json.getString("apk"),
            sha256 = json.getString("sha256").lowercase(Locale.ROOT),
            notes = json.optString("notes", ""))
        /**
         * The checksum is lowercased first, so an uppercase checksum in the manifest still matches
         * download's lowercase hex. A failure throws IllegalArgumentException.
         */
        require(APK_NAME.matches(info.apk) && info.sha256.matches(Regex("[0-9a-f]{64}")))
        return info
    }

    private const val PREFS = "update"
    /**
     * Six hours is 6 × 3,600,000 = 21,600,000 ms.
     */
    private const val OPEN_CHECK_AFTER_MS = 6 * 60 * 60 * 1000L
    private const val TIMEOUT_MS = 15000

    /** Updates are off for debuggable builds. */
    fun enabled(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0

    private fun installedCode(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The newer version named by the last stored manifest, if any;
     *  reads only the preferences. */
    fun available(context: Context): Info? {
        if (!enabled(context)) return null
        val cached = prefs(context).getString("latest", null) ?: return null
        // A stored manifest that no longer parses counts as no update rather than an error.
        val info = runCatching { parse(JSONObject(cached)) }.getOrNull() ?: return null
        // Only a strictly higher version code is offered. An equal one gives null.
        return info.takeIf { it.versionCode > installedCode(context) }
    }

    /** Asks the server, giving up quickly — this is network I/O and may
     *  never be called from the main thread. */
    fun check(context: Context): Info? {
        if (!enabled(context)) return null
        val connection = URL(LATEST).openConnection() as HttpURLConnection
        val manifest = try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.useCaches = false
            if (connection.responseCode != 200)
                throw IOException("Update server answered ${connection.responseCode}")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        val json = JSONObject(manifest)
        // This call only validates. A bad manifest throws here, before it can replace the stored
        // one.
        parse(json)
        prefs(context).edit().putString("latest", json.toString())
            .putLong("checked_ms", System.currentTimeMillis()).apply()
        // The result is re-read from the preferences, so it goes through the same comparison as
        // available().
        return available(context)
    }

    /** True when the last check is older than six hours. */
    fun checkDue(context: Context) =
        enabled(context) && System.currentTimeMillis() -
            prefs(context).getLong("checked_ms", 0L) > OPEN_CHECK_AFTER_MS

    /** True only the first time a version is noticed; that version is
     *  remembered. */
    fun firstNotice(context: Context, info: Info): Boolean =
        (prefs(context).getLong("notified_code", 0L) < info.versionCode).also {
            // A later, higher version is noticed again. An equal or lower one is not.
            if (it) prefs(context).edit().putLong("notified_code", info.versionCode).apply()
        }

    fun offer(activity: Activity, info: Info) {
        val notes = if (info.notes.isBlank()) "" else "\n\n${info.notes}"
        AlertDialog.Builder(activity)
            .setTitle("Update to ${info.versionName}")
            .setMessage("A new version of the app is available. Your rides and " +
                "settings are kept.$notes")
            .setPositiveButton("Install") { _, _ -> install(activity, info) }
            .setNegativeButton("Later", null)
            .show()
    }

    /** Set once the user is sent to the settings to allow installs from
     *  this app. */
    @Volatile var awaitingPermission = false

    /** Downloads, verifies and offers for installation, behind a small
     *  dialog. */
    fun install(activity: Activity, info: Info) {
        if (RecorderState.recording) {
            Toast.makeText(activity, "Finish your ride first; updating restarts the app.", Toast.LENGTH_LONG).show()
            return
        }
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setMessage("Android asks once whether this app may install updates. " +
                    "Turn on \"Allow from this source\", then come back; the update carries on.")
                .setPositiveButton("Open settings") { _, _ ->
                    awaitingPermission = true
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")))
                }
                .setNegativeButton("Cancel", null)
                .show()
            return
        }

        val message = TextView(activity)
        // This is 24 dp in pixels. For example, density 2.75 gives 66 px.
        message.setPadding((24 * activity.resources.displayMetrics.density).toInt(),
            (24 * activity.resources.displayMetrics.density).toInt(),
            (24 * activity.resources.displayMetrics.density).toInt(),
            (24 * activity.resources.displayMetrics.density).toInt())
        message.text = "Downloading…"
        val progress = AlertDialog.Builder(activity).setTitle("Update to ${info.versionName}")
            .setView(message).setCancelable(false).show()
        val main = Handler(Looper.getMainLooper())
        // The download and the session write block, so they run off the main thread. Every view
        // change is posted back to the main looper.
        Thread {
            val outcome = runCatching {
                val apk = download(activity, info) { percent ->
                    main.post { message.text = "Downloading… $percent %" }
                }
                main.post { message.text = "Starting the installer…" }
                startInstaller(activity, apk)
            }
            // The dialog is dismissed on success and on failure. After success, the outcome
            // arrives through UpdateReceiver.
            main.post {
                progress.dismiss()
                outcome.onFailure { error ->
                    Toast.makeText(activity, "Update failed: ${error.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /** Downloads the named APK into the cache and accepts it only if its
     *  checksum, package name and version code match the manifest. */
    private fun download(context: Context, info: Info, onProgress: (Int) -> Unit): File {
        // Wipes any earlier download, so only this file can be handed to the installer.
        val folder = File(context.cacheDir, "update").apply { deleteRecursively(); mkdirs() }
        val dest = File(folder, info.apk)
        val digest = MessageDigest.getInstance("SHA-256")
        // The name resolves relative to the manifest's address, so "x.apk" against
        // ".../latest.json" becomes ".../x.apk".
        val connection = URL(URL(LATEST), info.apk).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            // Reads may stall for up to 60 s here, against 15 s for the manifest.
            connection.readTimeout = 60000
            if (connection.responseCode != 200)
                throw IOException("server answered ${connection.responseCode}")
            val size = connection.contentLengthLong
            connection.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buffer = ByteArray(65536)
                    var done = 0L; var reported = -1
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        done += read
                        // Without a known length (-1), progress stays at 0. For example, 5,000,000
                        // of 20,000,000 bytes gives 25.
                        val percent = if (size > 0) (done * 100 / size).toInt() else 0
                        // Reports only on a change, which means at most 101 posts instead of one
                        // per 64 KiB read.
                        if (percent != reported) { reported = percent; onProgress(percent) }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
        // Each byte becomes two hex digits, so a SHA-256 digest gives 64 characters to compare
        // with the manifest.
        if (digest.digest().joinToString("") { "%02x".format(it) } != info.sha256)
            throw IOException("the download is damaged; try again")
        // Checks the file's own package name and version code, not just its bytes.
        val downloaded = context.packageManager.getPackageArchiveInfo(dest.path, 0)
            ?: throw IOException("the download isn't an app")
        if (downloaded.packageName != context.packageName ||
            downloaded.longVersionCode != info.versionCode)
            throw IOException("the download is a different app or version")
        return dest
    }

    /** Hands the downloaded APK to the system installer via a session;
     *  Android shows the usual confirmation sheet. Only the copy
     *  verified in [download] is streamed; the result arrives in
     *  [UpdateReceiver]. */
    private fun startInstaller(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Ties the session to this app's package name.
        params.setAppPackageName(context.packageName)
        params.setSize(apk.length())

        val session = installer.openSession(installer.createSession(params))
        session.use {
            session.openWrite("app.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(out)
            }

            // From API 31, the installer can only add the status extras to a mutable
            // PendingIntent.
            val mutability = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every
            // install.
            val callback = PendingIntent.getBroadcast(context, 0,
                Intent(context, UpdateReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or mutability).intentSender
            // Returns at once. The result comes back as a broadcast to UpdateReceiver.
            session.commit(callback)
        }
    }
}
