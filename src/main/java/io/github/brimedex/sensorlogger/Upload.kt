package io.github.brimedex.sensorlogger

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

/**
 * Opt-in upload of rides to the project server. Off by default; consent
 * turns it on.
 *
 * Each ride is zipped by the Exporter and POSTed to the server, followed by
 * the user's map annotations as CSV. The server answers 201 / 200 on success
 * or 4xx with a reason. Per ride only the small state file `upload.json`
 * changes locally.
 */
object Upload {

    val SERVER: String get() = System.getProperty("sensorlogger.server", "https://upload.server.example")

    private const val PREFS = "upload"
    private const val STATE_FILE = "upload.json"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 120_000
    // Bigger rides are recorded as rejected locally.
    private const val MAX_RIDE_BYTES = 100L * 1024 * 1024

    enum class State { WAITING, UPLOADED, REJECTED, EMPTY }

    /** @param reason why rejected; @param appVersion app version when the state was written */
    class Status(val state: State, val reason: String = "", val appVersion: String = "")

    /**
     * Result of one upload run.
     * @param retry true when the run should be attempted again later
     * @param message user-visible note (consent missing, server too old, ...)
     */
    class Summary(val uploaded: Int, val rejected: Int, val retry: Boolean, val message: String?)

    // Stop flag, checked before each ride.
    @Volatile private var stopRequested = false

    // Serialises upload runs.
    private val lock = ReentrantLock()

    fun isRunning(): Boolean = lock.isLocked

    /** Asks a running upload to stop after the current ride. */
    fun requestStop() {
        stopRequested = true
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun consented(context: Context): Boolean = prefs(context).getBoolean("consent", false)

    /** True once the user has answered the upload question. */
    fun consentAsked(context: Context): Boolean = prefs(context).getBoolean("consent_asked", false)

    fun setConsent(context: Context, agreed: Boolean) {
        // Auto-upload follows the answer.
        prefs(context).edit()
            .putBoolean("consent", agreed)
            .putBoolean("consent_asked", true)
            .putBoolean("auto", agreed)
            .apply()
        UploadJob.schedule(context)
    }

    fun auto(context: Context): Boolean =
        consented(context) && prefs(context).getBoolean("auto", true)

    fun setAuto(context: Context, on: Boolean) {
        // apply() updates the in-memory value at once; only the disk write is deferred.
        prefs(context).edit().putBoolean("auto", on).apply()
        UploadJob.schedule(context)
    }

    /** The install id this phone reports to the server (created on demand). */
    fun installId(context: Context): String {
        ensureIdentity(context)
        // ensureIdentity has committed the id, so the lookup finds a value here.
        return prefs(context).getString("install_id", null)!!
    }

    /**
     * The first 8 characters of the UUID string, e.g. "1b4e28ba".
     */
    fun shortInstallId(context: Context): String = installId(context).take(8)

    /**
     * Synchronised on Upload, so two threads can't create two different identities.
     */
    @Synchronized
    private fun ensureIdentity(context: Context) {
        val prefs = prefs(context)
        // Both keys are written in one commit, so checking the id alone is enough.
        if (prefs.getString("install_id", null) != null) return
        val secretBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // 32 random bytes give 43 URL-safe characters without padding, usable in the Bearer header
        // as is.
        val secret = Base64.encodeToString(secretBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        // commit(): written synchronously before the secret is used.
        prefs.edit()
            .putString("install_id", UUID.randomUUID().toString())
            .putString("install_secret", secret)
            .commit()
    }

    private fun secret(context: Context): String {
        ensureIdentity(context)
        return prefs(context).getString("install_secret", null)!!
    }

    /** Upload state of a ride - from its upload.json, default WAITING. */
    fun status(ride: File): Status {
        val file = File(ride, STATE_FILE)
        if (!file.exists()) return Status(State.WAITING)
        return try {
            val obj = JSONObject(file.readText())
            Status(
                state = State.valueOf(obj.getString("state")),
                reason = obj.optString("reason", ""),
                appVersion = obj.optString("app_version", ""),
            )
        } catch (t: Throwable) {
            // An unreadable file or an unknown state name counts as WAITING, so the ride is
            // offered for upload again.
            Status(State.WAITING)
        }
    }

    private fun setStatus(context: Context, ride: File, state: State, reason: String = "", name: String? = null) {
        val obj = JSONObject().put("state", state.name).put("utc_ms", System.currentTimeMillis())
            .put("app_version", versionName(context))
        if (reason.isNotEmpty()) obj.put("reason", reason)
        if (name != null) obj.put("name", name)
        File(ride, STATE_FILE).writeText(obj.toString())
    }

    /** User-facing state line for a ride. */
    fun label(ride: File): String {
        val status = status(ride)
        return when (status.state) {
            State.UPLOADED -> "uploaded"
            State.REJECTED -> "not accepted: ${status.reason}"
            State.EMPTY -> "nothing to upload (too short)"
            State.WAITING -> if (isRecording(ride)) "recording" else "waiting to upload"
        }
    }

    private fun isRecording(ride: File): Boolean =
        RecorderState.recording && RecorderState.rideDir == ride

    /** Rides due to go up: not uploaded yet, or rejected by an older app version. */
    fun pending(context: Context): List<File> {
        val current = versionName(context)
        return Rides.list(context).filter { ride ->
            val status = status(ride)
            // The ride being recorded is held back until recording ends.
            !isRecording(ride) && (status.state == State.WAITING ||
                (status.state == State.REJECTED && status.appVersion != current))
        }
    }

    private fun versionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"

    /**
     * Uploads all pending rides in one sweep. Blocking - call from a worker
     * thread. [waitMs] 0 = bail out immediately when another run is active.
     * [progress] is called with (rides done, rides total).
     */
    fun uploadAll(context: Context, waitMs: Long = 0, progress: (done: Int, total: Int) -> Unit = { _, _ -> }): Summary {
        if (!consented(context)) {
            // No retry: nothing can go up until consent is given.
            return Summary(0, 0, false, "Uploading needs your consent first.")
        }
        // With waitMs 0 this returns at once when the lock is held; the result asks for a retry.
        if (!lock.tryLock(waitMs, TimeUnit.MILLISECONDS)) {
            return Summary(0, 0, true, "An upload is already running.")
        }
        // The flag is cleared only after the lock is taken, so a stop requested while no run holds
        // the lock is discarded.
        stopRequested = false
        try {
            return run(context, progress)
        } finally {
            lock.unlock()
        }
    }

    private fun run(context: Context, progress: (Int, Int) -> Unit): Summary {
        // One version probe per sweep; a too old app stops here with a message.
        checkServerVersion(context)?.let { return Summary(0, 0, false, it) }

        val pending = pending(context)
        var uploaded = 0
        var rejected = 0
        pending.forEachIndexed { index, ride ->
            if (stopRequested) return Summary(uploaded, rejected, true, null)
            // Reports before each ride; the call after the loop sends total/total. A stop returns
            // without that final call.
            progress(index, pending.size)
            // One zip per ride name in the cache dir, deleted after each ride.
            val zip = File(context.cacheDir, "upload-${ride.name}.zip")
            try {
                val rideId = runCatching { Exporter.packRide(ride, zip) }.getOrElse {
                    // A ride the exporter can't pack is rejected locally.
                    setStatus(context, ride, State.REJECTED, "can't be read on the phone")
                    rejected++
                    return@forEachIndexed
                }
                // A null id means the exporter found nothing to pack.
                if (rideId == null) {
                    setStatus(context, ride, State.EMPTY)
                    return@forEachIndexed
                }
                if (zip.length() > MAX_RIDE_BYTES) {
                    // Too large: skip the transfer and record the reason locally.
                    setStatus(context, ride, State.REJECTED, "too large to upload", name = rideId)
                    rejected++
                    return@forEachIndexed
                }
                val answer = try {
                    // Reads the whole zip into memory, up to MAX_RIDE_BYTES.
                    send(context, "POST", "/v1/rides/$rideId", zip.readBytes(), "application/zip")
                } catch (e: IOException) {
                    // Leaves this ride WAITING, ends the whole sweep and asks for a retry; later
                    // rides are not tried either.
                    return Summary(uploaded, rejected, true, "No connection to the server; will try again later.")
                }
                when (answer.code) {
                    200, 201 -> {
                        setStatus(context, ride, State.UPLOADED, name = rideId)
                        uploaded++
                    }
                    400, 413 -> {
                        // Permanent refusal: record locally and proceed to the
                        // next ride.
                        setStatus(context, ride, State.REJECTED, answer.reason, name = rideId)
                        rejected++
                    }
                    // Unlike 400/413, this ends the sweep without a retry, because every further
                    // ride would get the same refusal.
                    403 -> {
                        setStatus(context, ride, State.REJECTED, answer.reason, name = rideId)
                        return Summary(
                            uploaded, rejected + 1, false,
                            "The server doesn't accept uploads from this phone."
                        )
                    }
                    else -> {
                        // Any other answer: stop the sweep and let the
                        // scheduler try again later.
                        val msg = answer.reason.ifEmpty { "Server busy; will try again later." }
                        return Summary(uploaded, rejected, true, msg)
                    }
                }
            } finally {
                // Runs on every exit, including the early returns, so no zip stays in the cache.
                zip.delete()
            }
        }
        progress(pending.size, pending.size)
        // Map annotations after the rides; a failed push asks for a retry.
        val annotationsDone = uploadMapAnnotations(context)
        // Rides may have succeeded while retry is still true because only the annotations failed.
        return Summary(uploaded, rejected, !annotationsDone, null)
    }

    /**
     * Replaces the server's copy of this phone's map annotations with the
     * current set. Skipped when the content equals the last remembered push;
     * 400/403/413 answers are remembered too. Returns whether the server copy
     * is up to date; false on transient problems (no connection, other
     * answers).
     */
    private fun uploadMapAnnotations(context: Context): Boolean {
        val lines = Annotations.exportableMapLines(context)
        if (lines.isEmpty()) {
            // An empty set is not sent.
            return true
        }
        // Each line ends in "\n", e.g. ["a", "b"] becomes "a\nb\n".
        val csv = lines.joinToString("\n", postfix = "\n").toByteArray(Charsets.UTF_8)
        val sha = sha256(csv)
        if (prefs(context).getString("map_sha256", null) == sha) return true
        val answer = try {
            send(context, "PUT", "/v1/map-annotations", csv, "text/csv")
        } catch (e: IOException) {
            return false
        }
        // 400, 403 and 413 are remembered like a success, so unchanged content the server refused
        // is not sent again; any edit changes the hash and triggers a new push.
        if (answer.code !in setOf(200, 400, 403, 413)) return false
        prefs(context).edit().putString("map_sha256", sha).apply()
        return true
    }

    /**
     * Asks the server which app version it needs. Null = compatible, or the
     * server could not be reached, or the app version is unknown. Otherwise
     * a user-visible refusal message.
     */
    private fun checkServerVersion(context: Context): String? {
        val url = URL("$SERVER/v1/health")
        val minVersion = runCatching {
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            // The read timeout is the short connect timeout, since the health answer is small.
            conn.readTimeout = CONNECT_TIMEOUT_MS
            try {
                conn.inputStream.bufferedReader().readText().let { JSONObject(it).optString("min_app_version", "") }
            } finally {
                conn.disconnect()
            }
        }.getOrNull() ?: return null
        val current = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: return null
        // A missing min_app_version becomes "", which parses as [0], so no installed version
        // compares lower and the sweep proceeds. An unreachable server or a non-2xx answer also
        // yields null here, leaving the ride uploads to report their own errors.
        return if (compareVersions(current, minVersion) < 0) {
            "Please update the app to $minVersion or newer to upload rides."
        } else {
            null
        }
    }

    /** Dotted version comparison ("0.11.1" vs "0.9"); -1/0/1 like compareTo. */
    fun compareVersions(a: String, b: String): Int {
        // Non-numeric parts count as 0, so "1.2-beta" compares like "1.0". Missing parts are
        // padded with 0, so "1.0" equals "1": for "0.11.1" vs "0.9", 11 > 9 and the result is
        // positive.
        fun parts(v: String) = v.split('.').map { it.toIntOrNull() ?: 0 }
        val pa = parts(a)
        val pb = parts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val cmp = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (cmp != 0) return cmp
        }
        return 0
    }

    /**
     * DELETE /v1/install. Returns the ride count the server reports.
     * Throws IOException on refusal or no connection. On success the consent
     * and auto-upload are revoked locally, too.
     */
    fun deleteOnServer(context: Context): Int {
        val answer = send(context, "DELETE", "/v1/install", null, null)
        if (answer.code != 200) {
            throw IOException(answer.reason.ifEmpty { "Server answered ${answer.code}" })
        }
        prefs(context).edit().putBoolean("consent", false).putBoolean("auto", false)
            .remove("map_sha256").apply()
        UploadJob.schedule(context)
        return answer.json?.optInt("rides", 0) ?: 0
    }

    private class Answer(val code: Int, val json: JSONObject?) {
        val reason: String
            get() = json?.optString("reason", "") ?: ""
    }

    /** Sends one authenticated request. Throws IOException without connection. */
    private fun send(context: Context, method: String, path: String, body: ByteArray?, contentType: String?): Answer {
        val conn = URL(SERVER + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("X-Install-Id", installId(context))
            conn.setRequestProperty("Authorization", "Bearer ${secret(context)}")
            conn.setRequestProperty("X-App-Version", versionName(context))
            if (body != null) {
                // Fixed-length streaming; only for requests with a body.
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType)
                // Lowercase hex of the exact bytes written below, 64 characters.
                conn.setRequestProperty("X-Content-SHA256", sha256(body))
                // Without this the connection may buffer the whole body before sending. The size
                // is an Int, which holds the 100 MiB limit.
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            // The error body may be null or not JSON; then json is null and reason is "".
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            return Answer(code, json)
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
