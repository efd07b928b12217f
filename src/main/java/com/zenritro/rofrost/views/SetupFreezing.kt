/*
 * Lets the user pick a pipe diameter and material for the job, and shows the machine, its serial
 * number and, once every parameter is set, the recommended minimum freezing duration. Each label
 * touch opens either device identification or a single-choice dialog. A choice writes into job,
 * and updateControls then recalculates and redraws. onResume also calls updateControls, so values
 * changed on another screen appear on return.
 */
package com.zenritro.rofrost.views

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.zenritro.rofrost.R
import com.zenritro.rofrost.models.PipeMaterial
import com.zenritro.rofrost.utils.Defaults
import com.zenritro.rofrost.utils.StringConverters
import kotlinx.android.synthetic.main.activity_setup_freezing.*

class SetupFreezing : RofrostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_freezing)
        lblMachineDropDown.setText(R.string.dropdown)
        // Returning true consumes every touch event, and the action fires only on ACTION_DOWN, so
        // one press opens the screen once and not again on move or up events.
        lblMachineDropDown.setOnTouchListener { _, event ->
            if(event.action ==  MotionEvent.ACTION_DOWN) {
                startActivity(Intent(this, IdentifyDevice::class.java))
            }
            true
        }
        lblDiameter.setOnTouchListener { _, event ->
            if(event.action == MotionEvent.ACTION_DOWN) {
                chooseDiameter()
            }
            true
        }
        lblMaterial.setOnTouchListener { _, event ->
            if(event.action == MotionEvent.ACTION_DOWN) {
                chooseMaterial()
            }
            true
        }
    }

    fun chooseDiameter() {
        // The list is read once and kept, so the index the dialog returns points into the same
        // entries that were shown.
        val diameters = job.GetDiameters()
        presentOneChoiceDialog(getString(R.string.pipe_diameter), diameters.map{it.NameForChooser()})
        {index ->
            job.diameter = diameters[index]
            updateControls()
        }
    }

    fun chooseMaterial() {
        val pipeMaterials = listOf(PipeMaterial.Cu, PipeMaterial.Fe)
        presentOneChoiceDialog(getString(R.string.pipe_material), pipeMaterials.map { it.FullName(this) })
        {index ->
            job.material = pipeMaterials[index]
            updateControls()
        }
    }

    override fun onResume() {
        super.onResume()
        updateControls()
    }

    fun updateControls() {
        // calcParameters runs first, so hasAllParameters and proposedFreezingTimeSeconds below
        // reflect the latest choices.
        job.calcParameters()
        btnNext.setEnabledExt(job.hasAllParameters())
        lblMachine.text = job.machine.Name()
        lblSerialNumber.text = getString(R.string.serial_number) + ": " + job.serialNumber
        lblDiameter.text = job.diameter.NameForTable() + getString(R.string.dropdown)
        lblMaterial.text = job.material.NameForUI(this) + getString(R.string.dropdown)
        if(job.hasAllParameters()) {
            lblRecommended.setText(R.string.recommended_min_freezing_duration)
            lblDuration.text = StringConverters.formatDurationLong(this, job.proposedFreezingTimeSeconds)
            aSpace.visibility = View.VISIBLE
            lblDuration.visibility = View.VISIBLE
        }
        else
        {
            lblRecommended.setText(R.string.enter_all_parameters_for_calculation)
            lblDuration.text = StringConverters.formatDurationLong(this, job.proposedFreezingTimeSeconds)
            // GONE removes the spacer and duration from the layout, so the hint text takes their
            // place until all parameters are known.
            aSpace.visibility = View.GONE
            lblDuration.visibility = View.GONE
        }
    }

    // The View parameter fits a layout onClick handler. Data from an earlier freezing run is
    // cleared before saving, so the stored job carries only the new setup into the check screen.
    fun applyParameters(view: View) {
        job.clearDataDefinedByFreezingProcess()
        Defaults.saveLastJob(this, job)
        startActivity(Intent(this, CheckSetup::class.java))
    }
}
