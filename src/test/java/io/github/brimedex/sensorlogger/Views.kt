package io.github.brimedex.sensorlogger

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowLooper

/** Every view under [root], depth first. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The view showing exactly [text] on this screen. */
fun View.withText(text: String): TextView =
    views(this).filterIsInstance<TextView>().first { it.text.toString() == text }

fun Activity.withText(text: String) = window.decorView.withText(text)

fun Activity.texts(): String = views(window.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }

/** Taps the control labelled [text] and lets the main looper run what it posted. */
fun Activity.tap(text: String) {
    withText(text).performClick()
    ShadowLooper.idleMainLooper()
}

fun AlertDialog.tap(text: String) {
    window!!.decorView.withText(text).performClick()
    ShadowLooper.idleMainLooper()
}

/** Runs the main looper until [done] holds, for work handed to a worker thread. */
fun waitFor(what: () -> String = { "" }, done: () -> Boolean) {
    // System.nanoTime() here is Robolectric's clock, which stands still: count the waits instead.
    repeat(1000) {
        if (done()) return
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
    }
    throw AssertionError("timed out: " + what())
}

/** Waits until the screen shows [text] somewhere. */
fun Activity.waitForText(text: String) = waitFor({ texts() }) { texts().contains(text) }
