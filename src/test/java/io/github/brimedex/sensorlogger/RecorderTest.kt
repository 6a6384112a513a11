/*
 * Robolectric tests that drive MainActivity and RecorderService end to end. A ride starts the way
 * a rider starts one: tap the start button, answer the permission request, then build the service
 * from the intent the activity started. The test then feeds the ride sensor events, simulated
 * location fixes and a scripted audio source, and reads back the CSV files and meta.json left in
 * RecorderState.rideDir. RecorderState is read statically by both the service and the tests, so
 * clear() resets it after each test.
 */
package io.github.brimedex.sensorlogger

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.AlertDialog
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import io.github.brimedex.sensorlogger.core.RideName
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity that has been
     * created, started and resumed by setup().
     */
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(SensorManager::class.java)
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * This is a var because the first test recreates the activity after saving a bike, and later
     * taps must go to the new instance.
     */
    private var main = controller.get()

    @After fun clear() {
        // Without this reset, the next test would begin while a ride still counts as recording,
        // and would read audio from this test's source.
        RecorderState.recording = false
        ShadowAudioRecord.clearSource()
    }

    /** Taps "Start ride", grants [grant] as the rider would, and runs the service MainActivity started. */
    private fun startRide(vararg grant: String): ServiceController<RecorderService> {
        main.tap("Start ride")
        shadowOf(app).grantPermissions(*grant)
        val asked = shadowOf(main).lastRequestedPermission
        // IntArray(grant.size) is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // permission passed in is reported as granted.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(grant.size))
        // The shadow only records the service intent and does not run it. Building the service
        // from that intent and calling startCommand(0, 1) runs onCreate and onStartCommand with
        // flags 0 and start id 1.
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(RecorderService::class.java, intent).create().startCommand(0, 1)
    }

    /** A fix a second after the last one. */
    private fun fix(lat: Double, lon: Double) {
        // Advancing the looper clock by one second first makes successive fixes one second apart.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; altitude = 40.0; accuracy = 5f; speed = 5f
                // The fix is stamped 300 ms before the current time. The first GPS assertion
                // checks that the second column is exactly 300 less than the first.
                time = ShadowSystem.currentTimeMillis() - 300
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        // Idling the looper delivers the simulated location to the service's listener before the
        // helper returns.
        ShadowLooper.idleMainLooper()
    }

    private fun rows(name: String) = File(RecorderState.rideDir, name).readLines()
    private fun meta() = JSONObject(File(RecorderState.rideDir, Rides.META_FILE).readText())

    @Test fun aRideRecordsSensorsGpsAndSoundUntilStopped() {
        val types = intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE)
        types.forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
        var frames = 3
        // Each read fills the buffer with a 1 kHz sine of amplitude 8000 at 44100 Hz, restarting
        // at phase zero. After three reads it returns 0, so exactly three sound frames arrive, and
        // sound.csv ends with a header plus three rows.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                if (frames-- <= 0) return 0
                for (i in 0 until size) a[offset + i] = (8000 * sin(2 * PI * 1000 * i / 44100)).toInt().toShort()
                return size
            }
        })
        Bikes.save(app, listOf(Bikes.Bike("gravel", "Grey")))
        // The activity is recreated so that it reads the bike list saved just before. The label it
        // then shows is "Grey (gravel)", and the ride takes "gravel" as its bike_type.
        main = controller.recreate().get()
        main.tap("Grey (gravel)")
        val service = startRide(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO, POST_NOTIFICATIONS)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Before any fix or data has arrived, the status line shows the bike type, 0 GPS fixes, 0
        // KB and "recording".
        assertTrue(main.texts().contains("  ·  gravel  ·  0 GPS fixes  ·  0 KB\nrecording"))
        for (type in types) shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(type)).setTimestamp(SystemClock.elapsedRealtimeNanos())
            .setValues(floatArrayOf(1f, 2f, 3f)).build())
        // Latitude steps of 0.0027° are about 300 m, so the four fixes span roughly 900 m.
        for (i in 0..3) fix(52.5 + i * 0.0027, 13.4)
        // Audio is read off the main thread, so the test polls until all three frames are counted.
        waitFor { RecorderState.soundFrames == 3L }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Every fix carries speed 5 m/s and accuracy 5 m, and 5 × 3.6 gives the 18 km/h shown.
        assertTrue(main.texts().contains("GPS: 4 fixes, ±5 m, 18 km/h"))
        main.tap("Stop ride")
        val dir = RecorderState.rideDir!!
        // Stopping is only recorded by the shadow, so the test destroys the service itself before
        // reading the ride's files.
        assertEquals(RecorderService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()

        assertFalse(RecorderState.recording)
        val meta = meta()
        assertEquals("gravel", meta.getString("bike_type"))
        assertTrue(meta.getBoolean("sensor_clock_checked") && meta.getLong("stopped_utc_ms") > meta.getLong("started_utc_ms"))
        // The trim radii are only checked to lie between 150 m and 250 m.
        for (key in listOf("trim_start_m", "trim_end_m")) assertTrue(meta.getDouble(key) in 150.0..250.0)
        assertEquals(4, meta.getString("name_suffix").length)
        assertEquals("t_utc_ms,x,y,z", rows(Rides.GYRO_FILE)[0])
        assertTrue(rows(Rides.ACCEL_FILE)[1].endsWith(",1.0,2.0,3.0"))
        assertTrue(rows(Rides.PRESSURE_FILE)[1].matches(Regex("\\d+\\.\\d,1\\.0")))
        val gps = rows(Rides.GPS_FILE).drop(1).map { it.split(',') }
        assertEquals(4, gps.size)
        assertEquals(gps[0][0].toLong() - 300, gps[0][1].toLong())
        // The columns after the two times are lat, lon, alt, accuracy and speed, written exactly
        // as the fix carried them.
        assertEquals(listOf("52.5", "13.4", "40.0", "5.0", "5.0"), gps[0].drop(2))
        val sound = rows(Rides.SOUND_FILE)
        assertTrue(sound[0].startsWith("t_utc_ms,laeq_db,50,63,80,"))
        assertEquals(4, sound.size)
        // The first and last fixes lie within the trim radius; the ride is kept from the second.
        assertEquals(RideName.of(gps[1][0].toLong(), meta.getString("name_suffix")),
            Exporter.packRide(dir, File(app.cacheDir, "ride.zip")))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After packing, the activity lists this ride using the same text Rides.describe gives for
        // its folder.
        assertTrue(main.texts().contains(Rides.describe(dir)))
    }

    @Test fun aRideStopsItselfAfterTenMinutesInOnePlace() {
        startRide(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        fix(52.5, 13.4)
        // This captures the time of the first fix. The second fix is only about 33 m away, so it
        // does not move the still-since anchor, and meta.json must report this first time.
        val still = ShadowSystem.currentTimeMillis()
        fix(52.5003, 13.4)
        // Nine minutes and a second after the anchor the ride still runs. Two minutes later, past
        // ten minutes, it has stopped by itself.
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES)
        assertTrue(RecorderState.recording)
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        assertFalse(RecorderState.recording)
        assertEquals(still, meta().getLong("still_since_utc_ms"))
        // RECORD_AUDIO was not granted here, so no sound file is written and the status reports
        // the missing microphone permission.
        assertFalse(File(RecorderState.rideDir, Rides.SOUND_FILE).exists())
        val status = main.texts()
        assertTrue(status.contains("No microphone permission") && status.contains("stopped on its own"))
    }

    @Test fun annotatingDuringARideWritesToTheRide() {
        startRide(ACCESS_FINE_LOCATION)
        main.tap("Annotate")
        // Without any fix, Annotate only shows a toast and opens no dialog.
        assertEquals("Waiting for GPS; try again in a moment.", ShadowToast.getTextOfLatestToast())
        fix(52.5, 13.4)
        main.tap("Annotate")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.tap("good")
        dialog.tap("Save")
        // The row holds lat and lon to seven decimals, the fix accuracy, the source "ride" and the
        // chosen label "good".
        assertTrue(rows(Rides.ANNOTATIONS_FILE)[1].contains(",52.5000000,13.4000000,5.0,ride,good,"))
        assertTrue(main.texts().contains("Annotations: 1"))
    }

    @Test fun withoutLocationNoRideStarts() {
        main.tap("Start ride")
        val asked = shadowOf(main).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED, given for all four requested permissions.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(4) { -1 })
        assertEquals("A ride needs the location permission.", ShadowToast.getTextOfLatestToast())
        // Even when started directly, without permission, the service records nothing and leaves
        // an error in RecorderState.
        Robolectric.buildService(RecorderService::class.java).create().startCommand(0, 1)
        assertFalse(RecorderState.recording)
        assertTrue(RecorderState.error!!.startsWith("A ride needs the location permission"))
    }
}
