package io.github.brimedex.sensorlogger

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.Locale

/**
 * The home screen: the ride controls and their live status, the rides, the bikes, the poll setting
 * and the way to the map. Built in code, like [AnnotationPoll]'s dialog.
 */
class MainActivity : Activity() {

    private companion object {
        const val REQUEST_RIDE = 1
        // A ride needs location; without the microphone it records no sound.
        val RIDE_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS)
    }

    private lateinit var rides: LinearLayout
    private lateinit var bikes: RadioGroup
    private lateinit var rideButton: Button
    private lateinit var status: TextView
    private lateinit var exportStatus: TextView
    private lateinit var consent: CheckBox
    private lateinit var autoUpload: CheckBox
    private lateinit var uploadNow: Button
    private lateinit var uploadInfo: TextView
    private lateinit var deleteResult: TextView
    private lateinit var updateButton: Button
    private var dp = 0
    private var wasRecording = false
    private val handler = Handler(Looper.getMainLooper())
    private val ticker = object : Runnable {
        override fun run() {
            showStatus()
            showUpload()
            handler.postDelayed(this, 1000)
        }
    }

    private val prefs get() = getSharedPreferences("main", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dp = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp, dp, dp, dp)
        }
        updateButton = button("") { Updater.available(this)?.let { Updater.offer(this, it) } }.also { root.addView(it) }
        rideButton = button("Start ride") { startOrStopRide() }.also { root.addView(it) }
        root.addView(button("Annotate") { AnnotationPoll.showForRide(this) { showStatus() } })
        status = TextView(this).also { root.addView(it) }
        root.addView(button("Map") { startActivity(Intent(this, MapActivity::class.java)) })
        root.addView(CheckBox(this).apply {
            text = "Detailed poll"
            isChecked = AnnotationPoll.detailed(context)
            setOnCheckedChangeListener { _, on -> AnnotationPoll.setDetailed(context, on) }
        })

        root.addView(heading("Bikes"))
        bikes = RadioGroup(this).also { root.addView(it) }
        val type = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, Bikes.TYPES)
        }
        val name = EditText(this).apply { hint = "Name (optional)" }
        root.addView(type)
        root.addView(name)
        root.addView(button("Add bike") {
            val bike = Bikes.Bike(Bikes.TYPES[type.selectedItemPosition], name.text.toString().trim())
            Bikes.save(this, Bikes.list(this) + bike)
            name.text.clear()
            showBikes()
        })
        root.addView(button("Remove bike") {
            val bike = pickedBike()
            if (bike == null) toast("Tick the bike to remove.")
            else { Bikes.save(this, Bikes.list(this) - bike); showBikes() }
        })

        root.addView(heading("Upload"))
        consent = CheckBox(this).apply {
            text = "Upload my rides to the project"
            setOnCheckedChangeListener { _, on -> if (on != Upload.consented(context)) answerConsent(on) }
        }.also { root.addView(it) }
        autoUpload = CheckBox(this).apply {
            text = "Upload automatically"
            setOnCheckedChangeListener { _, on -> if (on != Upload.auto(context)) Upload.setAuto(context, on) }
        }.also { root.addView(it) }
        uploadNow = button("Upload now") { UploadJob.uploadNow(this) }.also { root.addView(it) }
        root.addView(button("Delete my data on the server") { confirmDelete() })
        deleteResult = TextView(this).also { root.addView(it) }
        uploadInfo = TextView(this).also { root.addView(it) }

        root.addView(heading("Rides"))
        root.addView(button("Export all rides") { exportAll() })
        exportStatus = TextView(this).also { root.addView(it) }
        rides = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { root.addView(it) }
        setContentView(ScrollView(this).apply { addView(root) })
        showBikes()
        showUpload()
        if (!Upload.consentAsked(this)) {
            AlertDialog.Builder(this)
                .setTitle("Share your rides?")
                .setMessage("Finished rides can go to the project server, trimmed at both ends so " +
                    "that your start and destination stay private. You can change this below at any time.")
                .setPositiveButton("Upload") { _, _ -> answerConsent(true) }
                .setNegativeButton("Don't upload") { _, _ -> answerConsent(false) }
                .setCancelable(false)
                .show()
        }
        // A failed check stays silent; the daily job tries again.
        if (Updater.checkDue(this)) {
            background({ Updater.check(this) }) { found -> found.getOrNull()?.let { Updater.offer(this, it) }; showUpdate() }
        }
        offerFrom(intent)
        // Each knows whether it is on, and leaves a job that is already pending alone.
        UploadJob.schedule(this)
        UpdateJob.schedule(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        offerFrom(intent)
    }

    /** The update notification's intent asks to offer the update it announced. */
    private fun offerFrom(intent: Intent) {
        if (intent.getBooleanExtra(UpdateJob.EXTRA_SHOW_UPDATE, false)) Updater.available(this)?.let { Updater.offer(this, it) }
    }

    override fun onResume() {
        super.onResume()
        showRides()
        showUpdate()
        // Back from allowing installs from this app: the update carries on.
        if (Updater.awaitingPermission && packageManager.canRequestPackageInstalls()) {
            Updater.awaitingPermission = false
            Updater.available(this)?.let { Updater.install(this, it) }
        }
        handler.post(ticker)
    }

    override fun onPause() {
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    private fun startOrStopRide() {
        if (RecorderState.recording) {
            stopService(Intent(this, RecorderService::class.java))
            return
        }
        val missing = RIDE_PERMISSIONS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) startRide() else requestPermissions(missing.toTypedArray(), REQUEST_RIDE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_RIDE) return
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) startRide()
        else toast("A ride needs the location permission.")
    }

    private fun startRide() {
        startForegroundService(Intent(this, RecorderService::class.java)
            .putExtra(RecorderService.EXTRA_BIKE_TYPE, pickedBike()?.type ?: "unknown"))
    }

    private fun showStatus() {
        val s = RecorderState
        // A ride started or ended: its line in the list changes.
        if (s.recording != wasRecording) showRides()
        wasRecording = s.recording
        rideButton.text = if (s.recording) "Stop ride" else "Start ride"
        fun num(v: Double) = if (v.isNaN()) "–" else String.format(Locale.US, "%.0f", v)
        status.text = buildList {
            if (s.recording) {
                add("Recording ${s.rideDir?.name}")
                add("Samples: accelerometer ${s.accelSamples}, gyroscope ${s.gyroSamples}, pressure ${s.pressureSamples}")
                add("GPS: ${s.gpsFixes} fixes, ±${num(s.lastGpsAccuracyM.toDouble())} m, ${num(s.lastSpeedKmh.toDouble())} km/h")
                add("Sound: ${s.soundFrames} frames, LAeq ${num(s.lastLaeqDb)} dB")
                add("Annotations: ${s.annotations}")
            } else {
                add("Not recording")
            }
            s.error?.let { add(it) }
            if (s.autoStopped) add("The last ride stopped on its own after ten minutes in one place.")
        }.joinToString("\n")
    }

    private fun heading(text: String) = TextView(this).apply {
        this.text = text
        textSize = 18f
        setPadding(0, dp, 0, dp / 4)
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        setOnClickListener { onClick() }
    }

    /** Runs [work] on a worker thread and hands its outcome to [done] on the main thread. */
    private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) =
        Thread { val result = runCatching(work); runOnUiThread { done(result) } }.start()

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /** The bike ridden next: the one ticked in the list, remembered by its label. */
    private fun pickedBike(): Bikes.Bike? =
        prefs.getString("bike", null)?.let { label -> Bikes.list(this).firstOrNull { it.label == label } }

    private fun showUpdate() {
        val info = Updater.available(this)
        updateButton.visibility = if (info == null) View.GONE else View.VISIBLE
        updateButton.text = "Update to ${info?.versionName}"
    }

    private fun answerConsent(agreed: Boolean) {
        Upload.setConsent(this, agreed)
        showUpload()
    }

    private fun showUpload() {
        val agreed = Upload.consented(this)
        consent.isChecked = agreed
        autoUpload.isChecked = Upload.auto(this)
        autoUpload.isEnabled = agreed
        uploadNow.isEnabled = agreed
        uploadInfo.text = "Install id: ${Upload.shortInstallId(this)}" +
            if (Upload.isRunning()) "\nAn upload is running…" else ""
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setMessage("Delete every ride and spot this phone has uploaded from the server, and stop uploading?")
            .setPositiveButton("Delete") { _, _ ->
                background({ Upload.deleteOnServer(this) }) { outcome ->
                    deleteResult.text = outcome.fold({ "The server deleted your data: $it rides." }) { "Not deleted: ${it.message}" }
                    showUpload()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showBikes() {
        bikes.setOnCheckedChangeListener(null)
        bikes.removeAllViews()
        val picked = pickedBike()
        // Ids start at 1, as in AnnotationPoll: an empty group reports -1.
        val list = Bikes.list(this)
        list.forEachIndexed { i, bike ->
            bikes.addView(RadioButton(this).apply { text = bike.label; id = i + 1; isChecked = bike == picked })
        }
        bikes.setOnCheckedChangeListener { _, id ->
            list.getOrNull(id - 1)?.let { prefs.edit().putString("bike", it.label).apply() }
        }
    }

    private fun showRides() {
        rides.removeAllViews()
        for (ride in Rides.list(this)) {
            rides.addView(TextView(this).apply {
                text = Rides.describe(ride)
                setPadding(0, dp / 2, 0, dp / 2)
                setOnClickListener { offerRide(ride) }
            })
        }
    }

    /** Every finished ride, privacy-trimmed, into one zip in Downloads/BikeSensorLogger. */
    private fun exportAll() {
        val finished = Rides.list(this).filterNot { RecorderState.recording && it == RecorderState.rideDir }
        exportStatus.text = "Exporting…"
        background({
            Exporter.export(this, finished) { done, total ->
                runOnUiThread { exportStatus.text = "Exporting ${minOf(done + 1, total)} of $total…" }
            }
        }) { outcome ->
            exportStatus.text = outcome.fold({
                if (it.exported == 0) "Nothing could be exported (${it.skipped} skipped)."
                else "${it.exported} exported to Downloads/BikeSensorLogger/${it.fileName}, ${it.skipped} skipped."
            }) { "Export failed: ${it.message}" }
        }
    }

    private fun offerRide(ride: File) {
        AlertDialog.Builder(this)
            .setTitle(ride.name)
            .setPositiveButton("Export GPX") { _, _ -> exportGpx(ride) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun exportGpx(ride: File) = background({ GpxExporter.export(this, ride) }) { outcome ->
        exportStatus.text = outcome.fold({
            if (it == null) "Ride ${ride.name} has no GPS track." else "Saved Downloads/BikeSensorLogger/${it.fileName}"
        }) { "Export failed: ${it.message}" }
    }
}
