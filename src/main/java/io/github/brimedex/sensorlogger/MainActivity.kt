package io.github.brimedex.sensorlogger

import android.app.Activity
import android.content.Intent
import android.os.Bundle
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

/**
 * The home screen: the rides, the bikes, the poll setting and the way to the map. Built in code,
 * like [AnnotationPoll]'s dialog.
 */
class MainActivity : Activity() {

    private lateinit var rides: LinearLayout
    private lateinit var bikes: RadioGroup
    private var dp = 0

    private val prefs get() = getSharedPreferences("main", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dp = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp, dp, dp, dp)
        }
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

        root.addView(heading("Rides"))
        rides = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { root.addView(it) }
        setContentView(ScrollView(this).apply { addView(root) })
        showBikes()
        // Each knows whether it is on, and leaves a job that is already pending alone.
        UploadJob.schedule(this)
        UpdateJob.schedule(this)
    }

    override fun onResume() {
        super.onResume()
        showRides()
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

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /** The bike ridden next: the one ticked in the list, remembered by its label. */
    private fun pickedBike(): Bikes.Bike? =
        prefs.getString("bike", null)?.let { label -> Bikes.list(this).firstOrNull { it.label == label } }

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
            })
        }
    }
}
