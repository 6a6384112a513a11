package io.github.brimedex.sensorlogger

import android.app.AlertDialog
import android.app.job.JobScheduler
import android.content.Context
import android.webkit.WebView
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun startSchedulesTheBackgroundJobs() {
        Upload.setConsent(context, true)
        val scheduler = context.getSystemService(JobScheduler::class.java)
        scheduler.cancelAll()
        start()
        // Catch-up and periodic upload (consent given), and the daily update check.
        assertEquals(setOf(1, 2, 4), scheduler.allPendingJobs.map { it.id }.toSet())
    }

    @Test fun ridesAreListedWithTheirSummary() {
        val ride = ride(context, "20260801-100000", track(52.5, 13.4, 3), bike = "gravel")
        val text = start().texts()
        assertTrue(text, text.contains(Rides.describe(ride)))
        assertTrue(text.contains("gravel  ·  3 GPS fixes"))
    }

    @Test fun aBikeAddedStaysAfterARestart() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        views(main.window.decorView).filterIsInstance<Spinner>().single().setSelection(Bikes.TYPES.indexOf("mountain"))
        views(main.window.decorView).filterIsInstance<android.widget.EditText>().single().setText("Blue")
        main.tap("Add bike")
        main.tap("Blue (mountain)")
        val again = controller.recreate().get()
        assertTrue((again.withText("Blue (mountain)") as android.widget.RadioButton).isChecked)
        again.tap("Remove bike")
        assertEquals(emptyList<Bikes.Bike>(), Bikes.list(context))
    }

    @Test fun theDetailedCheckboxTurnsOnThePollsDetailedFields() {
        val main = start()
        main.tap("Detailed poll")
        AnnotationPoll.show(main, "Spot", 52.0, 13.0, 5.0, "map", File(context.filesDir, "a.csv")) {}
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.window!!.decorView.withText("Type of way")
    }

    @Test fun theMapShowsTracksAndSpotsAndTakesANewSpot() {
        ride(context, "20260801-100000", track(52.5, 13.4, 6))
        Annotations.append(Annotations.mapFile(context), "1,52.6000000,13.5000000,0.0,map,good,,,,,,,,,")
        val main = start()
        main.tap("Map")
        val intent = shadowOf(main).nextStartedActivity
        val map = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
        val web = shadowOf(views(map.window.decorView).filterIsInstance<WebView>().single())
        val page = web.lastLoadDataWithBaseURL.data
        assertTrue(page.contains("[[52.5,13.4],[52.5,13.41]]") && page.contains("\"lat\":52.6"))
        assertTrue(page.contains("overall: good"))

        val bridge = web.getJavascriptInterface("Android")
        bridge.javaClass.getMethod("annotate", Double::class.java, Double::class.java)
            .apply { isAccessible = true }.invoke(bridge, 52.7, 13.6)
        ShadowLooper.idleMainLooper()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.tap("bad")
        dialog.tap("Save")
        val rows = Annotations.mapFile(context).readLines()
        assertEquals(3, rows.size)
        assertTrue(rows[2].contains(",52.7000000,13.6000000,0.0,map,bad,"))
        assertTrue(web.lastEvaluatedJavascript.startsWith("addSpot({\"lat\":52.7"))
    }
}
