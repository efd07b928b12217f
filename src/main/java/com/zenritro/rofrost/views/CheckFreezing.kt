/*
 * Lets the user either extend freezing through a time picker or confirm that it is done.
 * Confirming first checks for camera permission and asks for it if it is missing. Once permission
 * is held, it passes presentAlert a block that marks the job's freezing completed and opens
 * DocumentFreezing. The permission answer comes back through onRequestPermissionsResult under
 * request code 52.
 */
package com.zenritro.rofrost.views

import android.Manifest
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TimePicker
import com.zenritro.rofrost.R

class CheckFreezing : RofrostActivity(), TimePickerDialog.OnTimeSetListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_freezing)
    }

    fun addExtraTime(view: View) {
        // The picker starts at 0:00 in 24-hour mode, and this activity is both the context and the
        // listener, so the choice arrives in onTimeSet.
        val dialog = TimePickerDialog(this, this, 0, 0, true)
        dialog.setTitle(R.string.extend_freezing_time)
        dialog.show()
    }

    fun onFreezingOk(view: View) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 52)
        else
            showDocumentView()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode) {
            // An empty result array, as when the request is interrupted, counts as a refusal.
            52 ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDocumentView()
                } else {
                    presentAlert(R.string.app_needs_camera)
                }
        }
    }

    private fun showDocumentView() {
        presentAlert(R.string.remark_check_before_opening) {
            job.setFreezingCompleted()
            startActivity(Intent(this, DocumentFreezing::class.java))
        }
    }

    override fun onTimeSet(view: TimePicker?, hour: Int, minutes: Int) {
        // Converts the picked duration to seconds, so 1 hour 30 minutes gives 5400.0, then closes
        // this screen.
        job.startExtraFreezing((hour * 60 * 60 + minutes * 60).toDouble())
        finish()
    }
}
