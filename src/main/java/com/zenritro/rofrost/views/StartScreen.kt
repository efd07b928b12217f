/*
 * Entry screen that starts Sentry error reporting, restores the last saved job, and shows a
 * disclaimer. While the legal terms are not accepted, the data protection declaration follows the
 * disclaimer. Both buttons run their action only through LegalHelper.runIfAccepted.
 */
package com.zenritro.rofrost.views

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.zenritro.rofrost.R
import com.zenritro.rofrost.models.MachineType
import com.zenritro.rofrost.utils.Defaults
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import kotlinx.android.synthetic.main.activity_start_screen.*
import unnamed.LegalHelper

class StartScreen : RofrostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_screen)

        Sentry.init("http://SENTRY_PUBLIC_KEY@sentry.example/7", AndroidSentryClientFactory(applicationContext))

        // startFreezing reads job.machine from this restored job to decide whether device
        // identification must come first.
        job = Defaults.getLastJob(this)

        infoButton.setOnTouchListener { _: View, event: MotionEvent ->
            if(event.action == MotionEvent.ACTION_DOWN)
                LegalHelper.showAll(this)
            true
        }

        LegalHelper.updateLegals(this, "ROFROST")
        // The declaration is opened from the disclaimer's callback, and only while the terms are
        // not yet accepted.
        presentAlert(R.string.first_disclaimer) {
            if(!LegalHelper.legalAccepted(this)) {
                LegalHelper.showDataProtectionDeclaration(this, true) {
                }
            }
        }
    }

    fun startFreezing(view: View) {
        LegalHelper.runIfAccepted(this, true) {
            if (job.machine == MachineType.NONE)
                startActivity(Intent(this, IdentifyDevice::class.java))
            else
                startActivity(Intent(this, SetupFreezing::class.java))
        }
    }

    fun showLibrary(view: View) {
        LegalHelper.runIfAccepted(this, true) {
            startActivity(Intent(this, LibraryActivity::class.java))
        }
    }

    override fun onStart() {
        super.onStart()
        // This check runs in onStart, so the library button updates on every return to this
        // screen. INVISIBLE hides the button but keeps its place in the layout.
        if(Defaults.countJobs(this) == 0)
        {
            btnLibrary.visibility = View.INVISIBLE
        } else {
            btnLibrary.visibility = View.VISIBLE
        }
    }
}
