/*
 * Counts down the job's freezing time and unlocks the next step when it ends. The first btnNext
 * press starts freezing and a Timer that ticks every second. Each tick redraws the remaining time
 * on the UI thread, beeps near the end while the screen is visible, and enables btnNext once the
 * job reports completion. After that, a press opens the freezing check. updateControls restarts
 * the timer if freezing is already in progress.
 */
package com.zenritro.rofrost.views

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.zenritro.rofrost.R
import com.zenritro.rofrost.utils.StringConverters
import kotlinx.android.synthetic.main.activity_stop_watch.*
import java.util.Timer
import java.util.TimerTask

class StopWatch : RofrostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop_watch)
        presentAlert(R.string.first_disclaimer)
    }

    override fun onStart() {
        super.onStart()
        btnNext.setText(R.string.start_stopwatch)
        lblExtraInfo.text = job.machine.Name() + "\n" + getString(R.string.pipe_material) + " " + job.material.NameForUI(this) + "\n" + getString(R.string.pipe_diameter) + " \u2300" + job.diameter.NameMetric()
        updateControls()
        // doBeep is true only between onStart and onStop, so the alarm sounds only while the
        // screen is visible.
        doBeep = true
    }

    override fun onStop() {
        doBeep = false
        super.onStop()
    }

    override fun onDestroy() {
        // Cancelling stops the timer thread from running ticks after the activity is gone.
        if(timer != null) {
            timer!!.cancel()
            timer = null
        }
        super.onDestroy()
    }

    fun updateControls() {
        if(job.hasExtraTime()) {
            lblDuration.text = StringConverters.formatDuration(job.extraFreezingTimeSeconds)
            lblStopwatch.text = StringConverters.formatDurationLong(this, job.extraFreezingTimeSeconds)
            lblRecommended.setText(R.string.extra_freezing_duration)
        } else {
            lblDuration.text = StringConverters.formatDuration(job.proposedFreezingTimeSeconds)
            lblStopwatch.text = StringConverters.formatDurationLong(this, job.proposedFreezingTimeSeconds)
            lblRecommended.setText(R.string.recommended_min_freezing_duration)
        }
        if(job.freezingInProgress())
            startTimerForCountdown()
    }

    fun startTimerForCountdown() {
        btnNext.setText(R.string.action_next)
        btnNext.setEnabledExt(false)
        // Any earlier timer is cancelled first, so only one task ticks, for example when onStart
        // resumes a countdown that is already running.
        timer?.cancel()
        timer = Timer()
        timer!!.schedule(timerTask(), 0, 1000)
    }

    var timer : Timer? = null
    private var doBeep = false

    inner class timerTask : TimerTask() {
        override fun run() {
            // TimerTask runs on the timer's background thread, so view updates are posted to the
            // UI thread.
            runOnUiThread {
                // Round to the nearest second for display
                val remainingTime = job.remainingFreezingTime + .5
                if (remainingTime > 0) {
                    lblStopwatch.text = StringConverters.formatDuration(remainingTime)
                } else {
                    lblStopwatch.text = "00:00"
                }
                if (job.freezingCompleted())
                    btnNext.setEnabledExt(true)
                // This beeps on every tick while the rounded time lies between 0 and 3. For
                // example, a raw 2.4 gives 2.9 and beeps, while a raw -0.7 gives -0.2 and stays
                // silent.
                if (remainingTime in 0.0..3.0 && doBeep)
                    playAlarm()
            }
        }
    }

    fun onBtnNext(view: View) {
        // A null timer means no countdown runs in this instance yet, so the press starts freezing.
        // Later presses advance only once freezing has completed.
        if(timer == null) {
            job.startFreezing()
            startTimerForCountdown()
        }
        else {
            if (job.freezingCompleted()) {
                startActivity(Intent(this, CheckFreezing::class.java))
            }
        }
    }
}
