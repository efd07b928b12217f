/*
 * Lets the user identify the freezing machine in one of three ways: picking an older model, typing
 * a barcode, or scanning one with the ZXing integration. The result is recorded on the shared job,
 * and the app then moves on to SetupFreezing. Typed and scanned codes both go through checkCode.
 * That method reads the machine type from characters 7 to 9, or falls back to a chooser dialog. On
 * each path the job is saved with Defaults.saveLastJob before SetupFreezing is started.
 */
package com.zenritro.rofrost.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.zenritro.rofrost.R
import com.zenritro.rofrost.models.MachineType
import com.zenritro.rofrost.models.MachineType.*
import com.zenritro.rofrost.utils.Defaults

class IdentifyDevice : RofrostActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identify_device)
    }


    /**
     * Older devices have no serial number, so the job gets the not-registered text instead.
     * presentMachineChooser has already set job.machine before this callback runs, so the
     * assignment below repeats it.
     */
    fun useOlderDevice(view: View) =
            presentMachineChooser(getString(R.string.use_older_device),
                    listOf(OLD_114INCH, OLD_2INCH)) { mtype ->
                job.serialNumber = getString(R.string.not_registered)
                job.machine = mtype
                Defaults.saveLastJob(this, job)
                startActivity(Intent(this, SetupFreezing::class.java))
            }


    fun enterBarcodeManually(view: View) {

        var builder: android.app.AlertDialog.Builder = android.app.AlertDialog.Builder(this)
        builder.setTitle(R.string.enter_barcode_manually)

        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        val input = EditText(this)
        // Restricts typed input to digits. Scanned codes do not pass through this field.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        builder.setView(input)

        // The whenDone given to checkCode is empty here. The dialog closes after checkCode has
        // either opened the chooser or started SetupFreezing.
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            checkCode(input.text.toString()) { }
            imm.hideSoftInputFromWindow(input.windowToken, 0)
            dialog.cancel()
        }

        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            imm.hideSoftInputFromWindow(input.windowToken, 0)
            dialog.cancel()
        }

        // Touching outside cannot close the dialog, so it always closes through a button, and both
        // buttons hide the keyboard.
        builder.create().apply {
            setCanceledOnTouchOutside(false)
            show()
        }

        input.requestFocus()
        // Forces the soft keyboard open for the focused field. Each dialog button hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }


    fun scanBarcode(view: View) {
        IntentIntegrator(this).initiateScan()
    }

    /**
     * parseActivityResult returns null for results that did not come from the scanner, and those
     * go to super. Null contents means the scan was cancelled, and it is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents != null) {
                checkCode(result.contents) { }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Each machine type is shown by its Name(). The tapped index selects the same position in
     * items, which is stored in job.machine and then passed to whenDone.
     */
    fun presentMachineChooser(title: String, items: List<MachineType>, whenDone: (MachineType) -> Unit)
            = presentOneChoiceDialog(title, items.map { it.Name() }) {
        job.machine = items[it]
        whenDone(items[it])
    }


    // characters 7 to 9 of the serial number encode the machine type:
    // 005, 007 -> R290 1 1/4 inch, 006, 008 -> R290 2 inch
    fun checkCode(code: String, whenDone: (Boolean) -> Unit) {

        // no detectable serial number -> user choice
        var machineType = NONE
        // Codes shorter than 9 characters stay NONE. Example: "123456005" gives substring(6, 9) =
        // "005", which maps to R290_114INCH.
        if (code.length >= 9) {
            when (code.substring(6, 9)) {
                "006", "008" -> machineType = R290_2INCH
                "005", "007" -> machineType = R290_114INCH
            }
        }

        // Unrecognised codes still become the serial number, but the user picks between the two
        // R290 types only. whenDone(true) runs before SetupFreezing starts.
        if (machineType == NONE) {

            presentMachineChooser(getString(R.string.unknown_serial_number_please_choose),
                        listOf(R290_114INCH, R290_2INCH)) {
                job.serialNumber = code
                Defaults.saveLastJob(this, job)
                whenDone(true)
                startActivity(Intent(this, SetupFreezing::class.java))
            }

        } else {
            job.serialNumber = code
            job.machine = machineType
            Defaults.saveLastJob(this, job)
            startActivity(Intent(this, SetupFreezing::class.java))
        }
    }
}
