/*
 * Shows a rating dialog for one location and appends the answers as one CSV row to a file through
 * Annotations.append. showForRide checks RecorderState for an active ride and a GPS fix, then
 * calls show with that fix and the ride's annotations.csv, counting each save in
 * RecorderState.annotations. show always builds the six SIMPLE questions and adds the detailed
 * widgets only when the stored "detailed" preference is on. On Save it assembles the fields in the
 * same column order as HEADER.
 */
package io.github.brimedex.sensorlogger

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.Locale

/**
 * The "How do you like cycling here?" annotation dialog, used while recording
 * ([showForRide]) or directly ([show]).
 *
 * Annotations are appended as timestamped CSV rows in the [HEADER] format:
 * `t_utc_ms,lat,lon,accuracy_m,source,overall,surface,condition,width,traffic,noise,path_type,surface_detail,sounds,note`.
 * Dialogs opened from a ride are tagged `source=ride`.
 */
object AnnotationPoll {
    /**
     * Fifteen columns: five location and source fields, six SIMPLE answers, then path_type,
     * surface_detail, sounds and note, which is the order show appends fields.
     */
    const val HEADER =
        "t_utc_ms,lat,lon,accuracy_m,source,overall,surface,condition,width," +
            "traffic,noise,path_type,surface_detail,sounds,note\n"

    /** A simple multiple choice; [codes] are written to the CSV in place of [options]. */
    class Question(
        val key: String,
        val title: String,
        val options: List<String>,
        val codes: List<String> = options,
    )

    /**
     * The list order sets the CSV column order, because show maps over it in sequence when
     * building the row.
     */
    val SIMPLE = listOf(
        Question("overall", "How do you like cycling here?", listOf("good", "ok", "bad")),
        Question("surface", "Surface",
            listOf("smooth paved",
                   "stones, cobbles, slabs",
                   "unpaved"),
            listOf("smooth", "stones", "unpaved")),
        Question("condition", "Condition of the surface", listOf("good", "ok", "bad")),
        Question("width", "Width you can ride on",
            listOf("narrow (< 1.5 m)", "medium", "wide (> 3 m)"),
            listOf("narrow", "medium", "wide")),
        Question("traffic", "Motor traffic next to you", listOf("none", "some", "heavy")),
        Question("noise", "Noise", listOf("quiet", "medium", "loud")),
    )

    /**
     * Each entry serves as both the label and the stored value and is written unquoted, so an
     * entry must never contain a comma.
     */
    val PATH_TYPES = listOf(
        "road with traffic", "quiet road", "cycle street", "painted cycle lane",
        "separate cycle path", "shared footway (in town)",
        "agricultural or forest track", "park path",
    )

    val SURFACES = listOf(
        "asphalt", "concrete slabs", "paving stones", "cobbles",
        "compacted gravel", "loose gravel", "dirt",
    )

    /**
     * Checked entries are joined with ";" and written unquoted, so no entry may contain ";" or
     * ",".
     */
    val SOUNDS = listOf("traffic", "nature", "industry", "construction", "people", "quiet")

    private const val PREFS = "poll"

    /**
     * Defaults to false when the key was never set.
     */
    fun detailed(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("detailed", false)

    fun setDetailed(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("detailed", on).apply()
    }

    /**
     * Annotates the rider's latest fix while recording and writes it into this
     * ride's own annotations.csv.
     */
    fun showForRide(activity: Activity, onSaved: () -> Unit) {
        val rideDir = RecorderState.rideDir
        val fix = RecorderState.lastFix
        // The ride check comes first, so a missing ride is reported even when no fix exists
        // either.
        if (!RecorderState.recording || rideDir == null) {
            Toast.makeText(activity, "Start a ride to annotate.", Toast.LENGTH_SHORT).show()
            return
        }
        if (fix == null) {
            Toast.makeText(activity, "Waiting for GPS; try again in a moment.", Toast.LENGTH_SHORT).show()
            return
        }
        // The fix array is read as latitude, longitude and accuracy in metres, matching show's
        // parameter order.
        show(
            activity, "Annotate this spot",
            fix[0], fix[1], fix[2], "ride", File(rideDir, "annotations.csv"),
        ) { RecorderState.annotations += 1; onSaved() }
    }

    /** One poll dialog; [onSaved] fires after a row is written to [target]. */
    fun show(
        activity: Activity,
        title: String,
        lat: Double,
        lon: Double,
        accuracyM: Double,
        source: String,
        target: File,
        onSaved: () -> Unit,
    ) {
        // Converts 16 dp to pixels. For example, a density of 2.75 gives 44 px.
        val dp = (16 * activity.resources.displayMetrics.density).toInt()
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp, 0, dp, 0)
        }

        fun heading(text: String) = TextView(activity).apply {
            this.text = text
            setPadding(0, dp, 0, dp / 4)
            textSize = 16f
        }

        // Button ids start at 1, so the third option gets id 3 and maps back to index 2 in picked.
        fun radios(options: List<String>, horizontal: Boolean): RadioGroup = RadioGroup(activity).apply {
            orientation = if (horizontal) RadioGroup.HORIZONTAL else RadioGroup.VERTICAL
            options.forEachIndexed { i, o ->
                addView(RadioButton(activity).apply { text = o; id = i + 1 })
            }
        }

        // With no selection, checkedRadioButtonId is -1, so the index is -2. getOrNull then
        // returns null, and the field is written empty.
        fun picked(group: RadioGroup, codes: List<String>): String =
            codes.getOrNull(group.checkedRadioButtonId - 1) ?: ""

        // The six simple questions, always shown.
        val simple = SIMPLE.map { q ->
            container.addView(heading(q.title))
            // Short option sets lay out horizontally; longer ones stack.
            val horizontal = q.options.all { it.length <= 8 }
            // Pairs each question with its group so that Save reads answers in SIMPLE order
            // through that question's codes.
            radios(q.options, horizontal).also { container.addView(it) }
                .let { group -> q to group }
        }

        // Read once when the dialog opens, so the Save handler writes the same set of columns that
        // was shown.
        val detailedFlag = detailed(activity)
        // Detailed fields, shown only in detailed mode.
        val pathGroup = radios(PATH_TYPES, horizontal = false)
        // These widgets are created even when not shown so the Save lambda can always refer to
        // them. Hidden ones stay unselected.
        val surfaceGroup = radios(SURFACES, horizontal = false)
        // In simple mode the boxes are never added, so none can be checked and the sounds field is
        // written empty.
        val soundBoxes = SOUNDS.map { s -> CheckBox(activity).apply { text = s } }
        val note = EditText(activity).apply { hint = "Note (optional)" }
        if (detailedFlag) {
            container.addView(heading("Type of way")); container.addView(pathGroup)
            container.addView(heading("Exact surface")); container.addView(surfaceGroup)
            container.addView(heading("What do you hear?"))
            soundBoxes.forEach { container.addView(it) }
            container.addView(heading("Note")); container.addView(note)
        }

        // Cancel only dismisses the dialog, writing no row and not calling onSaved.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(ScrollView(activity).apply { addView(container) })
            .setPositiveButton("Save") { _, _ ->
                val fields = mutableListOf(
                    System.currentTimeMillis().toString(),
                    String.format(Locale.US, "%.7f", lat),
                    String.format(Locale.US, "%.7f", lon),
                    String.format(Locale.US, "%.1f", accuracyM),
                    source,
                )
                // Five fixed fields plus six answers plus the four detailed fields below give
                // fifteen, matching HEADER.
                fields += simple.map { (q, group) -> picked(group, q.codes) }
                fields += if (detailedFlag) picked(pathGroup, PATH_TYPES) else ""
                fields += if (detailedFlag) picked(surfaceGroup, SURFACES) else ""
                fields += soundBoxes.filter { it.isChecked }.joinToString(";") { it.text }
                // The note is the only field quoted, since it is free text that may contain commas
                // or quotes.
                fields += csvQuote(note.text.toString())
                Annotations.append(target, fields.joinToString(","))
                Toast.makeText(activity, "Saved", Toast.LENGTH_SHORT).show()
                onSaved()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Flattens to one line and quotes for CSV; empty text stays an empty field. */
    private fun csvQuote(text: String): String {
        // Only '\n' is flattened. For example, the input say "hi" becomes "say ""hi""", with
        // commas kept inside the quotes.
        val one = text.replace('\n', ' ').trim()
        return if (one.isEmpty()) "" else "\"" + one.replace("\"", "\"\"") + "\""
    }
}
