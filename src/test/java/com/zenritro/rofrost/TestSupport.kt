/*
 * Test helpers for Robolectric that start activities through their lifecycle, click and touch
 * views, operate alert dialogs and make image data. Each helper that clicks, touches, presses or
 * chooses ends with idle(), so work posted to the main looper has run before the test asserts.
 */
package com.zenritro.rofrost

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Fails with a ClassCastException if the test runs under an application of another class.
 */
val app: RofrostApplication get() = RuntimeEnvironment.getApplication() as RofrostApplication

/**
 * Runs the tasks queued on the main looper that are due now.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Builds the activity that the intent names and takes it to the resumed state, as Android does. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> run(intent: Intent): ActivityController<T> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()

/**
 * Keeps only the activity, so the test cannot drive later lifecycle steps.
 */
fun <T : Activity> start(intent: Intent): T = run<T>(intent).get()

/** The app as the launcher starts it: the manifest's MAIN/LAUNCHER entry. */
fun <T : Activity> launch(): T = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

fun started(from: Activity, cls: Class<*>): Intent {
    // Reading nextStartedActivity takes the intent off the recorded queue, so each started
    // activity can be checked only once.
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(cls.name, intent?.component?.className)
    return intent
}

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

fun message(dialog: AlertDialog = latestDialog()) = shadowOf(dialog).message.toString()

fun items(dialog: AlertDialog = latestDialog()) = shadowOf(dialog).items.map { it.toString() }

/**
 * The which value is a DialogInterface button constant, such as BUTTON_POSITIVE.
 */
fun press(dialog: AlertDialog, which: Int) {
    dialog.getButton(which).performClick()
    idle()
}

fun choose(index: Int, dialog: AlertDialog = latestDialog()) {
    shadowOf(dialog).clickOnItem(index)
    idle()
}

fun click(view: View) {
    view.performClick()
    idle()
}

fun touch(view: View) {
    // Sends only ACTION_DOWN at (0, 0) with no ACTION_UP.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
    idle()
}

/** Real JPEG bytes, as a camera hands them over. */
fun jpeg(): ByteArray {
    val out = ByteArrayOutputStream()
    // Makes a 64 by 48 RGB image with no pixels set and encodes it as JPEG.
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out)
    return out.toByteArray()
}

fun picture(): Bitmap = jpeg().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
