/*
 * Base class for the app's screens. It exposes job, displayJob and globalImages as properties that
 * read and write the RofrostApplication instance, so every activity sees the same values. Each
 * access casts application, so it requires the app to run as RofrostApplication. It also creates
 * an alarm player on first use, releases it in onDestroy, and provides shared dialog helpers.
 */
package com.zenritro.rofrost.views

import android.app.AlertDialog
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import com.zenritro.rofrost.R
import com.zenritro.rofrost.RofrostApplication
import com.zenritro.rofrost.models.RofrostJob

open class RofrostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Null until the first playAlarm, then reused on later calls. onDestroy releases it only if it
     * was created.
     */
    internal var alarmSound: MediaPlayer? = null
    internal fun playAlarm() {
        if (alarmSound == null) {
            alarmSound = MediaPlayer.create(this, R.raw.beepbeep)
        }
        alarmSound!!.start()
    }

    override fun onDestroy() {
        alarmSound?.release()
        super.onDestroy()
    }


    /**
     * Assigning here replaces the job held by the application, which every other activity then
     * reads.
     */
    var job : RofrostJob
        get() {
            return (application as RofrostApplication).job
        }
        set(value) {
            (application as RofrostApplication).job = value
        }

    var displayJob : RofrostJob
        get() {
            return (application as RofrostApplication).displayJob
        }
        set(value) {
            (application as RofrostApplication).displayJob = value
        }

    var globalImages : List<Bitmap>
        get() {
            return (application as RofrostApplication).globalImages
        }
        set(value) {
            (application as RofrostApplication).globalImages = value
        }

    /**
     * Declared as a member extension, so it is usable only inside subclasses. Disabled buttons are
     * drawn at half opacity.
     */
    fun Button.setEnabledExt(enabled: Boolean) {
        setEnabled(enabled)
        if (enabled) {
            setAlpha(1.0f)
        } else setAlpha(0.5f)
    }


    /**
     * which is the index of the tapped entry in items. If the dialog is dismissed without a tap,
     * whenDone never runs.
     */
    public fun presentOneChoiceDialog(title: String, items: List<String>, whenDone: (Int) -> Unit) =
            AlertDialog.Builder(this)
                    .setTitle(title)
                    .setItems(items.toTypedArray()) { dialog, which ->
                        whenDone(which)
                    }
                    .create()
                    .show()


    fun presentAlert(resId: Int) = presentAlert(getString(resId))


    fun presentAlert(text: String) {
        AlertDialog.Builder(this)
                .setTitle(R.string.note)
                .setMessage(text)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .create().apply {
                    setCanceledOnTouchOutside(false)
                    show()
                }
    }


    /**
     * whenDone runs only from the OK button. Outside touches are ignored, but the dialog remains
     * cancelable by other means, and then the callback is skipped.
     */
    fun presentAlert(resId: Int, whenDone: () -> Unit ) {
        AlertDialog.Builder(this)
                .setTitle(R.string.note)
                .setMessage(resId)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    whenDone()
                }
                .create().apply {
                    setCanceledOnTouchOutside(false)
                    show()
                }
    }


}
