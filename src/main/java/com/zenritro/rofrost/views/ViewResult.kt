/*
 * Shows a freezing job's two images and details in one of two modes, chosen by the "id" extra.
 * With an id, the stored job and small copies of its images are loaded into displayJob and images,
 * the save controls are hidden, and tapping an image opens ZoomableImageView on that image's file.
 * Without an id, images come from globalImages, and onButtonClick saves them with job before
 * returning to StartScreen. Both modes end in updateControls, which fills the views from images
 * and displayJob.
 */
package com.zenritro.rofrost.views

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import com.zenritro.rofrost.R
import com.zenritro.rofrost.utils.Defaults
import com.zenritro.rofrost.utils.StringConverters

import java.util.UUID

class ViewResult : RofrostActivity() {

    /**
     * Holds the bitmaps to show and save: index 0 belongs to image1 and index 1 to image2.
     */
    var images : MutableList<Bitmap> = mutableListOf<Bitmap>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_result)


        // With an id, an already stored job is being viewed, so the save button and the progress
        // space and view are hidden.
        if (intent.hasExtra("id")) {
            val save: Button = findViewById(R.id.btnSave)
            save.visibility = View.GONE

            val space: Space = findViewById(R.id.progressSpace)
            space.visibility = View.GONE

            val progressBar: ImageView = findViewById(R.id.progressView)
            progressBar.visibility = View.GONE

            // The !! throws if Defaults.getImageSmall returns null for either of the job's image
            // file names, so both files must be readable.
            displayJob = Defaults.getLastJob(this, intent.getStringExtra("id"))
            images.add(Defaults.getImageSmall(this, displayJob.image1)!!)
            images.add(Defaults.getImageSmall(this, displayJob.image2)!!)
            val view: ImageView = findViewById(R.id.image1)
            // Opens the zoom screen on touch-down and returns true, which consumes every event of
            // the gesture, so the view gets no normal click.
            view.setOnTouchListener(object : View.OnTouchListener {
                @SuppressLint("ClickableViewAccessibility")
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if(event.action == MotionEvent.ACTION_DOWN) {
                        val intent = Intent(this@ViewResult, ZoomableImageView::class.java)
                        intent.putExtra("imageName", displayJob.image1)
                        startActivity(intent)
                    }
                    return true
                }
            })
            val view2: ImageView = findViewById(R.id.image2)
            view2.setOnTouchListener(object : View.OnTouchListener {
                @SuppressLint("ClickableViewAccessibility")
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if(event.action == MotionEvent.ACTION_DOWN) {
                        val intent = Intent(this@ViewResult, ZoomableImageView::class.java)
                        intent.putExtra("imageName", displayJob.image2)
                        startActivity(intent)
                    }
                    return true
                }
            })



        } else {
            // toMutableList makes a copy, so later changes to images leave globalImages as it was.
            images = globalImages.toMutableList()
        }
        updateControls()
    }

    /**
     * Each image is set only if the list is long enough: a single bitmap fills image1 alone. All
     * text comes from displayJob.
     */
    private fun updateControls() {
        if (images.count() > 0) {
            val view: ImageView = findViewById(R.id.image1)
            view.setImageBitmap(images[0])
        }

        if (images.count() > 1) {
            val view: ImageView = findViewById(R.id.image2)
            view.setImageBitmap(images[1])
        }

        // Without a completion date the label is emptied; otherwise the date uses the device
        // locale's medium date format.
        if (displayJob.freezingCompletedDate != null) {
            val view: TextView = findViewById(R.id.lblDate)
            view.setText(android.text.format.DateFormat.getMediumDateFormat(this).format(displayJob.freezingCompletedDate!!))
        } else {
            val view: TextView = findViewById(R.id.lblDate)
            view.text = ""
        }

        val viewMachine: TextView = findViewById(R.id.lblMachine)
        viewMachine.text = displayJob.machine.Name()

        val viewSerialNumber: TextView = findViewById(R.id.lblSerialNumber)
        viewSerialNumber.text = this.getString(R.string.serial_number) + ": " + displayJob.serialNumber

        val viewMaterial : TextView = findViewById(R.id.lblMaterial)
        viewMaterial.text = displayJob.material.NameForUI(this)

        val viewDiameter : TextView = findViewById(R.id.lblDiameter)
        // The leading U+2003 em space indents the diameter text.
        viewDiameter.text = "\u2003" + displayJob.diameter.NameForTable()

        val viewRecommendedTime : TextView = findViewById(R.id.lblRecommendedFreezingTime)
        viewRecommendedTime.text = StringConverters.formatDurationLong(this, displayJob.proposedFreezingTimeSeconds)

        val viewActualFreezingTime : TextView = findViewById(R.id.lblActualFreezingTime)
        viewActualFreezingTime.text = StringConverters.formatDurationLong(this, displayJob.overallFreezingTime)
    }


    /**
     * Needs at least two images, or images[1] throws. Both bitmaps get random UUID .jpg names that
     * are written into job before job itself is saved, so the saved job points at the new files;
     * its new random id is also its storage key.
     */
    fun onButtonClick(view: View) {
        job.image1 = UUID.randomUUID().toString() + ".jpg"
        job.image2 = UUID.randomUUID().toString() + ".jpg"

        Defaults.saveImage(this, images[0], job.image1)
        Defaults.saveImage(this, images[1], job.image2)

        job.id = UUID.randomUUID().toString()
        Defaults.saveJob(this, job, job.id)

        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing StartScreen and
        // hands it this intent instead of creating a new one.
        val intent = Intent(this, StartScreen::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent)
    }

}
