package com.zenritro.rofrost.views

import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TextView
import com.zenritro.rofrost.R
import com.zenritro.rofrost.utils.Defaults
import kotlinx.android.synthetic.main.activity_library.*
import unnamed.rt

/**
 * The saved jobs, grouped by day with the newest on top. A tap shows a job, a long press offers to
 * delete it.
 */
class LibraryActivity : RofrostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here also shows the list as it is after returning from a shown job.
        updateControls()
    }

    fun updateControls() {
        libraryList.removeAllViews()
        for (group in Defaults.getAllItemsGrouped(this)) {
            val heading = TextView(this)
            heading.text = DateFormat.getMediumDateFormat(this).format(group.dateTime.toDate())
            heading.textSize = rt.fontSizeHeading1
            libraryList.addView(heading)

            for (item in group.children) {
                val row = TextView(this)
                row.text = DateFormat.getTimeFormat(this).format(item.startTime.toDate()) + "\u2003" +
                        item.machine.NameShort() + "\u2003" + item.diameter.NameForTable()
                row.textSize = rt.fontSizeButton
                row.setPadding(0, rt.buttonMargin * 4, 0, rt.buttonMargin * 4)
                row.setOnClickListener {
                    startActivity(Intent(this, ViewResult::class.java).putExtra("id", item.id))
                }
                row.setOnLongClickListener {
                    presentOneChoiceDialog(item.machine.Name(), listOf(getString(R.string.delete))) {
                        item.deleteMe(this)
                        updateControls()
                    }
                    true
                }
                libraryList.addView(row)
            }
        }
    }
}
