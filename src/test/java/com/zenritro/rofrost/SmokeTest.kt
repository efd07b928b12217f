package com.zenritro.rofrost

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.zenritro.rofrost.views.StartScreen
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("LAUNCH " + launch)
        @Suppress("UNCHECKED_CAST")
        val a = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        println("APP " + a.application.javaClass)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        println("MSG " + shadowOf(d).message)
        println("ACTIONBAR " + (a as StartScreen).supportActionBar)
    }
}
