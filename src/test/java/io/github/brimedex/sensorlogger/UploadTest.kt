/*
 * Robolectric tests of uploading. Before each test the sensorlogger.server property points at
 * StubServer.shared, and the test then inspects the files its process wrote under the app's
 * install id. Ride folders come from the TestRides helpers. Upload jobs are taken from
 * JobScheduler and run by hand, and their outcome is read from notification 2. Further tests cover
 * the fallback when the scheduler refuses a user-initiated job, deleting server data from the
 * button, and the branches of Upload.uploadAll: a required newer app version, no listener on the
 * port, an install id registered under another secret, and retrying a refusal made under an older
 * version.
 */
package io.github.brimedex.sensorlogger

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.widget.CheckBox
import io.github.brimedex.sensorlogger.core.RideName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowJobScheduler
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer.shared
    private val row = "1,53.0,14.0,0.0,map,good,,,,,,,,,"

    @Before fun pointAtTheStandIn() {
        System.setProperty("sensorlogger.server", server.url)
    }

    /**
     * The server keeps each install's data under a folder named by its install id.
     */
    private fun home() = File(server.folder, Upload.installId(app))

    /** Runs the pending upload job [id] as the system would, until it finishes; returns its notification text. */
    private fun runJob(id: Int): String {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // The job must already be pending. Cancelling it leaves the test as the only runner.
        val info = scheduler.getPendingJob(id)!!
        scheduler.cancel(id)
        // The parameters carry the job's extras and its expedited and user-initiated flags, so the
        // job sees what the scheduler would hand it.
        val params = JobParameters(null, null, id, info.extras, null, null, 0, false,
            info.isExpedited, info.isUserInitiated, null, null, null)
        val job = Robolectric.buildService(UploadJob::class.java).create().get()
        // true means the job goes on working elsewhere, so the test waits on the shadow's finished
        // flag.
        assertTrue(job.onStartJob(params))
        waitFor { shadowOf(job).isJobFinished }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        return "${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }

    @Test fun consentUploadNowAndTheJobRun() {
        val kept = longRide(app, "20260801-100000")
        // A ride with only two fixes is labelled too short, and nothing is sent for it.
        val short = ride(app, "20260801-120000", track(52.5, 13.4, 2))
        Annotations.append(Annotations.mapFile(app), row)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).tap("Upload")
        assertTrue((main.withText("Upload automatically") as CheckBox).isChecked)
        main.tap("Upload now")
        // Only the long ride is uploaded.
        assertEquals("1 uploaded", runJob(3))
        // Eight fixes one second apart, trimmed to start at the third fix, give a ride name built
        // from T0 + 2000 and the suffix "abcd".
        assertTrue(File(home(), "rides/${RideName.of(T0 + 2000, "abcd")}.zip").exists())
        assertEquals("uploaded", Upload.label(kept))
        assertEquals("nothing to upload (too short)", Upload.label(short))
        val spots = File(home(), "map_annotations.csv")
        // The server stores the body as sent: the header followed by the one row.
        assertEquals(AnnotationPoll.HEADER + row + "\n", spots.readText())
        // Unchanged spots are not sent again.
        spots.delete()
        main.tap("Upload now")
        assertEquals("Nothing new to upload.", runJob(3))
        // Deleting the server's copy shows that the second run sent nothing.
        assertFalse(spots.exists())
    }

    /** A system that refuses user-initiated jobs by its result code, as when quota is used up. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class RefusingUserInitiated : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        /**
         * Combined with failExpeditedJob(true), this refuses both user-initiated and expedited
         * scheduling, so uploadNow must fall back to a plain job under the same id 3.
         */
        @Implementation override fun schedule(job: JobInfo) =
            if (job.isUserInitiated) JobScheduler.RESULT_FAILURE else super.schedule(job)
    }

    @Config(shadows = [RefusingUserInitiated::class])
    @Test fun uploadNowFallsBackWhenTheSystemRefuses() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        shadowOf(scheduler).failExpeditedJob(true)
        UploadJob.uploadNow(app)
        val job = scheduler.getPendingJob(3)!!
        assertFalse(job.isUserInitiated || job.isExpedited)
    }

    @Test fun deleteFromTheButton() {
        Upload.setConsent(app, true)
        longRide(app, "20260801-100000")
        Upload.uploadAll(app)
        assertTrue(home().exists())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // withText throws if no text matches, so this line checks that the short install id is
        // shown.
        main.withText("Install id: ${Upload.shortInstallId(app)}")
        main.tap("Delete my data on the server")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).tap("Delete")
        // The delete runs off the main thread. The server replies with the count of ride zips it
        // removed, here one.
        main.waitForText("The server deleted your data: 1 rides.")
        assertFalse(home().exists())
        // Deleting also turns the upload consent off.
        assertFalse((main.withText("Upload my rides to the project") as CheckBox).isChecked)
    }

    @Test fun theBranchesTheSweepRestsOn() {
        Upload.setConsent(app, true)
        val ride = longRide(app, "20260801-100000")
        StubServer("--min-app-version", "0.11.1").use { newer ->
            System.setProperty("sensorlogger.server", newer.url)
            val summary = Upload.uploadAll(app)
            assertEquals("Please update the app to 0.11.1 or newer to upload rides.", summary.message)
            // The server creates the install folder on the first authenticated call. Its absence
            // shows the app stopped after the unauthenticated health check.
            assertFalse(summary.retry || File(newer.folder, Upload.installId(app)).exists())
        }
        // The port is closed as soon as it has been chosen, so the connection fails. That counts
        // as a reason to retry, and the ride stays waiting.
        System.setProperty("sensorlogger.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        assertTrue(Upload.uploadAll(app).retry)
        assertEquals("waiting to upload", Upload.label(ride))

        // Another phone took this install id first: the ride is refused with the server's reason.
        System.setProperty("sensorlogger.server", server.url)
        (URL(server.url + "/v1/map-annotations").openConnection() as HttpURLConnection).apply {
            // This empty PUT is the first authenticated call for the app's install id, so it
            // registers the secret "another". The app's own secret then gets a 403.
            requestMethod = "PUT"; doOutput = true
            setRequestProperty("X-Install-Id", Upload.installId(app))
            setRequestProperty("Authorization", "Bearer another")
            outputStream.close()
            assertEquals(200, responseCode)
        }
        val refused = Upload.uploadAll(app)
        assertFalse(refused.retry)
        assertEquals(1, refused.rejected)
        // The label carries the reason text the server sent in its refusal.
        assertEquals("not accepted: wrong secret for this install", Upload.label(ride))

        // A refusal under an older app version is tried again.
        File(ride, "upload.json").writeText("""{"state": "REJECTED", "reason": "old", "app_version": "0.0.9"}""")
        // The upload.json written on the line above records the refusal as made under app version
        // 0.0.9, and the ride counts as pending again.
        assertEquals(listOf(ride), Upload.pending(app))
        // The comparison is numeric per component, so 11 beats 9. The next line shows that "1.0"
        // and "1" compare equal.
        assertTrue(Upload.compareVersions("0.11.1", "0.9") > 0)
        assertEquals(0, Upload.compareVersions("1.0", "1"))
    }
}
