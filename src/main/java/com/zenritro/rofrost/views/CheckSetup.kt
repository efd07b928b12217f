/*
 * Gates the next step behind six checkboxes: every box's change listener recomputes whether all
 * six are ticked, the next button is enabled only then, and its handler opens StopWatch.
 */
package com.zenritro.rofrost.views

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.zenritro.rofrost.R
import kotlinx.android.synthetic.main.activity_check_setup.*

class CheckSetup : RofrostActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_setup)

        this.chb1.setOnCheckedChangeListener { _, _ -> this.updateButton() }
        this.chb2.setOnCheckedChangeListener { _, _ -> this.updateButton() }
        this.chb3.setOnCheckedChangeListener { _, _ -> this.updateButton() }
        this.chb4.setOnCheckedChangeListener { _, _ -> this.updateButton() }
        this.chb5.setOnCheckedChangeListener { _, _ -> this.updateButton() }
        this.chb6.setOnCheckedChangeListener { _, _ -> this.updateButton() }

        // Sets the starting button state, because the listeners fire only on later changes.
        updateButton()
    }

    private fun updateButton() {
        val button = this.btnNext
        // Any single unchecked box keeps the button disabled.
        val checked = this.chb1.isChecked && this.chb2.isChecked && this.chb3.isChecked &&
                this.chb4.isChecked && this.chb5.isChecked && this.chb6.isChecked
        button.setEnabledExt(checked)
    }

    fun nextStep(view: View) {
        startActivity(Intent(this, StopWatch::class.java))
    }
}
