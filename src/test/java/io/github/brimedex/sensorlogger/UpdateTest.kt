/*
 * Robolectric tests of the update path. The system property sensorlogger.latest points the app at
 * latest.json on a StubServer process that serves target/update. Tests then go through the offer
 * dialog, the PackageInstaller session with its result broadcast to UpdateReceiver, the job that
 * posts a notification, and Updater.check and Updater.install called directly. Before each test
 * the shadow clock moves on seven hours so that the app checks again.
 */
package io.github.brimedex.sensorlogger

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    private companion object {
        /** The stand-in serving the update folder the build made. */
        val site by lazy { StubServer("--updates", "target/update") }
    }

    @Before fun pointAtTheSite() {
        // This is reset before every test because theBranchesOfCheckAndInstall points the property
        // at its own server.
        System.setProperty("sensorlogger.latest", site.url + "/updates/latest.json")
        // The last check is more than six hours ago.
        ShadowSystemClock.advanceBy(Duration.ofHours(7))
    }

    /**
     * Returns null both when no dialog exists and when the latest dialog is not the offer for
     * 0.2.0.
     */
    private fun offer(): AlertDialog? = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)
        ?.takeIf { shadowOf(it).title == "Update to 0.2.0" }

    /** The callback Updater hands the installer session; null until it was made. */
    private fun callback(flags: Int = 0): PendingIntent? =
        PendingIntent.getBroadcast(app, 0, Intent(app, UpdateReceiver::class.java), flags or PendingIntent.FLAG_MUTABLE)

    @Test fun openingTheAppOffersTheNewerVersion() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The check runs on a worker thread and its dialog is posted to the main looper, so the
        // test has to poll.
        waitFor { offer() != null }
        assertTrue(shadowOf(offer()).message.contains("A stand-in update built from this app's manifest"))
        assertTrue(main.withText("Update to 0.2.0").isShown)
    }

    @Test fun installFromTheOffer() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { offer() != null }
        // Installs cannot be requested yet, so Install first asks for the unknown-sources
        // permission, and "Open settings" starts that settings screen.
        offer()!!.tap("Install")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).tap("Open settings")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(controller.get()).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once the permission is granted, pausing and resuming lets the activity carry on with the
        // install when it resumes.
        controller.pause().resume()
        // Verified and handed to the installer: the progress dialog closes once the session is committed.
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        waitFor { !progress.isShowing }
        // Robolectric's installer answers the commit at once, with no status; the answers below are the system's.
        assertTrue(callback(PendingIntent.FLAG_NO_CREATE) != null)
        assertEquals(1, app.packageManager.packageInstaller.mySessions.size)
        // The APK is kept under cacheDir/update while the session is open.
        assertTrue(File(app.cacheDir, "update/sensorlogger-0.2.0.apk").exists())
        // The installer answers through the callback, as the system does.
        callback()!!.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "storage full"))
        // The broadcast is delivered on the main looper, and its toast appears only after idling.
        ShadowLooper.idleMainLooper()
        assertEquals("Update not installed: storage full", ShadowToast.getTextOfLatestToast())
        callback()!!.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        ShadowLooper.idleMainLooper()
        // After success the whole update folder in the cache is removed.
        assertFalse(File(app.cacheDir, "update").exists())
    }

    @Test fun theDailyJobNotifiesOncePerVersion() {
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)
        fun runJob() {
            val job = Robolectric.buildService(UpdateJob::class.java).create().get()
            // The job is handed job id 4. Its notification is read back under id 3.
            job.onStartJob(JobParameters(null, null, 4, null, null, null, 0, false, false, false, null, null, null))
            waitFor { shadowOf(job).isJobFinished }
        }
        runJob()
        val notice = notifications.getNotification(3)
        assertEquals("Update available", notice.extras.getCharSequence(Notification.EXTRA_TITLE))
        manager.cancelAll()
        runJob()
        // A second run for the same version posts nothing again, even after the first notification
        // was cancelled.
        assertNull(notifications.getNotification(3))
        // The activity opened from the notification's content intent shows the offer. The
        // assertion does not wait for it.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(notice.contentIntent).savedIntent).setup()
        assertTrue(offer() != null)
    }

    @Test fun theBranchesOfCheckAndInstall() {
        val folder = Files.createTempDirectory("updates").toFile()
        File("target/update/sensorlogger-0.2.0.apk").copyTo(File(folder, "next.apk"))
        fun latest(code: Int, apk: String) = File(folder, "latest.json").writeText(
            """{"versionCode": $code, "versionName": "0.2.0", "apk": "$apk", "sha256": "${"0".repeat(64)}"}""")
        StubServer("--updates", folder.path).use { other ->
            System.setProperty("sensorlogger.latest", other.url + "/updates/latest.json")
            // The installed version is not offered again.
            latest(1, "next.apk")
            // The manifest's versionCode 1 is taken as the installed version, so check returns
            // null.
            assertNull(Updater.check(app))
            latest(2, "next.apk")
            val damaged = Updater.check(app)!!
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // The download is expected to fail verification, which the toast reports as a damaged
            // download.
            Updater.install(Robolectric.buildActivity(MainActivity::class.java).setup().get(), damaged)
            // The first lambda only supplies the latest toast for the timeout message.
            waitFor({ "${ShadowToast.getTextOfLatestToast()}" }) {
                ShadowToast.getTextOfLatestToast() == "Update failed: the download is damaged; try again"
            }
            // A file name that is not a bare .apk is refused, and the stored manifest stays.
            latest(3, "../next.apk")
            assertThrows(IllegalArgumentException::class.java) { Updater.check(app) }
            // available() still returns the manifest stored by the versionCode 2 check, because
            // the refused check stored nothing.
            assertEquals(2L, Updater.available(app)!!.versionCode)
        }
    }
}
